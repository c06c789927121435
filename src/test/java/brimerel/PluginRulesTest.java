/*
 * Checks the rules the jobs depend on. These are when setNodeProperties rejects input or reports a
 * change, how SshConfig.readConfig filters and validates entries, which profile connect chooses,
 * and how connect and readings fail. Like the jobs tests, it writes a fresh config for each case
 * and takes its nodes from the registered plug-in. It tells entries apart by the prefix of their
 * DEVICE_TYPE capability, which shows which ones were kept or chosen.
 */
package brimerel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/** The rules and error paths that the jobs rest on. */
public class PluginRulesTest extends DeviceTestBase {

	/**
	 * A prefix-only DEVICE_TYPE serves as a label that names an entry.
	 */
	private static String deviceType(String type) {
		return cap("DEVICE_TYPE", "<prefix>" + type + "</prefix>");
	}

	/**
	 * Joins the labels in profile order, so "A,C" means the first and third entries were kept.
	 */
	private static String typesOf(List<SshDeviceProfile> profiles) {
		List<String> types = new ArrayList<>();
		for (SshDeviceProfile profile : profiles) {
			types.add(profile.getCapacityContentByName("DEVICE_TYPE").getPrefix());
		}
		return String.join(",", types);
	}

	@Test
	public void setNodePropertiesNeedsAddressAndReportsChanges() throws Exception {
		BrimeRelImpl node = node();
		Properties noAddress = properties();
		noAddress.remove("SSH_ADDRESS");
		// A missing SSH_ADDRESS must throw at once, not report a failure through an event.
		try {
			node.setNodeProperties(noAddress);
			fail();
		} catch (PluginIllegalArgumentException expected) {
		}
		String[] changed = { "AUTHENTICATE_ENTITY", "false", "REQUESTED_TIMEOUT", "31" };
		// The result is true when a value differs from the node's current one, here the timeout 31
		// and the flag false. The same set a second time gives false.
		assertTrue(node.setNodeProperties(properties(changed)));
		assertFalse(node.setNodeProperties(properties(changed)));
		// Adding only VENDOR_HINT still returns false, yet the field takes the new hint, so a
		// change of hint is not reported as a change.
		assertFalse(node.setNodeProperties(properties("AUTHENTICATE_ENTITY", "false", "REQUESTED_TIMEOUT", "31",
				"VENDOR_HINT", "Acme")));
		assertEquals("Acme", node.vendorHint);
		// The hint ANY is stored as null.
		node.setNodeProperties(properties("VENDOR_HINT", "ANY"));
		assertNull(node.vendorHint);
	}

	@Test
	public void configFiltersEntriesByType() throws Exception {
		// The entry types are none, Switch and node. readConfig("Node") keeps A and C, so the type
		// matches without regard to case and an untyped entry matches any type. With null, all
		// three entries are kept.
		config(entry(null, LINUX_RULE, deviceType("A")), entry("Switch", LINUX_RULE, deviceType("B")),
				entry("node", LINUX_RULE, deviceType("C")));
		assertEquals("A,C", typesOf(SshConfig.readConfig("Node")));
		assertEquals("A,B,C", typesOf(SshConfig.readConfig(null)));
	}

	@Test
	public void invalidConfigFails() throws Exception {
		// Each config breaks one rule: a rule with a prompt but no term, a regexp "[" that does
		// not compile, and an empty THERMAL element. Each must make readConfig throw.
		for (String invalid : new String[] { entry(null, "<rule><prompt>$ </prompt></rule>", READINGS),
				entry(null, "<rule><term><cmd>uname -s</cmd><regexp>[</regexp></term></rule>", READINGS),
				entry(null, LINUX_RULE, "<THERMAL/>") }) {
			config(invalid);
			try {
				SshConfig.readConfig(null);
				fail(invalid);
			} catch (PluginOperationFailedException expected) {
			}
		}
	}

	/** Each profile before the winner is skipped for one reason: vendor, prompt, a term's answer. */
	@Test
	public void connectTakesFirstProfileThatPasses() throws Exception {
		// In order, the profiles fail as follows: the first on a VENDOR prefix that differs from
		// the hint "Other", the second on the prompt "# " instead of "$ ", and the third on "no"
		// not matching yes. The fourth passes, and the fifth would pass too but comes later.
		config(entry(null, LINUX_RULE, cap("VENDOR", "<prefix>Acme</prefix>") + deviceType("vendor")),
				entry(null, "<rule><prompt># </prompt><term><cmd>uname -s</cmd><regexp>Linux</regexp></term></rule>",
						deviceType("prompt")),
				entry(null, "<rule><prompt>$ </prompt><term><cmd>echo no</cmd><regexp>yes</regexp></term></rule>",
						deviceType("term")),
				entry(null, LINUX_RULE, cap("VENDOR", "<prefix>Other</prefix>") + deviceType("first")),
				entry(null, LINUX_RULE, deviceType("second")));
		BrimeRelImpl node = node("VENDOR_HINT", "Other");
		assertArrayEquals(new Object[] { true, null }, call(node::connect));
		assertEquals("first", node.getDeviceProfile().getCapacityContentByName("DEVICE_TYPE").getPrefix());
	}

	@Test
	public void connectFailures() throws Exception {
		// A term with no prompt is accepted here, but uname -s never answers Windows, so
		// identification fails. The polling then expects the session opened for the attempt to
		// close again.
		config(entry(null, "<rule><term><cmd>uname -s</cmd><regexp>Windows</regexp></term></rule>", READINGS));
		int open = device.getActiveSessions().size();
		Object[] event = call(node()::connect);
		assertEquals("Cannot identify entity.", ((Exception) event[1]).getMessage());
		for (int i = 0; i < 50 && device.getActiveSessions().size() > open; i++) {
			Thread.sleep(100);
		}
		assertEquals(open, device.getActiveSessions().size());

		config(entry("Node", LINUX_RULE, READINGS));
		BrimeRelImpl switchNode = node();
		// The node's type is changed to Switch after creation, so the only entry, typed Node, no
		// longer applies and connect fails the same way.
		switchNode.setEntityType("Switch");
		assertEquals("Cannot identify entity.", ((Exception) call(switchNode::connect)[1]).getMessage());

		// A wrong password and authentication turned on must each end in
		// PluginCommunicationException.
		assertTrue(call(node("SSH_PASSWORD", "wrong")::connect)[1] instanceof PluginCommunicationException);
		assertTrue(call(node("AUTHENTICATE_ENTITY", "true")::connect)[1] instanceof PluginCommunicationException);
	}

	/** A reading the parser cannot find, and a match that is no number, for power and temperature. */
	@Test
	public void readingsWithoutNumberFail() throws Exception {
		// In each pair one reading finds no match for [0-9]+|abc in "none", and the other matches
		// "abc", which is no number. The second pair swaps which reading gets which answer.
		String[][] answers = { { "echo none", "echo abc" }, { "echo abc", "echo none" } };
		for (String[] answer : answers) {
			BrimeRelImpl node = connected(entry(null, LINUX_RULE,
					cap("INSTANT_POWER", "<cmd>" + answer[0] + "</cmd><parser>[0-9]+|abc</parser>")
							+ cap("THERMAL", "<cmd>" + answer[1] + "</cmd><parser>[0-9]+|abc</parser>")));
			NodeCapabilities capabilities = (NodeCapabilities) call(node::getNodeCapabilities)[0];
			// The probe must report neither reading when one has no match and the other has no
			// number.
			assertFalse(capabilities.isCapabilitySupported(NodeCapabilityType.INSTANT_POWER));
			assertFalse(capabilities.isCapabilitySupported(NodeCapabilityType.THERMAL));
			Exception power = (Exception) call(node::getNodeInstantaneousPowerData)[1];
			Exception thermal = (Exception) call(node::getNodeThermalMeasurement)[1];
			// The reading with no match must give PluginCommunicationException with the checked
			// message. The non-numeric match must give PluginOperationFailedException.
			Exception notFound = answer[0].equals("echo none") ? power : thermal;
			Exception notNumber = answer[0].equals("echo none") ? thermal : power;
			assertTrue(notFound instanceof PluginCommunicationException);
			assertEquals("no valid response from entity", notFound.getMessage());
			assertTrue(notNumber instanceof PluginOperationFailedException);
		}
	}
}
