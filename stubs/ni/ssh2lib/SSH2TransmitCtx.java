// Replaces the outside SSH library ni.ssh2lib, which cannot be had here; the SSH work is done by Apache MINA SSHD's client.
package ni.ssh2lib;

public class SSH2TransmitCtx {
	/** The failure of the call, null on success. */
	public Exception error;
	/** The context that the caller passed. */
	public Object userObj;
}
