// Replaces the outside SSH library ni.ssh2lib, which cannot be had here; the SSH work is done by Apache MINA SSHD's client.
package ni.ssh2lib;

/** Receives the result of an asynchronous call of SSH2Impl. */
public interface SSH2ResponseListener {
	void onResponse(String response, SSH2TransmitCtx ctx);
}
