/*
 * Handles the reply to a DCMI power-limit deactivation and clears the current policy's active
 * status. For nodes with POWER_SAVING that are not already in dynamic power saving, it then
 * switches the power regulator to that mode over SSH. Every outcome reaches the user callback with
 * a null result.
 */
package synetia;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import ni.dcmilib.Dcmi10EventHandler;
import ni.dcmilib.Dcmi10IpmiPayloadRequest;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class hpiLODisableControlPolicyEventHandler extends Dcmi10EventHandler{

	syneTiaImpl node;
	String nodeFirmwareVer;
	public hpiLODisableControlPolicyEventHandler(String nodeFirmwareVer, NodeCommEventHandler userCallback, syneTiaImpl node) {
		super(userCallback, node.commandExecutor);
		this.node = node;
		this.nodeFirmwareVer = nodeFirmwareVer; 
	}
	
	@Override
	public int handleEvent(Object result, Throwable error) {
		// Transport errors, empty results and non-success completions end here without touching
		// the policy status.
		if (error != null) {
			scheduleUserCallback(this.userCallback, null, error);
			return 0;
		}
		
		if (result == null) {
			scheduleUserCallback(this.userCallback, null, new PluginOperationFailedException("invalide response data"));
			return 0;
		}
		
		IpmiPayloadResponse rspMsg = (IpmiPayloadResponse) result;
		
		try {
			rspMsg.verifySuccessfulCompletion();
		} catch (PluginOperationFailedException pe) {
			scheduleUserCallback(this.userCallback, null, pe);
			return 0;
		}
		
		byte[] data = rspMsg.getAddData();
		// Malformed replies are only recorded in ex, so the policy status below is still cleared
		// before the failure is reported.
		Exception ex = null;
		
		if (data.length < 1) {
			ex = new PluginOperationFailedException("Invalid response message length" + data.length);
		} else if (data[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
			ex = new PluginOperationFailedException("Fail to deactive power limit", PluginOperationFailureReason.BAD_INTEGRITY_CODE);
		}
		
		commandExecutor.getCurPolicy().SetPolicyStatus(false);	
		
		// Nodes without POWER_SAVING finish here, and ex is null for a well-formed reply, which
		// reports success.
		if(!node.getCapabilities().isCapabilitySupported(NodeCapabilityType.POWER_SAVING)){
			scheduleUserCallback(this.userCallback, null, ex);
			return 0;
		}
		
		// When the regulator is already in dynamic power saving, or the reply was malformed, no SSH
		// call is made.
		if(node.powerMode == PowerRegulator.HP_DYNAMIC_POWERSAVING || ex != null){
			scheduleUserCallback(this.userCallback, null, ex);
			return 0;
		}
		
		hpiLOSSHCallbackCtx ctx = new hpiLOSSHCallbackCtx();
		// The user callback, not this handler, receives the SSH outcome.
		ctx.callerCallback = this.userCallback;
		ctx.node = node;
		
		hpiLOSSHCommand sshCommand = new hpiLOSSHCommand(nodeFirmwareVer);
		sshCommand.setPowerRegulator(node.ip, node.userName, node.passWord, node.iloVersion, PowerRegulator.HP_DYNAMIC_POWERSAVING, ctx);
		return 0;
	}

	public void issueCommand() throws PluginIllegalArgumentException {
		// The reply returns to handleEvent above.
		commandExecutor.activeDeactivePowerLimit(false, this);
	}
}
