/*
 * Holds one managed node's address, login and what connecting learns about it, and starts the
 * plug-in's jobs on that node. The constructor builds the DCMI executor that connect hands to
 * hpiLOConnectEventHandler. ConnectTest shows connect filling connectionState, productName,
 * capabilities, nodeFirmwareVer, iloVersion, powerMode, sslPort and deviceType.
 * disableControlPolicy and getSEL pass nodeFirmwareVer, and getSEL also passes iloVersion, so
 * calls made before connect has replied send null and UNKNOW.
 */
package synetia;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import ni.dcmilib.Dcmi10CommandExecutor;

/**
 * One managed HP iLO node, as the host sees it: its state and the plug-in's jobs on it.
 */
public class syneTiaImpl {

	String ip;
	String userName;
	String passWord;
	Dcmi10CommandExecutor commandExecutor;

	boolean connectionState = false;
	String productName;
	NodeCapabilities capabilities = new NodeCapabilities();
	boolean usingIpmiThermalReading = false;

	String nodeFirmwareVer;
	/**
	 * Stays UNKNOW when the iLO command line cannot be reached, even though the connect itself
	 * still succeeds.
	 */
	HPiLOVersion iloVersion = HPiLOVersion.UNKNOW;
	PowerRegulator powerMode = PowerRegulator.UNKNOW;
	/**
	 * Kept at 443 when the node reports no usable port, such as a non-numeric one or none at all.
	 */
	int sslPort = 443;
	String deviceType;

	public syneTiaImpl(String ip, String userName, String passWord) {
		this.ip = ip;
		this.userName = userName;
		this.passWord = passWord;
		commandExecutor = new Dcmi10CommandExecutor(ip, userName, passWord);
	}

	public void setConnectionState(boolean connectionState) {
		this.connectionState = connectionState;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public NodeCapabilities getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(NodeCapabilities capabilities) {
		this.capabilities = capabilities;
	}

	public void setUsingIpmiThermalReading(boolean usingIpmiThermalReading) {
		this.usingIpmiThermalReading = usingIpmiThermalReading;
	}

	/**
	 * The callback gets Boolean.TRUE on success, or the error.
	 */
	public void connect(NodeCommEventHandler callback) throws PluginIllegalArgumentException {
		new hpiLOConnectEventHandler(callback, commandExecutor, this).issueCommand();
	}

	public void disableControlPolicy(NodeCommEventHandler callback) throws PluginIllegalArgumentException {
		new hpiLODisableControlPolicyEventHandler(nodeFirmwareVer, callback, this).issueCommand();
	}

	/**
	 * The callback gets at most maxNumber SelData records (-1: all), or the error.
	 */
	public void getSEL(int maxNumber, NodeCommEventHandler callback) {
		// A fresh context per call, so concurrent SEL reads on this node do not share a callback.
		hpiLOSSHCallbackCtx ctx = new hpiLOSSHCallbackCtx();
		ctx.callerCallback = callback;
		ctx.node = this;
		new hpiLOSSHCommand(nodeFirmwareVer).getSEL(ip, userName, passWord, iloVersion, maxNumber, ctx);
	}
}
