/*
 * Works out which measurements a node's device can supply, instant power and thermal, from the
 * commands in its bound profile. issue sends the first configured command asynchronously.
 * onResponse checks that answer, runs any thermal command synchronously on the same session, then
 * stores the result on the node and passes it to the caller. The phase field records which command
 * the asynchronous answer belongs to.
 */
package brimerel;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class GetCapabilityHandler implements SSH2ResponseListener {

    SshCommand session;

    NodeCommEventHandler userHandler;

    BrimeRelImpl node;

    SshDeviceProfile deviceProfile;

    /**
     * Gains a capability type only when that command's output yields text that parses as a float.
     */
    NodeCapabilities nodeCapabilities = new NodeCapabilities();

    SshDeviceProfile.Capacity cap;

    enum Phase {
        INSTANT_POWER, THERMAL
    }

    Phase phase;

    public void issue(NodeCommEventHandler callerCallback, BrimeRelImpl node,
            SshCommand session) {
        userHandler = callerCallback;
        this.node = node;
        this.session = session;

        deviceProfile = node.getDeviceProfile();

        if (deviceProfile == null) {
            userHandler.handleEvent(false,
                    new PluginIllegalArgumentException(
                            "Invalid configuration faile"));
            return;
        }

        // Starts with instant power when it is configured, otherwise with thermal. With neither,
        // an empty capability set goes straight to the caller and the node is left untouched.
        phase = Phase.INSTANT_POWER;
        cap = deviceProfile.getCapacityContentByName("INSTANT_POWER");
        if (cap == null) {
            phase = Phase.THERMAL;
            cap = deviceProfile.getCapacityContentByName("THERMAL");
        }

        if (cap == null) {
            userHandler.handleEvent(nodeCapabilities, null);
            return;
        }

        try {
            session.asynExecuteCommand(cap.getCmd(), this, null);
        } catch (Exception e) {
            userHandler
                    .handleEvent(
                            false,
                            new PluginOperationFailedException(
                                    "failed to get measurement data from device with returned excpetion message :"
                                            + e.getMessage()));
        }
    }

    // parse value by the configured regex
    private String parseResult(String parserStr, String result) {
        // Returns null for a null or empty response, and the whole response when parserStr is
        // empty. Otherwise it returns the first match of the pattern from the field cap, so cap
        // must hold the capacity whose output is being parsed; for example "[0-9.]+" against
        // "Power: 245.0 W" gives "245.0".
        String ret = null;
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

        String temperature;

        if (ctx.error != null) {
            userHandler.handleEvent(null, new PluginCommunicationException(
                    ctx.error.getMessage()));
            return;
        }

        // The cases have no break, so INSTANT_POWER continues into THERMAL, and THERMAL into
        // default, which stores the set on the node and reports it.
        switch (phase) {
        case INSTANT_POWER:
            String power = parseResult(cap.getParser(), response);
            if (power != null && !power.isEmpty()) {
                try {
                    // The parsed number is discarded; parsing only checks that the output holds a
                    // number, and a non-numeric match just leaves the capability out.
                    Float.parseFloat(power);
                    nodeCapabilities.addCapability(NodeCapabilityType.INSTANT_POWER);
                } catch (Exception e) {
                }
            }
            cap = deviceProfile.getCapacityContentByName("THERMAL");
            if (cap != null) {
                try {
                    // The thermal command runs synchronously here, and its output flows into the
                    // THERMAL case. If the command throws, the empty response makes parseResult
                    // return null, so only THERMAL is left out.
                    response = session.executeCommand(cap.getCmd());
                } catch (Exception e) {
                    response = "";
                }
            } else {
                node.setCapabilities(nodeCapabilities);
                userHandler.handleEvent(nodeCapabilities, null);
                return;
            }
        case THERMAL:
            temperature = parseResult(cap.getParser(), response);
            if (temperature != null && !temperature.isEmpty()) {
                try {
                    Float.parseFloat(temperature);
                    nodeCapabilities.addCapability(NodeCapabilityType.THERMAL);
                } catch (Exception e) {
                }
            }
        default:
            node.setCapabilities(nodeCapabilities);
            userHandler.handleEvent(nodeCapabilities, null);
            break;
        }
    }

}
