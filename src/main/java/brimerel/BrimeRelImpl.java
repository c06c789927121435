/*
 * Implements a node plugin that talks to one device over SSH through a single SshCommand object,
 * which is created in the constructor and shared by every request this node makes. Connect, inlet
 * temperature, instant power, system info and capability requests each build a handler and pass it
 * the caller's NodeCommEventHandler, this node and the shared SshCommand. Results and errors come
 * back through that callback. A null callback throws PluginIllegalArgumentException at once, while
 * any other exception raised when a request starts goes to the callback as its error, with null
 * data. Most other interface operations report PluginUnsupportedOperationException through the
 * callback. setNodeProperties must supply at least the SSH address before connect, which reads the
 * address, user, password and vendor hint held here.
 */
package brimerel;

import com.intel.dcm.intf.plugin.GroupMgmt;
import com.intel.dcm.intf.plugin.NodeControl;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.Vendor;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.net.InetAddress;
import java.util.Properties;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class BrimeRelImpl implements NodeMgmt, GroupMgmt, NodeMonitoring, NodeControl {

	/**
	 * Connection settings read by connect when it builds its ConnectHandler; they stay empty
	 * strings until setNodeProperties stores values.
	 */
	protected String sshAddress = "";
	protected String sshUser = "";
	protected String sshPassword = "";
	protected String sshPort = "";

	/**
	 * Filled only through the setters; handlers receive this node, so they can read or store these
	 * values. A null capabilities object counts as "no thermal capability" in
	 * getAvailableThermalSamplingPeriods.
	 */
	protected SshDeviceProfile deviceProfile = null;
	protected NodeCapabilities capabilities = null;
	protected String type = null;
	protected String entityType = null;
	protected boolean enableAuth = false;
	/**
	 * Null means no vendor restriction. setNodeProperties stores the VENDOR_HINT property here but
	 * turns Vendor.ANY into null, and connect hands the result to ConnectHandler.
	 */
	protected String vendorHint = null;



	public NodeCapabilities getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(NodeCapabilities caps) {
		capabilities = caps;
	}

	public SshDeviceProfile getDeviceProfile() {
		return deviceProfile;
	}

	public void setDeviceProfile(SshDeviceProfile profile) {
		deviceProfile = profile;
	}

	/**
	 * One session object per node, reused by every handler and by disconnect. Its port, timeout
	 * and enableAuth flag are configured by setNodeProperties, not by the fields above.
	 */
	protected SshCommand sshCommand = null;

	public BrimeRelImpl() {
		this.sshCommand = new SshCommand();
	}

	public void setEntityType(String type) {
		this.entityType = type;
	}

	@Override
	public void getNodePowerMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void getNodePowerMeasurementEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void getNodeAirflowMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void getNodeThermalMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		// Throwing is the only way to report here, since there is no callback to deliver an error
		// to.
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		try {
			// Any exception thrown while the command is being started is delivered to the callback
			// instead of propagating, so the caller always hears back through nceh.
			GetInletTemperatureHandler handler = new GetInletTemperatureHandler();
			handler.issue(nceh, this, this.sshCommand);
		} catch (Exception ex) {
			nceh.handleEvent(null, ex);
		}
	}

	@Override
	public void getNodeSensorMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void getNodeInstantaneousPowerData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		try {
			GetInstantPowerHandler handler = new GetInstantPowerHandler();
			handler.issue(nceh, this, this.sshCommand);
		} catch (Exception ex) {
			nceh.handleEvent(null, ex);
		}
	}

	@Override
	public void getAvailablePowerSamplingPeriods(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void getAvailableThermalSamplingPeriods(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException(
					"The NodeCommEventHandler is null");
		}
		// Success, with null data, is reported only when capabilities have been set and include
		// THERMAL. For example, before setCapabilities has been called capabilities is null and
		// the caller gets PluginOperationFailedException.
		if (this.capabilities != null
				&& this.capabilities.isCapabilitySupported(NodeCapabilityType.THERMAL)) {
			nceh.handleEvent(null, null);
		} else {
			nceh.handleEvent(null, new PluginOperationFailedException(
					"This platform has no thermal monitoring capability"));
		}
	}

	@Override
	public void setPowerSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void removePowerSamplingPeriod(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh, int samplingPeriod,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void removePowerSamplingPeriodEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void setThermalSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException(
					"The NodeCommEventHandler is null");
		}
		// The sampling period is ignored and nothing is sent to the device; the request is simply
		// acknowledged as successful.
		nceh.handleEvent(null, null);
	}

	@Override
	public void removeThermalSamplingPeriod(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException(
					"The NodeCommEventHandler is null");
		}
		nceh.handleEvent(null, null);
	}

	@Override
	public void getNodePowerMeasurementInCorrectionTime(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void connect(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException,
			PluginInitializationException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		try {
			// The handler receives the current address, user, password and vendor hint, so
			// properties set after this call do not change a connect that is already under way.
			ConnectHandler handler = new ConnectHandler(this.sshAddress,this.sshUser,this.sshPassword,this.sshCommand,this.vendorHint) ;
			handler.issue(nceh, this);
		} catch (Exception ex) {
			nceh.handleEvent(null, ex);
		}
	}

	@Override
	public void disconnect(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		try {
			// Adapts the SSH library's response callback to the plugin callback. issue starts
			// DisConnect with itself as listener, and onResponse later turns the outcome into
			// either an error or a success with null data.
			class DisConnectHandler implements SSH2ResponseListener{
				SshCommand  session = null;
				NodeCommEventHandler userHandler = null;
				BrimeRelImpl node = null;

				public DisConnectHandler(SshCommand  session){
					this.session = session;
				}

				public void issue(NodeCommEventHandler callerCallback, BrimeRelImpl node) {
					this.userHandler = callerCallback;
					this.node = node;
					// A failure to start the disconnect reaches userHandler like a failed disconnect.
					try {
						this.session.DisConnect(this, null);
					} catch (Exception e) {
						this.userHandler.handleEvent(null, new PluginCommunicationException(e.getMessage()));
					}
				}

				@Override
				public void onResponse(String response, SSH2TransmitCtx ctx) {
					// Any transport error in the context becomes a PluginCommunicationException
					// that carries only the original message; no error means the disconnect
					// succeeded.
					if (ctx.error != null) {
						this.userHandler.handleEvent(null,
								new PluginCommunicationException(ctx.error.getMessage()));
						return;
					} else {
						this.userHandler.handleEvent(null, null);
					}
				}

			}
			DisConnectHandler handler = new DisConnectHandler(this.sshCommand) ;
			handler.issue(nceh, this);
		} catch (Exception ex) {
			nceh.handleEvent(null, ex);
		}
	}


	@Override
	public void getNodeSysInfo(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			
			throw new PluginIllegalArgumentException("event handler is null");
		}
		try {
			GetNodeSysInfoHandler handler = new GetNodeSysInfoHandler();
			handler.issue(nceh, this, this.sshCommand);
		} catch (Exception ex) {
			nceh.handleEvent(null, ex);
		}
	}

	@Override
	public void getNodeSysInfoBottomHalf(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			// Performs no device work and reports success at once, because the system information
			// is fetched by getNodeSysInfo.
			throw new PluginIllegalArgumentException();
		}
		nceh.handleEvent(null, null);
	}

	@Override
	public void setNodeEventsDestinationAddress(NodeCommEventHandler nceh,
			InetAddress address) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void clearNodeEventsDestinationAddress(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void sendTestPlatformEvent(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void verifyEventRoute(NodeCommEventHandler nceh,
			InetAddress localAddress)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void registerOnEvents(NodeCommEventHandler nceh,
			NodeCapabilityType[] eventTypes) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void deregisterOnEvents(NodeCommEventHandler nceh,
			NodeCapabilityType[] eventTypes) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void getNodeSelState(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void getNodePowerOnOffState(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void setNodePowerOnOffState(NodeCommEventHandler nceh,
			SystemOnStatusData systemStatus, boolean isGraceful)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public PlatformEventData parsePlatformEvent(byte[] rawEvent)
			throws PluginIllegalArgumentException {
		// Platform events are not parsed; callers always get null.
		return null;
	}

	@Override
	public byte[] getNodeSNMPEngineID() {
		return null;
	}

	@Override
	public boolean setNodeProperties(Properties nodeProperties)
			throws PluginIllegalArgumentException,
			PluginInitializationException {
		// Returns a change flag that is true when any stored setting was replaced or reset. A null
		// or empty set returns false and changes nothing. With the same full set passed twice
		// (user, password and AUTHENTICATE_ENTITY present, ENTITY_TYPE absent), the first call
		// returns true and the second returns false.
		if (nodeProperties == null || nodeProperties.size() == 0) {
			return false;
		}
		boolean ret = false;
		String strAddress = nodeProperties.getProperty(EntityProperty.SSH_ADDRESS
				.toString());

		if (strAddress != null) {
			if (!strAddress.equals(this.sshAddress)) {
				this.sshAddress = strAddress;
				ret = true;
			}
		} else {
			// The address is checked first, so a missing address throws before any other setting
			// is touched.
			throw new PluginIllegalArgumentException("(ssh address should not be empty.");
		}

		String strName = nodeProperties.getProperty(EntityProperty.SSH_USER.toString());
		if (strName != null) {
			if (!strName.equals(this.sshUser)) {
				this.sshUser = strName;
				ret = true;
			}
		} else {
			// An absent user is reset to empty and always counts as a change, even when the value
			// was already empty; the password below follows the same rule.
			this.sshUser = "";
			ret = true;
		}

		String strPassword = nodeProperties.getProperty(EntityProperty.SSH_PASSWORD
				.toString());
		if (strPassword != null) {
			if (!strPassword.equals(this.sshPassword)) {
				this.sshPassword = strPassword;
				ret = true;
			}
		} else {
			this.sshPassword = "";
			ret = true;
		}

		// Port and timeout are parsed with Integer.parseInt, so a non-numeric value throws
		// NumberFormatException out of this method, with the address, user and password already
		// applied. An absent key keeps the session's current value.
		if (nodeProperties.containsKey(EntityProperty.SSH_PORT.toString())) {
			String newPort = nodeProperties.getProperty(EntityProperty.SSH_PORT.toString());
			if(newPort != null) {
				if (this.sshCommand.getPort() != Integer.parseInt(newPort)) {
					this.sshCommand.setPort(Integer.parseInt(newPort));
					ret = true;
				}
			}
		}

		if (nodeProperties.containsKey(EntityProperty.AUTHENTICATE_ENTITY.toString())) {
			// Boolean.parseBoolean gives true only for "true" in any letter case, so any other
			// value disables authentication. An absent key also forces it off and counts as a
			// change.
			boolean toAuth = Boolean.parseBoolean(nodeProperties.getProperty(EntityProperty.AUTHENTICATE_ENTITY.toString()));
			if (this.sshCommand.enableAuth != toAuth) {
				this.sshCommand.enableAuth = toAuth;
				ret = true;
			}
		} else {
			this.sshCommand.enableAuth = false;
			ret = true;
		}

		if (nodeProperties.containsKey(EntityProperty.REQUESTED_TIMEOUT.toString())) {
			int newTimeout = Integer.parseInt(nodeProperties.getProperty(EntityProperty.REQUESTED_TIMEOUT.toString()));
			if (this.sshCommand.getTimeout() != newTimeout) {
				this.sshCommand.setTimeout(newTimeout);
				ret = true;
			}
		}
		
		// Storing the entity type always counts as a change, even when the value is the same as
		// before.
		if (nodeProperties.containsKey(EntityProperty.ENTITY_TYPE.toString())) {
			this.entityType = nodeProperties.getProperty(EntityProperty.ENTITY_TYPE.toString());
			ret = true;
		}
		
		if (nodeProperties.containsKey(EntityProperty.VENDOR_HINT.toString())) {
			// An absent key keeps the previous hint, and changing the hint never affects the
			// returned flag.
			this.vendorHint = nodeProperties.getProperty(EntityProperty.VENDOR_HINT.toString());
			// "any vendor" means no hint
			if (this.vendorHint.equals(Vendor.ANY.toString()))
				this.vendorHint = null;
		}
		
		return ret;
	}

	@Override
	public void getNodeCapabilities(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			
			throw new PluginIllegalArgumentException("event handler is null");
		}
		try {
			GetCapabilityHandler handler = new GetCapabilityHandler();
			handler.issue(nceh, this, this.sshCommand);
		} catch (Exception ex) {
			nceh.handleEvent(null, ex);
		}
	}

	@Override
	public void recycleNodeEventResource(NodeCommEventHandler nceh,
			String pefResource) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void setNodeLocationInfo(NodeCommEventHandler nceh,
			LocationInfo info) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void getStaticCUPSData(NodeCommEventHandler handler)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(handler);
	}

	@Override
	public void getLoadfactors(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void setLoadfactors(NodeCommEventHandler nceh, Loadfactors loadfactors)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	/**
	 * Used by every unsupported operation. The error is delivered synchronously through the
	 * callback with null data, and only a null callback throws.
	 */
	private void unSupportFunction(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if(nceh == null) {
			throw new PluginIllegalArgumentException("callback handler is null");
		}
		 nceh.handleEvent(null, new PluginUnsupportedOperationException());
	}

	@Override
	public void getNodePowerControlPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void setNodePowerControlPolicy(NodeCommEventHandler nceh,
			ControlPolicy cp) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh,
			ControlPolicy cp, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void removeNodePowerControlPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void clearAllNodePowerControlPolicies(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void getNodePowerDrawRange(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void setNodePowerDrawRange(NodeCommEventHandler nceh,
			PowerDrawRange pdr) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void disableCore(int disableCoreNumber, NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);

	}

	@Override
	public void setNodePowerEfficientPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}


	@Override
	public void removeNodePowerEfficientPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);

	}


	@Override
	public void getNodesInGroup(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public String getGroupedNodePropertyNameForID() {
		return null;
	}

	@Override
	public String disableGroupPolicyMgmt(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		// The caller learns of the failure through the callback; the returned value is always
		// null.
		this.unSupportFunction(nceh);
		return null;
	}


	@Override
	public void getEnclosuresInGroup(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void getPSUPowerData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}


	@Override
	public void executeNodePowerControl(NodeCommEventHandler nceh, PowerControlOption option)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void getNodeTempHealthSensorMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void getFanFailureMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	@Override
	public void getHealthData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

}
