/*
 * Fills a NodeSysInfo with model, platform id, asset tag, device type and vendor from the node's
 * bound profile. issue walks the properties in propNames order, filling each fixed one from its
 * prefix plus suffix, and sends the first command-backed one asynchronously before returning.
 * onResponse resumes at that command's phase and falls through the later properties, running each
 * remaining command synchronously on the session. It then passes the finished record to the
 * caller.
 */
package brimerel;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.Vendor;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class GetNodeSysInfoHandler implements SSH2ResponseListener {

    SshCommand session;

    NodeCommEventHandler userHandler;

    BrimeRelImpl node;

    SshDeviceProfile deviceProfile;

    /**
     * Shared by issue and onResponse: properties filled in issue keep their values when onResponse
     * completes the record.
     */
    NodeSysInfo nodeSysInfo = new NodeSysInfo();

    int profileIndex = 0;

    String capName;

    SshDeviceProfile.Capacity cap;

    enum Phase {
        DEVICE_MODEL, PLATFORM_ID, ASSET_TAG, DEVICE_TYPE, VENDOR
    }

    /**
     * Set in issue to the property whose command was sent, so onResponse knows where to resume.
     */
    Phase phase;

    /**
     * Every property ahead of the resumed phase must have been a fixed one already filled by
     * issue, so this order has to match the case order in onResponse.
     */
    String[] propNames = { "DEVICE_MODEL", "PLATFORM_ID", "ASSET_TAG",
            "DEVICE_TYPE", "VENDOR" };

    public void issue(NodeCommEventHandler callerCallback, BrimeRelImpl node,
            SshCommand session) {
        userHandler = callerCallback;
        this.node = node;
        this.session = session;

        deviceProfile = node.getDeviceProfile();

        if (deviceProfile == null) {
            userHandler.handleEvent(false,
                    new PluginIllegalArgumentException(
                            "Invalid configuration failed"));
            return;
        }

        for (String name : propNames) {
            cap = deviceProfile.getCapacityContentByName(name);
            if (cap != null) {
                try {
                    phase = Phase.valueOf(name);
                    // A capacity with an empty command or parser is a fixed value made of prefix
                    // plus suffix, with no device query; for example prefix "Model-" and suffix
                    // "A" give "Model-A".
                    if (cap.getCmd().isEmpty() || cap.getParser().isEmpty()) {
                        switch (phase) {
                        case DEVICE_MODEL:
                            nodeSysInfo.deviceModel = cap.getPrefix()
                                    + cap.getSuffix();
                            break;
                        case PLATFORM_ID:
                            nodeSysInfo.nodePlatformId = cap.getPrefix()
                                    + cap.getSuffix();
                            break;
                        case ASSET_TAG:
                            nodeSysInfo.assetTag = cap.getPrefix()
                                    + cap.getSuffix();
                            break;
                        case DEVICE_TYPE:
                            nodeSysInfo.deviceType = cap.getPrefix()
                                    + cap.getSuffix();
                            break;
                        case VENDOR:
                            nodeSysInfo.vendor = Vendor
                                    .valueOfString(cap.getPrefix()
                                            + cap.getSuffix());
                            break;
                        default:
                            break;
                        }
                    } else {
                        // Only the first property with both a command and a parser is sent here,
                        // and the return leaves every later property to onResponse.
                        session.asynExecuteCommand(cap.getCmd(), this, null);
                        return;
                    }
                } catch (Exception e) {
                    userHandler.handleEvent(
                            false,
                            new PluginOperationFailedException(
                                    "execute command failed with returned exception message: "
                                            + e.getMessage()));
                }
            }
        }

        // Reached when no property needed a device query, so the caller gets the record without
        // any command being sent.
        userHandler.handleEvent(nodeSysInfo, null);
    }

    // parse value by the configured regex
    private String parseResult(String parserStr, String result) {
        // Unlike the other handlers, this returns an empty string for null or empty output and for
        // no match, so joining it with the prefix and suffix never inserts "null".
        String ret = "";
        if (result == null || result.isEmpty())
            return ret;

        if (parserStr == null || parserStr.isEmpty())
            return result;

        String parser = cap.getParser();
        Pattern p = Pattern.compile(parser);
        Matcher m = p.matcher(result);
        if (m.find())
            ret = m.group();
        return ret;
    }

    @Override
    public void onResponse(String response, SSH2TransmitCtx ctx) {

        String result = null;

        if (ctx.error != null) {
            userHandler.handleEvent(null, new PluginCommunicationException(
                    ctx.error.getMessage()));
            return;
        }

        // No case breaks before VENDOR. Each case parses the answer for the current capacity,
        // looks up the next property, runs its command synchronously when it has one, and falls
        // into the next case with that output. Otherwise the response is set to null, and the next
        // case uses prefix plus suffix alone.
        switch (phase) {
        case DEVICE_MODEL:
            result = parseResult(cap.getParser(), response);
            // A failed parse gives an empty result, leaving prefix plus suffix.
            nodeSysInfo.deviceModel = cap.getPrefix() + result + cap.getSuffix();

            cap = deviceProfile.getCapacityContentByName("PLATFORM_ID");
            if (cap != null && cap.getCmd() != null && cap.getParser() != null) {
                try {
                    response = session.executeCommand(cap.getCmd());
                } catch (Exception e) {
                    // A synchronous command that throws ends the whole request with a
                    // communication failure, and values gathered so far are not delivered.
                    userHandler.handleEvent(null, new PluginCommunicationException(e.getMessage()));
                    return;
                }
            }
            else
                response = null;

        case PLATFORM_ID:
            // A missing capacity leaves this property unset and moves on to the next one.
            if (cap != null) {
                if (cap.getCmd().isEmpty() || cap.getParser().isEmpty())
                    result = "";
                else
                    result = parseResult(cap.getParser(), response);
                nodeSysInfo.nodePlatformId = cap.getPrefix() + result + cap.getSuffix();
            }

            cap = deviceProfile.getCapacityContentByName("ASSET_TAG");
            if (cap != null && !cap.getCmd().isEmpty() && !cap.getParser().isEmpty()) {
                try {
                    response = session.executeCommand(cap.getCmd());
                } catch (Exception e) {
                    userHandler.handleEvent(null, new PluginCommunicationException(e.getMessage()));
                    return;
                }
            }
            else
                response = null;

        case ASSET_TAG:
            if (cap != null) {
                if (cap.getCmd().isEmpty() || cap.getParser().isEmpty())
                    result = "";
                else
                    result = parseResult(cap.getParser(), response);
                nodeSysInfo.assetTag = cap.getPrefix() + result + cap.getSuffix();
            }

            cap = deviceProfile.getCapacityContentByName("DEVICE_TYPE");
            if (cap != null && !cap.getCmd().isEmpty() && !cap.getParser().isEmpty()) {
                try {
                    response = session.executeCommand(cap.getCmd());
                } catch (Exception e) {
                    userHandler.handleEvent(null, new PluginCommunicationException(e.getMessage()));
                    return;
                }
            }
            else
                response = null;
        case DEVICE_TYPE:
            if (cap != null) {
                if (cap.getCmd().isEmpty() || cap.getParser().isEmpty())
                    result = "";
                else
                    result = parseResult(cap.getParser(), response);
                nodeSysInfo.deviceType = cap.getPrefix() + result + cap.getSuffix();
            }
        // Entering here directly means VENDOR was the only property with a command and a parser;
        // the device output is then left unused.
        case VENDOR:
            // The vendor comes from prefix plus suffix, as on the fixed path in issue.
            cap = deviceProfile.getCapacityContentByName("VENDOR");
            if (cap != null)
                nodeSysInfo.vendor = Vendor.valueOfString(cap.getPrefix() + cap.getSuffix());
            // The record goes to the caller whichever case the request resumed at.
            userHandler.handleEvent(nodeSysInfo, null);
            break;
        default:
            break;
        }
    }
}
