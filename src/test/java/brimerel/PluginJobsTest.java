/*
 * Drives each job of the plug-in against the SSH device that DeviceTestBase starts, taking every
 * node from the registered plug-in as the host would. Each test first writes a config of entries
 * with config or connected. Asynchronous jobs go through call, which passes a handler and waits up
 * to 60 seconds for the first { data, error } pair, so the assertions compare that pair. A test
 * can write a new config midway and connect a fresh node under it. All tests in the class share
 * the one static device, so session counts are taken relative to the count seen just before.
 */
package brimerel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.intel.dcm.intf.plugin.GroupMgmt;
import com.intel.dcm.intf.plugin.NodeControl;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.InstantaneousPowerData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.Vendor;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.framework.Felix;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

/** One test per job of the plug-in, through the plug-in as the host joins it. */
public class PluginJobsTest extends DeviceTestBase {

	@Test
	public void bundleStartRegistersAndStopUnregistersService() throws Exception {
		config(entry(null, LINUX_RULE, READINGS));
		// Listing the Activator as a system-bundle activator makes Felix run its start and stop
		// without installing a bundle jar. The storage folder is new for each run, so Felix reuses
		// no bundle cache from an earlier run.
		Felix felix = new Felix(Map.of("felix.systembundle.activators", List.of(new Activator()),
				"org.osgi.framework.storage", folder.newFolder().toString()));
		felix.start();
		ServiceReference<?> reference = felix.getBundleContext().getServiceReference(PluginMgmt.class.getName());
		// assertSame requires the registered service to be the very instance that getInstance
		// returns, not an equal object.
		assertSame(BrimeRelMgmt.getInstance(), felix.getBundleContext().getService(reference));
		felix.stop();
		// waitForStop blocks for up to 10 seconds. After that, OSGi gives null from getBundle for
		// a reference whose service was unregistered, and that null is how the test sees the
		// unregistration.
		felix.waitForStop(10000);
		assertNull(reference.getBundle());
	}

	@Test
	public void pluginDescribesItsPropertiesAndCapabilities() {
		PluginMgmt plugin = (PluginMgmt) BrimeRelMgmt.getInstance();
		List<String> names = new ArrayList<>();
		for (PropertyEx property : plugin.getPluginProperties()) {
			names.add(property.name);
		}
		// containsAll only checks that these five names are among the properties, so the plug-in
		// may offer more.
		assertTrue(names.containsAll(List.of("SSH_ADDRESS", "SSH_PORT", "SSH_USER", "SSH_PASSWORD", "VENDOR_HINT")));
		// Every value of NodeCapabilityType must be declared at plug-in level, even before any
		// node exists.
		for (NodeCapabilityType type : NodeCapabilityType.values()) {
			assertTrue(plugin.getPluginCapabilities().isCapabilitySupported(type));
		}
	}

	@Test
	public void nodeTakesItsProperties() throws Exception {
		// Each string must land in its own typed field: "7" becomes the int timeout 7, and the
		// upper-case "TRUE" must still give enableAuth true.
		BrimeRelImpl node = node("AUTHENTICATE_ENTITY", "TRUE", "REQUESTED_TIMEOUT", "7", "ENTITY_TYPE", "Switch",
				"VENDOR_HINT", "Acme");
		assertArrayEquals(new Object[] { "127.0.0.1", device.getPort(), USER, PASSWORD, true, 7, "Switch", "Acme" },
				new Object[] { node.sshAddress, node.sshCommand.getPort(), node.sshUser, node.sshPassword,
						node.sshCommand.enableAuth, node.sshCommand.getTimeout(), node.entityType, node.vendorHint });
	}

	@Test
	public void connectIdentifiesDevice() throws Exception {
		// DEVICE_TYPE has a prefix and no cmd, so it is a fixed label that the chosen profile
		// carries after connect.
		config(entry(null, LINUX_RULE, cap("DEVICE_TYPE", "<prefix>linux</prefix>")));
		BrimeRelImpl node = node();
		assertArrayEquals(new Object[] { true, null }, call(node::connect));
		assertEquals("linux", node.getDeviceProfile().getCapacityContentByName("DEVICE_TYPE").getPrefix());
		// An untyped entry with a rule and no capabilities element must still connect, so
		// capabilities are optional.
		config("<entry>" + LINUX_RULE + "</entry>");
		assertArrayEquals(new Object[] { true, null }, call(node()::connect));
	}

	@Test
	public void capabilitiesProbeFindsPowerAndThermal() throws Exception {
		BrimeRelImpl node = connected(entry(null, LINUX_RULE, READINGS));
		NodeCapabilities capabilities = (NodeCapabilities) call(node::getNodeCapabilities)[0];
		// Both echo answers match the parser [0-9.]+, so both capabilities must be reported.
		assertTrue(capabilities.isCapabilitySupported(NodeCapabilityType.INSTANT_POWER));
		assertTrue(capabilities.isCapabilitySupported(NodeCapabilityType.THERMAL));
	}

	@Test
	public void instantPowerRoundsHalfUp() throws Exception {
		BrimeRelImpl node = connected(entry(null, LINUX_RULE, READINGS));
		// echo 120.5 is parsed as 120.5, and rounding half up gives 121 where truncation would
		// give 120.
		assertEquals(121, ((InstantaneousPowerData) call(node::getNodeInstantaneousPowerData)[0]).data);
		// A reading that times out once is taken again over a new session.
		String once = folder.getRoot() + "/slow-once";
		// On the first run no marker file exists, so the command creates it and sleeps 5 seconds,
		// longer than the 2 second timeout. The retry finds the marker and echoes 99 at once. The
		// marker lies in the class's temporary root, so it outlives this one config.
		config(entry(null, LINUX_RULE, cap("INSTANT_POWER", "<cmd>test -e " + once + " || { touch " + once
				+ "; sleep 5; }; echo 99</cmd><parser>[0-9]+</parser>")));
		BrimeRelImpl slow = node("REQUESTED_TIMEOUT", "2");
		call(slow::connect);
		Object[] event = call(slow::getNodeInstantaneousPowerData);
		// Expecting no error shows that the one timeout was absorbed by the retry and never
		// reached the handler.
		assertNull(event[1]);
		assertEquals(99, ((InstantaneousPowerData) event[0]).data);
	}

	@Test
	public void inletTemperatureFillsAllFields() throws Exception {
		BrimeRelImpl node = connected(entry(null, LINUX_RULE, READINGS));
		ThermalMeasurementData data = (ThermalMeasurementData) call(node::getNodeThermalMeasurement)[0];
		// 23.4 must give 23 in all four fields. Rounding half up and truncation both give 23 here,
		// so this case does not tell them apart.
		assertArrayEquals(new int[] { 23, 23, 23, 23 },
				new int[] { data.minValue, data.maxValue, data.avgValue, data.currentValue });
	}

	/** Fixed values from prefix and suffix, the others built from the device's answers. */
	@Test
	public void sysInfoFromConstantsAndAnswers() throws Exception {
		// DEVICE_MODEL and DEVICE_TYPE have no cmd, so each yields prefix plus suffix. PLATFORM_ID
		// keeps only the parser's match "id-42" behind its prefix, and ASSET_TAG takes "7" out of
		// "tag 7" before its suffix.
		BrimeRelImpl node = connected(entry(null, LINUX_RULE,
				cap("DEVICE_MODEL", "<prefix>Model </prefix><suffix>X</suffix>")
						+ cap("PLATFORM_ID", "<prefix>P:</prefix><cmd>echo id-42</cmd><parser>id-[0-9]+</parser>")
						+ cap("ASSET_TAG", "<cmd>echo tag 7</cmd><parser>[0-9]+</parser><suffix>!</suffix>")
						+ cap("DEVICE_TYPE", "<prefix>Linux </prefix><suffix>host</suffix>")
						+ cap("VENDOR", "<prefix>any</prefix>")));
		NodeSysInfo info = (NodeSysInfo) call(node::getNodeSysInfo)[0];
		// The lower-case prefix "any" must turn into Vendor.ANY.
		assertArrayEquals(new Object[] { "Model X", "P:id-42", "7!", "Linux host", Vendor.ANY },
				new Object[] { info.deviceModel, info.nodePlatformId, info.assetTag, info.deviceType, info.vendor });
		// The bottom half must answer with null data and no error.
		assertArrayEquals(new Object[] { null, null }, call(node::getNodeSysInfoBottomHalf));
		// An answer the parser cannot match leaves prefix and suffix; a later command that fails is an error.
		node = connected(entry(null, LINUX_RULE,
				cap("DEVICE_MODEL", "<prefix>M-</prefix><cmd>echo abc</cmd><parser>[0-9]+</parser>")));
		assertEquals("M-", ((NodeSysInfo) call(node::getNodeSysInfo)[0]).deviceModel);
		// DEVICE_MODEL answers at once, but PLATFORM_ID sleeps 5 seconds on every run against a 2
		// second timeout. The whole read must therefore fail with no partial NodeSysInfo.
		config(entry(null, LINUX_RULE, cap("DEVICE_MODEL", "<cmd>echo m</cmd><parser>m</parser>")
				+ cap("PLATFORM_ID", "<cmd>sleep 5</cmd><parser>.+</parser>")));
		node = node("REQUESTED_TIMEOUT", "2");
		call(node::connect);
		Object[] event = call(node::getNodeSysInfo);
		assertNull(event[0]);
		assertTrue(event[1] instanceof PluginCommunicationException);
	}

	@Test
	public void thermalSamplingPeriodsNeedThermalCapability() throws Exception {
		BrimeRelImpl node = connected(entry(null, LINUX_RULE, READINGS));
		// Before getNodeCapabilities has run, the periods call must fail even though the config
		// has THERMAL. Once the probe has found THERMAL, each of the three thermal-period calls
		// must complete with null data and no error.
		assertTrue(call(node::getAvailableThermalSamplingPeriods)[1] instanceof PluginOperationFailedException);
		call(node::getNodeCapabilities);
		assertArrayEquals(new Object[] { null, null }, call(node::getAvailableThermalSamplingPeriods));
		assertArrayEquals(new Object[] { null, null }, call(handler -> node.setThermalSamplingPeriod(handler, 60)));
		assertArrayEquals(new Object[] { null, null }, call(node::removeThermalSamplingPeriod));
	}

	@Test
	public void disconnectClosesSession() throws Exception {
		BrimeRelImpl node = connected(entry(null, LINUX_RULE, READINGS));
		// The count is taken after connect so that exactly one session, this node's, is expected
		// to go. The loop polls up to 50 times 100 ms because the session may still be open when
		// the disconnect event arrives.
		int open = device.getActiveSessions().size();
		assertArrayEquals(new Object[] { null, null }, call(node::disconnect));
		for (int i = 0; i < 50 && device.getActiveSessions().size() == open; i++) {
			Thread.sleep(100);
		}
		assertEquals(open - 1, device.getActiveSessions().size());
	}

	@Test
	public void otherOperationsAreUnsupportedAndNullHandlerThrows() throws Exception {
		BrimeRelImpl node = node();
		Set<String> supported = Set.of("connect", "disconnect", "getNodeCapabilities", "getNodeSysInfo",
				"getNodeSysInfoBottomHalf", "getNodeInstantaneousPowerData", "getNodeThermalMeasurement",
				"getAvailableThermalSamplingPeriods", "setThermalSamplingPeriod", "removeThermalSamplingPeriod");
		// Reflection walks every public method of the four host interfaces that takes a
		// NodeCommEventHandler. Methods without one, such as setNodeProperties, are skipped.
		for (Class<?> api : List.of(NodeMgmt.class, GroupMgmt.class, NodeMonitoring.class, NodeControl.class)) {
			for (Method method : api.getMethods()) {
				Class<?>[] types = method.getParameterTypes();
				int handler = List.of(types).indexOf(NodeCommEventHandler.class);
				if (handler < 0) {
					continue;
				}
				// invoke needs non-null values for primitive parameters, so int gets 0 and boolean
				// gets false. Every other parameter, the handler included, stays null.
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					args[i] = types[i] == int.class ? 0 : types[i] == boolean.class ? false : null;
				}
				// With a null handler each method must throw PluginIllegalArgumentException, which
				// invoke wraps in InvocationTargetException. A normal return fails the test with
				// the method's name.
				try {
					method.invoke(node, args);
					fail(method.getName());
				} catch (InvocationTargetException e) {
					assertTrue(method.getName(), e.getCause() instanceof PluginIllegalArgumentException);
				}
				// A method outside the supported set gets a handler that records errors and must
				// report PluginUnsupportedOperationException. errors.get(0) requires that event to
				// be sent before invoke returns.
				if (!supported.contains(method.getName())) {
					List<Exception> errors = new ArrayList<>();
					args[handler] = (NodeCommEventHandler) (data, error) -> errors.add(error);
					method.invoke(node, args);
					assertTrue(method.getName(), errors.get(0) instanceof PluginUnsupportedOperationException);
				}
			}
		}
	}
}
