// Stand-in for the host's plug-in API (the server-management console), which cannot be had here.
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

/** A node that stands for a group of nodes or enclosures. */
public interface GroupMgmt {
	void getNodesInGroup(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	String getGroupedNodePropertyNameForID();

	String disableGroupPolicyMgmt(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void getEnclosuresInGroup(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
}
