// Replaces the outside SSH library ni.ssh2lib, which cannot be had here; the SSH work is done by Apache MINA SSHD's client.
package ni.ssh2lib;

/** Makes SSH connections and chooses whether each one checks the server's host key. */
public class SSH2Instance {
	public SSH2Impl createImplement() {
		return new SSH2Impl();
	}

	/**
	 * With enableAuth the server's host key must be known in the user's ~/.ssh/known_hosts;
	 * without it any host key is accepted.
	 */
	public void setInstance(SSH2Impl impl, boolean enableAuth) {
		impl.enableAuth = enableAuth;
	}
}
