package brimerel;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.IOException;

import ni.ssh2lib.SSH2Impl;
import ni.ssh2lib.SSH2Instance;
import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

/**
 *	SshCommand implements the basic operations of SSH connection.
 */
public class SshCommand
{
	/**
	 * Seconds, not milliseconds: the connect methods multiply by 1000 before handing it to the
	 * session, so 30 becomes 30000.
	 */
	protected final static int defaultTimeout = 30;
	protected final static int defaultPort = 22;
	
	protected String address = "";	// IP address of remote SSH server
	protected String user = "";		// Username for SSH connection
	protected String password = "";	// Password for SSH connection

	protected int port = defaultPort;
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	protected boolean enableAuth = false;	// Whether to authenticate the SSH server
	/**
	 * One static instance backs every SshCommand; each object still creates its own session from
	 * it below, so connection state is per object.
	 */
	static SSH2Instance ssh2 = new SSH2Instance();	// SSH2Instance variable, shared by all SSH connections
	protected int timeout = defaultTimeout;	// Timeout value for SSH connection operation
	private SSH2Impl session = ssh2.createImplement(); // SSH2Impl variable, the SSH connection object itself.

	/**
	 * 	Set the timeout value for SSH operation
	 * 	@param	timeout			The timeout value in second
	 */
	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	/**
	 * 	Get the timeout value for SSH operation
	 * 	@return					The timeout value in second
	 */
	public int getTimeout()
	{
		return this.timeout;
	}

	/**
	 * 	Set whether to authenticate the SSH server
	 * 	@param	enableAuth		Whether to authenticate the SSH server
	 * 							True will cause authentication;
	 * 							False will NOT cause authentication.
	 * 	@throws	PluginInitializationException	Indicates a failed initialization.
	 */
	public void setAuth(boolean enableAuth) throws PluginInitializationException
	{
		this.enableAuth = enableAuth;
		// Records the flag on the shared instance for this object's session only; asynConnect also
		// passes the flag, while Connect does not.
		ssh2.setInstance(session, enableAuth);
	}

	/**
	 * 	(Optional)Set the prompt character for SSH shell mode
	 * 	By default, this parameter is not set. So during the SSH shell communication,
	 * 	the SSH2Impl module may fail to accurately determine when to stop getting
	 * 	response and let the application issue the next command. This makes the communication
	 * 	hang up for a longer period which depends on the timeout parameter.
	 * 	If certain prompt character is memorized by this operator, the communication
	 * 	will immediately finish when encounter the prompt position.
	 * 	@param	prompt			The prompt character, like '#'
	 */
	public void setPrompt(String prompt)
	{
		session.setPrompt(prompt);
	}

	/**
	 * 	Get possible prompt character during the proceeding SSH shell communication
	 * 	@param	length			The allowed prompt length.
	 * 	@return					The prompt character.
	 */
	public String getPossiblePrompt(int length)
	{
		return session.advisePrompt(address, user, length);
	}

	/**
	 * 	Asynchronous connect to remote SSH server.
	 * 	@param	address			IP address of remote SSH server.
	 * 	@param	user			Username for SSH connection.
	 * 	@param	password		Password for SSH connection.
	 * 	@param	userHandler		SSH2ResponseListener variable. The callback routine when
	 * 							SSH connection with server is established. The specific
	 * 							implementation of this routine will be specified by the
	 * 							calling caller.
	 * 	@param	context			Context object. The parameter in the context variable will
	 * 							be guaranteed to be presented to the SSHResponseListener
	 * 							callback routine. If certain variable is not needed, pass in
	 * 							null value. But this parameter is necessary.
	 * 	@throws	IOException		This exception will be thrown when the connection
	 * 							to the server cannot be established.
	 */
	public synchronized void asynConnect(String address, String user,
					String password, SSH2ResponseListener userHandler, Object context) throws IOException {

		// Stored so executeCommand and SSHExecuteCmdListener can reconnect with the same address,
		// port, user and password later.
		this.address = address;
		this.user = user;
		this.password = password;
		
		// Seconds to milliseconds; a timeout above 2147483 seconds overflows int.
		session.setTimeout(timeout*1000);
		// Both connect paths use a single shell channel, so commands run one after another in the
		// same shell.
		session.setUseOneShellChannel(true);
		session.asynConnect(address, port, user, password, enableAuth, userHandler, context);
	}
	
	/**
	 * Synchronous counterpart of asynConnect; it is not synchronized and does not pass enableAuth
	 * to the session.
	 */
	public void Connect(String address, String user, String password) throws IOException {
		this.address = address;
		this.user = user;
		this.password = password;
		
		session.setTimeout(timeout * 1000);
		session.setUseOneShellChannel(true);
		session.connect(address, port, user, password);
	}

	/**
	 * 	Asynchronous disconnect from remote SSH server.
	 * 	@param	userHandler		SSH2ResponseListener variable. The callback routine when
	 * 							SSH connection with server is erased. The specific
	 * 							implementation of this routine will be specified by the
	 * 							calling caller.
	 * 	@param	context			Context object. The parameter in the context variable will
	 * 							be guaranteed to be presented to the SSHResponseListener
	 * 							callback routine. If certain variable is not needed, pass in
	 * 							null value. But this parameter is necessary.
	 * 	@throws	Exception		General error.
	 */
	public void DisConnect(SSH2ResponseListener userHandler, Object context) throws Exception {

		// Same call as asynDisconnect, but without synchronization on this object.
		session.asynDisconnect(userHandler, context);
	}
	
	/**
	 * 	Asynchronous disconnect from remote SSH server.
	 * 	@param	userHandler		SSH2ResponseListener variable. The callback routine when
	 * 							SSH connection with server is erased. The specific
	 * 							implementation of this routine will be specified by the
	 * 							calling caller.
	 * 	@param	context			Context object. The parameter in the context variable will
	 * 							be guaranteed to be presented to the SSHResponseListener
	 * 							callback routine. If certain variable is not needed, pass in
	 * 							null value. But this parameter is necessary.
	 * 	@throws	Exception		General error.
	 */
	public synchronized void asynDisconnect(SSH2ResponseListener userHandler, Object context) throws Exception {

		session.asynDisconnect(userHandler, context);
	}
	
	/**
	 * 	Execute the passed in command through SSH shell channel.
	 * 	If the execution fails, the connection is re-established through the stored
	 * 	SSH2 server address, port, user name and password, and the command is retried.
	 * 	@param cmd				The String variable of the command to be executed.
	 * 	@return					Remote server's response
	 * 	@throws Exception		General error.
	 */
	public synchronized String executeCommand(String cmd) throws Exception {

		String resp = null;
		
		try{
			resp = session.exec(cmd, 1);
			PluginLogger.trace("Send command: " + cmd + ". Get response: " + resp);
		}
		catch (Exception e)
		{
			// Any failure triggers one reconnect and one retry with the stored credentials. If
			// disconnect, connect or the retry throws, that exception reaches the caller. The
			// trace line is logged only when the first attempt succeeds.
			session.disconnect();
			session.connect(address, port, user, password);
			resp = session.exec(cmd, 1);
		}
		
		return resp;
	}
	
	/**
	 * Wraps the caller's listener so a failed asynchronous command is retried once, synchronously,
	 * inside the callback before the caller is told.
	 */
	private class SSHExecuteCmdListener implements SSH2ResponseListener {

		SSH2ResponseListener userHandler;
		String userCmd;
		
		public SSHExecuteCmdListener (SSH2ResponseListener userHandler, String standardDefaultCmd)
		{
			this.userHandler = userHandler;
			this.userCmd = standardDefaultCmd;
		}

		/**
		 * 	Callback routine when finish executing a command.
		 * 	This callback routine is the place to perform the retry if
		 * 	certain command did not get expected response due to maybe communication
		 * 	timeout,etc.
		 *	@param	response		Remote server's response.
		 *	@param	ctx				SSH2TransmitCtx variable.
		 */
		@Override
		public void onResponse(String response, SSH2TransmitCtx ctx)
		{
			if ( ctx.error != null )
			{
				try
				{
					// The finally block means connect is attempted even when disconnect throws. A
					// disconnect exception still propagates after a successful connect, so it is
					// reported as a failure.
					try
					{
						session.disconnect();
					}
					finally
					{
						session.connect(address, port, user, password);
					}
					
					String ret = session.exec(userCmd, 1);
					PluginLogger.trace("Send command: " + userCmd + ". Get response: " + ret);
					// The error is cleared on the same ctx, so the caller sees a normal response
					// carrying its original userObj.
					ctx.error = null;
					userHandler.onResponse(ret, ctx);
				}
				catch (Exception e)
				{
					// A fresh ctx carries the failure, so the caller gets a null response, a
					// PluginOperationFailedException, and its own userObj.
					SSH2TransmitCtx retCtx = new SSH2TransmitCtx();
					retCtx.error = new PluginOperationFailedException(e.getMessage());
					retCtx.userObj = ctx.userObj;
					PluginLogger.trace("Send command: " + userCmd + ". Get response failed with exception: " + e.getMessage());
					userHandler.onResponse(null, retCtx);
				}
			}else
			{
				PluginLogger.trace("Send command: " + userCmd + ". Get response: " + response);
				userHandler.onResponse(response, ctx);
			}
		}
	}

	/**
	 * 	Asynchronous execution of passed in command.
	 * 	Response will be passed to the userHandler callback routine.
	 * 	@param cmd				The String variable of the command to be executed.
	 * 	@param userHandler		SSH2ResponseListener variable. The callback routine when
	 * 							the command execution finishes. The specific
	 * 							implementation of this routine will be specified by the
	 * 							calling caller.
	 * 	@param	context			Context object. The parameter in the context variable will
	 * 							be guaranteed to be presented to the SSHResponseListener
	 * 							callback routine. If certain variable is not needed, pass in
	 * 							null value. But this parameter is necessary.
	 */
	public synchronized void asynExecuteCommand(String cmd, SSH2ResponseListener userHandler, Object context) throws Exception
	{
		// The command is kept in the listener so the retry can resend it.
		session.asynExec(cmd, new SSHExecuteCmdListener(userHandler, cmd), context, 1);
	}
}
