/*
 * Reads a node's instantaneous power through the INSTANT_POWER command in its bound profile. issue
 * starts the command asynchronously with this object as the listener. onResponse pulls the number
 * out with the profile's regex, rounds it to an integer and hands an InstantaneousPowerData to the
 * caller, or an exception when the output is missing or not numeric.
 */
package brimerel;

import com.intel.dcm.intf.plugin.helpers.InstantaneousPowerData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class GetInstantPowerHandler implements SSH2ResponseListener {

    SshCommand session;

    NodeCommEventHandler userHandler;

    BrimeRelImpl node;

    SshDeviceProfile deviceProfile;

    NodeCapabilities nodeCapabilities = new NodeCapabilities();

    SshDeviceProfile.Capacity cap;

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

        // Stored in a field because parseResult takes its pattern from cap, not from the string
        // passed in.
        cap = deviceProfile.getCapacityContentByName("INSTANT_POWER");

        try {
            session.asynExecuteCommand(cap.getCmd(), this, null);
        } catch (Exception e) {
            userHandler.handleEvent(false,
                    new PluginOperationFailedException(
                            "failed to get instant power from device with returned exception message: "
                                    + e.getMessage()));
        }
    }

    // parse value by the configured regex
    private String parseResult(String parserStr, String result) {
        // Null for null or empty output, the full output when parserStr is empty, otherwise the
        // first match of cap's pattern, or null if there is none.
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

        if (ctx.error != null) {
            userHandler.handleEvent(null, new PluginCommunicationException(
                    ctx.error.getMessage()));
        } else {
            String power = parseResult(cap.getParser(), response);
            // No match or empty output is reported as a communication failure; a match that is not
            // a number is reported as a parse failure.
            if (power != null && !power.isEmpty()) {
                try {
                    InstantaneousPowerData instantPower = new InstantaneousPowerData();
                    int tempValueInt = 0;
                    float tempValueFloat = Float.parseFloat(power);
                    try {
                        // Half-up rounding: "245.5" gives 246 and "245.4" gives 245. NaN or
                        // infinity makes BigDecimal throw, and the cast then yields 0 or
                        // Integer.MAX_VALUE.
                        tempValueInt = new BigDecimal(tempValueFloat).setScale(
                                0, BigDecimal.ROUND_HALF_UP).intValue();
                    } catch (Exception e) {
                        tempValueInt = (int) tempValueFloat;
                    }
                    instantPower.data = tempValueInt;
                    userHandler.handleEvent(instantPower, null);
                } catch (Exception e) {
                    userHandler.handleEvent(null,
                            new PluginOperationFailedException(
                                    "Unable to parse returned value: " + power));
                }
            } else {
                userHandler.handleEvent(null, new PluginCommunicationException(
                        "no valid response from entity"));
            }
        }
    }

}
