// Stand-in for the host's plug-in API (the server-management console), which cannot be had here.
package com.intel.dcm.intf.plugin.helpers;

public class NodeSysInfo {
	public String deviceModel;
	public String nodePlatformId;
	public String assetTag;
	public String deviceType;
	public Vendor vendor;
}
