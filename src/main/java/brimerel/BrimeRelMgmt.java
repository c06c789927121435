/*
 * Serves as the plugin's entry point and is reached as a single shared instance through
 * getInstance. It reports the static property list and capabilities held in SshConfig. For each
 * node it creates a new BrimeRelImpl configured by setNodeProperties, and it provides no server
 * management.
 */
package brimerel;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.ServerMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.util.Properties;

public class BrimeRelMgmt implements PluginMgmt{

	private static final BrimeRelMgmt instance = new BrimeRelMgmt();
	static boolean SshInitialized = false;

	@Override
	public PropertyEx[] getPluginProperties() {

		return SshConfig.SshProperties;
	}

	@Override
	public NodeCapabilities getPluginCapabilities() {

		return SshConfig.pluginCapability;
	}

	@Override
	public NodeMgmt getNodeMgmtInstance(Properties nodeProperties)
			throws PluginIllegalArgumentException,
			PluginInitializationException
	{
		// Null properties give no node at all. The change flag returned by setNodeProperties is
		// ignored, and a missing SSH address makes its exception propagate to the caller.
		if(nodeProperties==null)
		{
			return null;
		}

		BrimeRelImpl SSHMgmt = new BrimeRelImpl();
		//set node properties
		SSHMgmt.setNodeProperties(nodeProperties);

		return SSHMgmt;
	}

	@Override
	public ServerMgmt getServerMgmtInstance(Properties serverProperties)
			throws PluginIllegalArgumentException,
			PluginInitializationException {
		return null;
	}


	public static Object getInstance()
	{
		return instance;

	}



}
