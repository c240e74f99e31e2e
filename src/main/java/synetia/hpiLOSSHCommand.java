/*
 * Starts iLO command line jobs for one node. Each job method builds an hpiLOSSHListener for its
 * HPiLOCommand with the address, login, job arguments and the caller's context, and starts it at
 * once, so the method returns before the job ends. The port and timeout come from the static
 * hpiLOConfig fields, read at each call, so a change there applies to later jobs.
 */
package synetia;

import ni.ssh2lib.SSH2Client;

/**
 * The iLO command line jobs. Each one runs in its own hpiLOSSHListener.
 */
public class hpiLOSSHCommand extends SSH2Client {

	/**
	 * Handed to every listener that this object starts.
	 */
	String nodeFirmwareVer;

	public hpiLOSSHCommand(String nodeFirmwareVer) {
		this.nodeFirmwareVer = nodeFirmwareVer;
	}

	public String getPort() {
		return hpiLOConfig.sshPort;
	}

	/**
	 * In seconds.
	 */
	public int getTimeout() {
		return hpiLOConfig.sshTimeout;
	}

	public void getSysInfo(String ip, String userName, String passWord, hpiLOSSHCallbackCtx ctx) {
		new hpiLOSSHListener(nodeFirmwareVer, ip, userName, passWord, HPiLOCommand.GET_SYSINFO, ctx).start();
	}

	public void setPowerRegulator(String ip, String userName, String passWord, HPiLOVersion version, PowerRegulator powerRegulator, hpiLOSSHCallbackCtx ctx) {
		new hpiLOSSHListener(nodeFirmwareVer, ip, userName, passWord, version, HPiLOCommand.SET_POWERREGULATOR, powerRegulator, ctx).start();
	}

	/**
	 * maxNumber of -1 means no limit.
	 */
	public void getSEL(String ip, String userName, String passWord, HPiLOVersion version, int maxNumber, hpiLOSSHCallbackCtx ctx) {
		new hpiLOSSHListener(nodeFirmwareVer, ip, userName, passWord, version, HPiLOCommand.GET_SEL, maxNumber, ctx).start();
	}
}
