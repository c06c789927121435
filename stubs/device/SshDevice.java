// Plain stand-in for the device that the plug-in watches: an SSH server on loopback (Apache MINA
// SSHD) whose shell shows the prompt "$ " and runs each line it receives with /bin/sh -c.
package device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/** Usage: SshDevice PORT USER PASSWORD (PORT 0 takes a free port). Commands run in the working folder. */
public class SshDevice {
	static final byte[] PROMPT = "$ ".getBytes(StandardCharsets.UTF_8);

	public static void main(String[] args) throws Exception {
		SshServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("SshDevice listening on 127.0.0.1 port " + server.getPort());
		Thread.currentThread().join();
	}

	/** Starts the device on 127.0.0.1 with a host key generated in memory, taking only that user and password. */
	public static SshServer start(int port, String user, String password) throws IOException {
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(port);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
		server.setShellFactory(channel -> new Shell());
		server.start();
		return server;
	}

	/** The shell of one session. */
	static class Shell implements Command, Runnable {
		private InputStream in;
		private OutputStream out;
		private ExitCallback exit;

		@Override
		public void setInputStream(InputStream in) {
			this.in = in;
		}

		@Override
		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		/** A line's standard error is written to the output stream with its standard output. */
		@Override
		public void setErrorStream(OutputStream err) {
		}

		@Override
		public void setExitCallback(ExitCallback exit) {
			this.exit = exit;
		}

		@Override
		public void start(ChannelSession channel, Environment env) {
			Thread thread = new Thread(this);
			thread.setDaemon(true);
			thread.start();
		}

		@Override
		public void destroy(ChannelSession channel) {
		}

		@Override
		public void run() {
			try {
				BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				out.write(PROMPT);
				out.flush();
				for (String line; (line = lines.readLine()) != null;) {
					Process process = new ProcessBuilder("/bin/sh", "-c", line).redirectErrorStream(true).start();
					process.getOutputStream().close();
					process.getInputStream().transferTo(out);
					process.waitFor();
					out.write(PROMPT);
					out.flush();
				}
				exit.onExit(0);
			} catch (Exception e) {
				exit.onExit(1, e.toString());
			}
		}
	}
}
