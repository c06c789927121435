/*
 * Finds out which configured SSH device profile fits a node by connecting to it and probing it.
 * issue loads the profiles for the node's entity type and opens the session asynchronously, with
 * this object as the listener. onResponse then tests the profiles in list order against the live
 * session and binds the first match to the node. The caller's handler gets true on a match, or an
 * exception for a bad configuration, an empty address, a connection error or no match.
 */
package brimerel;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.HashMap;
import java.util.List;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class ConnectHandler implements SSH2ResponseListener {

    String sshAddress;

    String sshUser;

    String sshPassword;

    SshCommand session;

    NodeCommEventHandler userHandler;

    BrimeRelImpl node;

    List<SshDeviceProfile> profileList;

    SshDeviceProfile currentProfile;

    int profileIndex = 0;

    String regex;

    /**
     * Vendor name supplied by the caller; when it is null, no profile is filtered by vendor.
     */
    private String vendorHint;

    public ConnectHandler(String sshAddress, String sshUser, String sshPassword,
            SshCommand session, String hint) {
        this.session = session;
        this.sshAddress = sshAddress;
        this.sshUser = sshUser;
        this.sshPassword = sshPassword;
        vendorHint = hint;
    }

    public void issue(NodeCommEventHandler callerCallback,
            BrimeRelImpl node) {
        userHandler = callerCallback;
        this.node = node;
        try {
            // Only profiles for this node's entity type are tried. A read failure or an empty list
            // ends identification before any connection is made.
            profileList = SshConfig.readConfig(node.entityType);
        } catch (PluginOperationFailedException e1) {
            userHandler.handleEvent(null, new PluginOperationFailedException(
                    "Invalid configuration, no profile is found."));
            return;
        }

        if (profileList == null || profileList.isEmpty()) {
            userHandler.handleEvent(false, new PluginOperationFailedException(
                    "Cannot identify entity."));
            return;
        }

        if (sshAddress.length() > 0) {
            try {
                session.setAuth(session.enableAuth);
                session.asynConnect(sshAddress, sshUser, sshPassword, this, null);
            } catch (Exception e) {
                userHandler
                        .handleEvent(
                                null,
                                new PluginCommunicationException(
                                        "Cannot connect to device. Expection message: "
                                                + e.getMessage()));
            }
        } else
            userHandler.handleEvent(false, new PluginIllegalArgumentException(
                    "ssh address should not be empty."));
    }

    @Override
    public void onResponse(String response, SSH2TransmitCtx ctx) {

        // A connection error is reported without trying any profile.
        if (ctx.error != null) {
            userHandler.handleEvent(null, new PluginCommunicationException(
                    ctx.error));
            return;
        }

        // identify the device entity type with config files
        HashMap<String, String> cachedValue = new HashMap<String, String>();

        for (int profileIndex = 0; profileIndex < profileList.size(); profileIndex++) {
            currentProfile = profileList.get(profileIndex);

            // compare vendor first
            SshDeviceProfile.Capacity cap = currentProfile.getCapacityContentByName("VENDOR");
            String vendor = cap != null ? cap.getPrefix() : null;
            // A profile is skipped only when both the hint and the profile's VENDOR prefix exist
            // and differ; if either is missing, the profile goes on to the next checks.
            if (vendorHint != null && vendor != null && !vendor.equals(vendorHint)) {
                continue;
            }

            // compare prompt the second
            if (currentProfile.getPrompt() != null) {
                String profilePrompt = currentProfile.getPrompt();
                // Asks the session for a candidate prompt as long as the profile's prompt. The
                // profile passes when there is nothing to compare, or when its prompt ends with
                // the candidate, and its prompt then becomes the session prompt.
                String possiblePrompt = session.getPossiblePrompt(profilePrompt.length());
                if (possiblePrompt == null || profilePrompt.endsWith(possiblePrompt))
                    session.setPrompt(currentProfile.getPrompt());
                else
                    continue;
            }

            // compare response with the third
            String cmd = currentProfile.getFirstTermCmd();
            boolean valid = true;
            // Runs the profile's term commands in the order the profile yields them. A command
            // that throws, or a non-empty response the profile's rule rejects, rules the profile
            // out; a null or empty response counts as a pass.
            while (cmd != null) {
                String resp = null;
                try {
                    if (cachedValue.containsKey(cmd))
                        resp = cachedValue.get(cmd);
                    else
                        resp = session.executeCommand(cmd);
                } catch (Exception e) {
                    valid = false;
                    break;
			    }

                if (resp != null && !resp.isEmpty()) {
                    if (!currentProfile.validateByRule(cmd, resp)) {
                        valid = false;
                        break;
                    }
                }
                cachedValue.put(cmd, resp);
                cmd = currentProfile.getNextTermCmd();
            }
            // The first profile whose commands all pass is bound to the node, and no later profile
            // is tried.
            if (valid == true) {
                node.setDeviceProfile(currentProfile);
                userHandler.handleEvent(true, null);
                return;
            }
        }

        try {
            // No profile matched: the session is closed with a listener that ignores the result.
            // The failure is reported in finally, so it reaches the caller even when closing
            // throws.
            session.DisConnect(new SSH2ResponseListener() {
                @Override
                public void onResponse(String response, SSH2TransmitCtx ctx) {
                }
            }, null);
        } catch (Exception e) {
        } finally {
            userHandler.handleEvent(null, new PluginOperationFailedException(
                    "Cannot identify entity."));
        }
    }
}
