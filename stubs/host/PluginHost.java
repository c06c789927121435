// Plain stand-in for the host (the server-management console) that loads the plug-in: it starts
// Apache Felix with the plug-in's Activator and drives one node through every job, printing each result.
package host;

import brimerel.Activator;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.Felix;
import org.osgi.framework.ServiceReference;

/** Usage: PluginHost ADDRESS PORT USER PASSWORD [ENTITY_TYPE [VENDOR_HINT]] */
public class PluginHost {

	/** One call of the plug-in that reports its result to the handler. */
	interface Call {
		void run(NodeCommEventHandler handler) throws Exception;
	}

	public static void main(String[] args) throws Exception {
		Map<String, Object> config = new HashMap<>();
		config.put("felix.systembundle.activators", List.of(new Activator()));
		config.put("org.osgi.framework.storage", Paths.get(PluginHost.class.getProtectionDomain()
				.getCodeSource().getLocation().toURI()).resolveSibling("felix-cache").toString());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		Felix felix = new Felix(config);
		felix.start();

		ServiceReference<?> reference = felix.getBundleContext().getServiceReference(PluginMgmt.class.getName());
		PluginMgmt plugin = (PluginMgmt) felix.getBundleContext().getService(reference);
		List<String> names = new ArrayList<>();
		for (PropertyEx property : plugin.getPluginProperties()) {
			names.add(property.name);
		}
		System.out.println("plug-in properties: " + names);
		System.out.println("plug-in capabilities: " + describe(plugin.getPluginCapabilities()));

		Properties properties = new Properties();
		properties.setProperty(EntityProperty.SSH_ADDRESS.toString(), args[0]);
		properties.setProperty(EntityProperty.SSH_PORT.toString(), args[1]);
		properties.setProperty(EntityProperty.SSH_USER.toString(), args[2]);
		properties.setProperty(EntityProperty.SSH_PASSWORD.toString(), args[3]);
		if (args.length > 4) {
			properties.setProperty(EntityProperty.ENTITY_TYPE.toString(), args[4]);
		}
		if (args.length > 5) {
			properties.setProperty(EntityProperty.VENDOR_HINT.toString(), args[5]);
		}
		NodeMgmt node = plugin.getNodeMgmtInstance(properties);
		NodeMonitoring monitoring = (NodeMonitoring) node;

		call("connect", node::connect);
		call("getNodeCapabilities", node::getNodeCapabilities);
		call("getNodeInstantaneousPowerData", monitoring::getNodeInstantaneousPowerData);
		call("getNodeThermalMeasurement", monitoring::getNodeThermalMeasurement);
		call("getNodeSysInfo", node::getNodeSysInfo);
		call("getNodeSysInfoBottomHalf", node::getNodeSysInfoBottomHalf);
		call("getAvailableThermalSamplingPeriods", monitoring::getAvailableThermalSamplingPeriods);
		call("setThermalSamplingPeriod", handler -> monitoring.setThermalSamplingPeriod(handler, 60));
		call("removeThermalSamplingPeriod", monitoring::removeThermalSamplingPeriod);
		call("getNodePowerMeasurement", monitoring::getNodePowerMeasurement);
		call("disconnect", node::disconnect);

		felix.stop();
		felix.waitForStop(0);
		System.out.println("PluginMgmt service registered after stop: " + (reference.getBundle() != null));
	}

	/** Makes the call, waits for its event and prints the data's values or the error. */
	static void call(String name, Call call) {
		CompletableFuture<Object[]> event = new CompletableFuture<>();
		try {
			call.run((data, error) -> event.complete(new Object[] { data, error }));
			Object[] result = event.get(120, TimeUnit.SECONDS);
			Exception error = (Exception) result[1];
			System.out.println(name + ": " + (error == null ? "ok " + describe(result[0])
					: "error " + error.getClass().getName() + ": " + error.getMessage()));
		} catch (Exception e) {
			System.out.println(name + ": error " + e.getClass().getName() + ": " + e.getMessage());
		}
	}

	static String describe(Object data) throws IllegalAccessException {
		if (data instanceof NodeCapabilities) {
			List<NodeCapabilityType> supported = new ArrayList<>();
			for (NodeCapabilityType type : NodeCapabilityType.values()) {
				if (((NodeCapabilities) data).isCapabilitySupported(type)) {
					supported.add(type);
				}
			}
			return supported.toString();
		}
		List<String> values = new ArrayList<>();
		for (Field field : data == null ? new Field[0] : data.getClass().getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				values.add(field.getName() + "=" + field.get(data));
			}
		}
		return values.isEmpty() ? String.valueOf(data) : values.toString();
	}
}
