// Stand-in for the host's plug-in API (the server-management console), which cannot be had here.
package com.intel.dcm.intf.plugin.helpers;

/** Keys of a node's properties; toString() is the key. */
public enum EntityProperty {
	SSH_ADDRESS, SSH_USER, SSH_PASSWORD, SSH_PORT, AUTHENTICATE_ENTITY, REQUESTED_TIMEOUT, ENTITY_TYPE,
	VENDOR_HINT, ASSET_TAG, MGMT_CONSOLE_URL, FIRMWARE_VERSION, MGMT_PROCESSOR_TYPE, BMC_GUID
}
