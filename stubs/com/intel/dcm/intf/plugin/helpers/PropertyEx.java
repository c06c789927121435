// Stand-in for the host's plug-in API (the server-management console), which cannot be had here.
package com.intel.dcm.intf.plugin.helpers;

/** A property that a plug-in takes; the host reads its name. */
public class PropertyEx {
	public final String name;

	public PropertyEx(String name, Option... options) {
		this.name = name;
	}
}
