// Replaces the outside SSH library ni.ssh2lib, which cannot be had here; the SSH work is done by Apache MINA SSHD's client.
package ni.ssh2lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.keyverifier.DefaultKnownHostsServerKeyVerifier;
import org.apache.sshd.client.keyverifier.RejectAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;

/**
 * One SSH connection that runs commands in a single shell channel: a command line is written to
 * the shell, and its reply is what the shell prints until it shows the prompt again.
 */
public class SSH2Impl {
	/** How long the shell must print nothing before output without a known prompt counts as complete. */
	private static final long QUIET_MS = 500;

	boolean enableAuth = false;
	private int timeout = 30000;
	private String prompt = null;
	private String address;
	private String user;
	private SshClient client;
	private ChannelShell channel;
	/** The last output that a read took from the shell, whose end is the prompt it now shows. */
	private String printed = "";

	/** Everything the shell prints arrives here until a read takes it. */
	private final ByteArrayOutputStream received = new ByteArrayOutputStream() {
		@Override
		public synchronized void write(byte[] b, int off, int len) {
			super.write(b, off, len);
			notifyAll();
		}
	};

	/** The time limit of each operation, in ms. */
	public void setTimeout(int ms) {
		timeout = ms;
	}

	/** One shell channel per connection is the only way that this replacement works. */
	public void setUseOneShellChannel(boolean oneShellChannel) {
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	/** The last length characters that the shell of this address and user has printed, or null. */
	public synchronized String advisePrompt(String address, String user, int length) {
		if (printed.isEmpty() || !address.equals(this.address) || !user.equals(this.user)) {
			return null;
		}
		return printed.substring(Math.max(0, printed.length() - length));
	}

	/** Logs in with the password, opens the shell and reads what it prints until it falls quiet. */
	public synchronized void connect(String address, int port, String user, String password) throws IOException {
		disconnect();
		this.address = address;
		this.user = user;
		client = SshClient.setUpDefaultClient();
		client.setServerKeyVerifier(enableAuth
				? new DefaultKnownHostsServerKeyVerifier(RejectAllServerKeyVerifier.INSTANCE)
				: AcceptAllServerKeyVerifier.INSTANCE);
		client.start();
		try {
			ClientSession session = client.connect(user, address, port).verify(timeout).getSession();
			session.addPasswordIdentity(password);
			session.auth().verify(timeout);
			channel = session.createShellChannel();
			channel.setOut(received);
			channel.setErr(received);
			channel.open().verify(timeout);
			printed = read(null);
		} catch (IOException e) {
			disconnect();
			throw e;
		}
	}

	public void asynConnect(String address, int port, String user, String password, boolean enableAuth,
			SSH2ResponseListener listener, Object context) throws IOException {
		this.enableAuth = enableAuth;
		inBackground(listener, context, () -> {
			connect(address, port, user, password);
			return null;
		});
	}

	/**
	 * Runs a command line in the shell and returns its output, without an echo of the line and
	 * without the trailing prompt. The reply ends at the first prompt (every caller passes n = 1);
	 * with no prompt set it ends when the shell falls quiet.
	 */
	public synchronized String exec(String cmd, int n) throws Exception {
		if (channel == null || channel.isClosing()) {
			throw new IOException("Not connected");
		}
		synchronized (received) {
			received.reset();
		}
		OutputStream in = channel.getInvertedIn();
		in.write((cmd + "\n").getBytes(StandardCharsets.UTF_8));
		in.flush();
		printed = read(prompt);
		String reply = prompt == null ? printed : printed.substring(0, printed.length() - prompt.length());
		return reply.startsWith(cmd) ? reply.substring(cmd.length()).replaceFirst("^\r?\n", "") : reply;
	}

	public void asynExec(String cmd, SSH2ResponseListener listener, Object context, int n) {
		inBackground(listener, context, () -> exec(cmd, n));
	}

	/** Closes the channel and the session. */
	public synchronized void disconnect() {
		if (client != null) {
			client.stop();
		}
		client = null;
		channel = null;
	}

	public void asynDisconnect(SSH2ResponseListener listener, Object context) {
		inBackground(listener, context, () -> {
			disconnect();
			return null;
		});
	}

	/** Reads until the output ends with the prompt, or with no prompt until the shell falls quiet. */
	private String read(String until) throws IOException {
		long deadline = System.currentTimeMillis() + timeout;
		synchronized (received) {
			int seen = -1;
			while (until == null ? received.size() != seen
					: !received.toString(StandardCharsets.UTF_8).endsWith(until)) {
				if (channel.isClosing()) {
					throw new IOException("The SSH session is closed");
				}
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					throw new IOException("No reply within " + timeout + " ms");
				}
				seen = received.size();
				try {
					received.wait(Math.min(left, until == null ? QUIET_MS : 100));
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
			String text = received.toString(StandardCharsets.UTF_8);
			received.reset();
			return text;
		}
	}

	/** Does the work on a background thread, then hands its result or failure to the listener. */
	private void inBackground(SSH2ResponseListener listener, Object context, Callable<String> work) {
		Thread thread = new Thread(() -> {
			SSH2TransmitCtx ctx = new SSH2TransmitCtx();
			ctx.userObj = context;
			String response = null;
			try {
				response = work.call();
			} catch (Exception e) {
				ctx.error = e;
			}
			listener.onResponse(response, ctx);
		});
		thread.setDaemon(true);
		thread.start();
	}
}
