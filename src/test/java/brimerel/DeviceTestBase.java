package brimerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import device.SshDevice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/** Starts the device stand-in on a free loopback port; each test writes its own config. */
public abstract class DeviceTestBase {
	static final String USER = "admin";
	static final String PASSWORD = "secret";
	/** A rule that identifies a Linux host showing the prompt "$ ". */
	static final String LINUX_RULE = "<rule><prompt>$ </prompt><term><cmd>uname -s</cmd><regexp>Linux</regexp></term></rule>";
	/**
	 * 120.5 is exactly half, so the power test can see the rounding direction; 23.4 has a fraction
	 * that the thermal test sees dropped.
	 */
	static final String READINGS = cap("INSTANT_POWER", "<cmd>echo 120.5</cmd><parser>[0-9.]+</parser>")
			+ cap("THERMAL", "<cmd>echo 23.4</cmd><parser>[0-9.]+</parser>");

	@ClassRule
	public static final TemporaryFolder folder = new TemporaryFolder();

	static SshServer device;

	interface Call {
		void run(NodeCommEventHandler handler) throws Exception;
	}

	@BeforeClass
	public static void startDevice() throws IOException {
		// Port 0 leaves the choice of port to the server; properties() reads the real port back
		// through getPort().
		device = SshDevice.start(0, USER, PASSWORD);
	}

	@AfterClass
	public static void stopDevice() throws IOException {
		// true stops the server at once instead of waiting for open sessions to close.
		device.stop(true);
	}

	static String cap(String name, String children) {
		return "<" + name + ">" + children + "</" + name + ">";
	}

	static String entry(String type, String rule, String capabilities) {
		return "<entry>" + (type == null ? "" : "<type>" + type + "</type>") + rule + "<capabilities>" + capabilities
				+ "</capabilities></entry>";
	}

	/** Writes BrimeRelConfig.xml with these entries to the place that SshConfig finds through com.intel.dcm.configfile. */
	static void config(String... entries) throws IOException {
		// Each call gets a new directory, so a file from an earlier call never lingers where the
		// next read looks.
		File dir = folder.newFolder();
		Path plugins = Files.createDirectories(dir.toPath().resolve("bin/plugins"));
		Files.writeString(plugins.resolve("BrimeRelConfig.xml"),
				"<BrimeRelConfig>" + String.join("", entries) + "</BrimeRelConfig>");
		// The property is global and set after the write: every node made afterwards reads the
		// config of the last call.
		System.setProperty(SshConfig.DcmConfigFile, dir + "/conf/user.config.xml");
	}

	/** The device's node properties with these added (key, value, ...). */
	static Properties properties(String... extra) {
		Properties properties = new Properties();
		properties.setProperty("SSH_ADDRESS", "127.0.0.1");
		properties.setProperty("SSH_PORT", Integer.toString(device.getPort()));
		properties.setProperty("SSH_USER", USER);
		properties.setProperty("SSH_PASSWORD", PASSWORD);
		// Arguments come in key/value pairs; an odd count throws ArrayIndexOutOfBoundsException. A
		// later pair overwrites an earlier one, including the four SSH defaults.
		for (int i = 0; i < extra.length; i += 2) {
			properties.setProperty(extra[i], extra[i + 1]);
		}
		return properties;
	}

	/** A node as the host gets it from the registered plug-in. */
	static BrimeRelImpl node(String... extra) throws Exception {
		// The cast throws ClassCastException if the plug-in hands out some other NodeMgmt.
		return (BrimeRelImpl) ((PluginMgmt) BrimeRelMgmt.getInstance()).getNodeMgmtInstance(properties(extra));
	}

	/** Makes the call and waits for its first event: { data, error }. */
	static Object[] call(Call call) throws Exception {
		CompletableFuture<Object[]> event = new CompletableFuture<>();
		// Only the first event counts; complete() on a future that is already done changes
		// nothing.
		call.run((data, error) -> event.complete(new Object[] { data, error }));
		// Throws TimeoutException after 60 seconds if the handler is never called.
		return event.get(60, TimeUnit.SECONDS);
	}

	/** A node that has connected under a config of these entries. */
	static BrimeRelImpl connected(String... entries) throws Exception {
		config(entries);
		BrimeRelImpl node = node();
		Object[] event = call(node::connect);
		assertNull(event[1]);
		assertEquals(true, event[0]);
		return node;
	}
}
