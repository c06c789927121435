// Stand-in for the host's plug-in API (the server-management console), which cannot be had here.
package com.intel.dcm.intf.plugin.helpers;

public enum Vendor {
	ANY;

	/** The constant whose name matches, ignoring case, else ANY. */
	public static Vendor valueOfString(String name) {
		for (Vendor vendor : values()) {
			if (vendor.name().equalsIgnoreCase(name)) {
				return vendor;
			}
		}
		return ANY;
	}
}
