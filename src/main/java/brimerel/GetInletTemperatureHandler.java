/*
 * Reads a node's inlet temperature through the THERMAL command in its bound profile. issue sends
 * the command asynchronously with this object as the listener. onResponse extracts the number with
 * the profile's regex, rounds it to an integer and passes a ThermalMeasurementData to the caller,
 * or reports an error instead.
 */
package brimerel;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class GetInletTemperatureHandler implements SSH2ResponseListener {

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

        // Kept in a field because parseResult compiles its pattern from cap rather than from its
        // own argument.
        cap = deviceProfile.getCapacityContentByName("THERMAL");

        try {
            session.asynExecuteCommand(cap.getCmd(), this, null);
        } catch (Exception e) {
            userHandler.handleEvent(false,
                    new PluginOperationFailedException(
                            "failed to get thermal from device with returned exception message: "
                                    + e.getMessage()));
        }
    }

    // parse value by the configured regex
    private String parseResult(String parserStr, String result) {
        // Gives null for null or empty output, the whole output when parserStr is empty, and
        // otherwise the first match of cap's pattern, or null when nothing matches.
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
            String temperature = parseResult(cap.getParser(), response);
            // A null result, from empty output or no match, is reported as a communication failure
            // rather than a parse failure.
            if (temperature != null && !temperature.isEmpty()) {
                try {
                    ThermalMeasurementData inletTemperature = new ThermalMeasurementData();
                    int tempValueInt = 0;
                    // Throws for text that is not a number; the outer catch reports that together
                    // with the matched text.
                    float tempValueFloat = Float.parseFloat(temperature);
                    try {
                        // Rounds half up on the exact value of the float, so "23.5" gives 24 and
                        // "23.4" gives 23. BigDecimal rejects NaN and infinity, and those fall
                        // back to the cast, which turns NaN into 0 and infinity into
                        // Integer.MAX_VALUE.
                        tempValueInt = new BigDecimal(tempValueFloat).setScale(
                                0, BigDecimal.ROUND_HALF_UP).intValue();
                    } catch (Exception e) {
                        tempValueInt = (int) tempValueFloat;
                    }
                    // The single reading serves as minimum, maximum, average and current alike.
                    inletTemperature.minValue = tempValueInt;
                    inletTemperature.maxValue = tempValueInt;
                    inletTemperature.avgValue = tempValueInt;
                    inletTemperature.currentValue = tempValueInt;
                    userHandler.handleEvent(inletTemperature, null);
                } catch (Exception e) {
                    userHandler.handleEvent(null,
                            new PluginOperationFailedException(
                                    "Unable to parse returned value: "
                                            + temperature));
                }
            } else {
                userHandler.handleEvent(null,
                        new PluginCommunicationException(
                                "no valid response from entity"));
            }
        }
    }

}
