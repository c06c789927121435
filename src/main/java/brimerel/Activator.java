/*
 * Registers the plugin management singleton as an OSGi PluginMgmt service once the SSH device
 * configuration has loaded, and keeps the bundle context in a static field for getContext; stop
 * clears the context and unregisters the service.
 */
package brimerel;

import com.intel.dcm.intf.plugin.PluginMgmt;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
	private ServiceRegistration reg;

	private static BundleContext context;

	static BundleContext getContext() {
		return context;
	}

	public void start(BundleContext context) throws Exception {
		try {
			// The configuration is read once with no entity type before registration, and any
			// failure exits the process with status 1.
			SshConfig.readConfig(null);
		} catch (Exception e) {
			System.exit(1);
		}

	    Activator.context = context;
		reg = context.registerService(PluginMgmt.class.getName(),
				BrimeRelMgmt.getInstance(), null);

	}

	public void stop(BundleContext context) throws Exception {
		Activator.context = null;
		reg.unregister();
	}

}
