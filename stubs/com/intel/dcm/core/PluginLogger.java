// Stand-in for the host's plug-in API (the server-management console), which cannot be had here.
package com.intel.dcm.core;

import java.util.logging.Logger;

/** The host's log for plug-ins, written through java.util.logging. */
public class PluginLogger {
	private static final Logger LOG = Logger.getLogger("com.intel.dcm.plugin");

	public static void trace(String message) {
		LOG.fine(message);
	}

	public static void error(String message) {
		LOG.severe(message);
	}
}
