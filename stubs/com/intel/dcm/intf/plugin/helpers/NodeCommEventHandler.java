// Stand-in for the host's plug-in API (the server-management console), which cannot be had here.
package com.intel.dcm.intf.plugin.helpers;

/** Receives every asynchronous result of a plug-in: data on success, error on failure. */
public interface NodeCommEventHandler {
	void handleEvent(Object data, Exception error);
}
