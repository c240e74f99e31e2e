/*
 * Connects to a server's management controller over IPMI and accepts it only when its manufacturer
 * ID is one of three listed values. It then probes DCMI commands to build the node's capability
 * set before reporting success or failure to the user callback. Each reply re-enters handleEvent,
 * which dispatches on currentPhase, while the onRecv helpers parse DCMI reply bytes and choose the
 * next phase and command. Capabilities build up in pluginInstance through getCapabilities and
 * setCapabilities, and product name, correction time, power limit, model and firmware version are
 * written to pluginInstance and commandExecutor along the way. Failures after the IPMI link is up
 * mostly go through onRecvException, which disconnects before reporting.
 */
package synetia;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import dcmi10plugin.Dcmi10Config;

import ni.dcmilib.Dcmi10CommandExecutor;
import ni.dcmilib.Dcmi10EventHandler;
import ni.dcmilib.Dcmi10IpmiPayloadRequest;
import ni.ipmilib.utils.IpmiPayloadResponse;

/**
 * Drives the connect sequence as a state machine on currentPhase. Every command is sent with this
 * handler as its callback, so currentPhase must be set before the send, or the reply is dispatched
 * to the wrong case. Phase order: 0, 1, then 2 directly or through 8 and then 9 or 11, then 3,
 * then 5 through 10, 6 and 7, then 12 while SSH reads the system info.
 */
public class hpiLOConnectEventHandler extends Dcmi10EventHandler {

	/**
	 * Shared node object: capabilities, connection state, product name and firmware version are
	 * written to it, and its address and credentials feed the SSH query.
	 */
	syneTiaImpl pluginInstance;
	/**
	 * Selects which case handles the next reply; 4 means a failure is waiting for the disconnect
	 * reply.
	 */
	int currentPhase = 0;
	/**
	 * Set by onRecvException and read only in case 4, once the disconnect has replied.
	 */
	private Throwable failedException;
	/**
	 * Becomes true once the manufacturer check passes and is never reset here, so case 4 reports
	 * it as it stands.
	 */
	boolean isConnected = false;
	/**
	 * Case 0 accepts only these three IDs; any other value ends the connect.
	 */
	static final int HP_MANUFACTURER_ID = 0x0b;
	static final int HITACHI_MANUFACTURER_ID = 0x74;
	static final int HPE_MANUFACTURER_ID = 0xB85C;
	
	public hpiLOConnectEventHandler(NodeCommEventHandler userCallback, Dcmi10CommandExecutor commands,  syneTiaImpl 			pluginInstance) {
		super(userCallback, commands);
		this.pluginInstance = pluginInstance;
	}

	@Override
	public int handleEvent(Object result, Throwable error) {

		// Any phase outside 0 to 12 falls through and returns 0 without doing anything.
		switch (currentPhase) {
		// Reply to connect; result is a Boolean telling whether the IPMI session opened.
		case 0: {
			if (error != null) {
				scheduleUserCallback(userCallback, false, error);
				break;
			} else if (result == null) {
				scheduleUserCallback(userCallback, false, new PluginOperationFailedException("invalid response data"));
				break;
			}
			boolean ipmiConnected = (boolean) result;
			if (ipmiConnected) {
				// A mismatch goes to onRecvException, which closes the now-open session before
				// reporting, with isConnected still false.
				if (commandExecutor.getIpmiInstance().getManufacturerId() != HP_MANUFACTURER_ID && commandExecutor.getIpmiInstance().getManufacturerId() != HPE_MANUFACTURER_ID && commandExecutor.getIpmiInstance().getManufacturerId() != HITACHI_MANUFACTURER_ID) {
					this.onRecvException(new PluginOperationFailedException("The Platform is not an HP product, the manufacturer ID is " + commandExecutor.getIpmiInstance().getManufacturerId()));
					break;
				}
				// Advanced before the send so the capabilities reply lands in case 1.
				currentPhase++;
				this.isConnected = true;
				pluginInstance.setConnectionState(isConnected);
				try {
					commandExecutor.getDcmiCapabilities((byte) 1, this);
				} catch (Exception ex) {
					this.onRecvException(ex);
				}
			} else {
				// No disconnect is sent on this path, and the user gets isConnected, still false,
				// with the communication error.
				scheduleUserCallback(userCallback, isConnected, new PluginCommunicationException("ipmi connect failed!"));
			}
		}
			break;

		case 1:
			if (error != null) {
				onRecvException(error);
				return 0;
			} else if (result == null) {
				onRecvException(new PluginOperationFailedException("invalid response data"));
				break;
			}
			onRecvSupportedCapabilities((IpmiPayloadResponse) result);
			break;
		// Reply to getFruProductName, reached from phase 1, 9 or 11; the product name keys both
		// Dcmi10Config tables.
		case 2: {
			if (error != null) {
				onRecvException(error);
				return 0;
			} else if (result == null) {
				onRecvException(new PluginOperationFailedException("invalid response data"));
				break;
			}
			String productName = (String) result;
			pluginInstance.setProductName(productName);
			if (Dcmi10Config.correctioinTimeRangeTable.containsKey(productName)) {
				int minvalue = ((SamplingPeriod) Dcmi10Config.correctioinTimeRangeTable.get(productName)).minVal;
				// Takes the table's minimum times 1000 with a floor of 6000: minVal 10 gives
				// 10000, while minVal 4 or 6 gives 6000.
				int correctionTime = minvalue > 6 ? minvalue* 1000 : 6000;
				commandExecutor.getCurPolicy().setCorrectionTime(correctionTime);
			}
			if (Dcmi10Config.powerLimitRangeTable.containsKey(productName)) {
				// Unlisted products leave the policy's correction time and power limit as they
				// were.
				commandExecutor.getCurPolicy().setPowerLimit(((PowerDrawRange) Dcmi10Config.powerLimitRangeTable.get(productName)).maxPowerDraw);
			}
			// These five are added on top of the set built in onRecvSupportedCapabilities and
			// possibly extended in phase 9 or 11.
			NodeCapabilities caps = pluginInstance.getCapabilities();
			caps.addCapability(NodeCapabilityType.MONITORING_SEL_STATUS);
			caps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);
			caps.addCapability(NodeCapabilityType.POWER_ON);
			caps.addCapability(NodeCapabilityType.HARD_POWER_OFF);
			caps.addCapability(NodeCapabilityType.SOFT_POWER_OFF);
			commandExecutor.setModel(productName);
			pluginInstance.setCapabilities(caps);
			currentPhase++;
			try {
				commandExecutor.getDcmiCapabilities((byte) 3,	this);
			} catch (Exception ex) {
				this.onRecvException(ex);				
			}
		}
			break;
		case 3:
			if (error != null) {
				onRecvException(error);
				return 0;
			} else if (result == null) {
				onRecvException(new PluginOperationFailedException("invalide response data"));
				break;
			}
			onRecvOptAttributes((IpmiPayloadResponse) result);
			break;
			
		// Reached only from the disconnect sent by onRecvException; isConnected is false here only
		// after a manufacturer mismatch.
		case 4: {
			pluginInstance.setConnectionState(false);
			scheduleUserCallback(this.userCallback, this.isConnected, this.failedException);

		}
			break;

		case 5: {
			// A failed sensor query is not fatal: phase 10 asks IPMI for node capabilities to
			// decide thermal support instead.
			if (error != null) {
				currentPhase = 10;
				try{
					commandExecutor.getIpmiInstance().getNodeCapabilities(this);
				} catch (Exception ex) {
					this.onRecvException(ex);				
				}
				break;
			} else if (result == null) {
				onRecvException(new PluginOperationFailedException("invalide response data"));
				break;
			}
			this.onRecvSensorInfo((IpmiPayloadResponse) result);
		}
			break;

		case 6: {
			// The deactivation reply is not inspected; any outcome moves on to setting the limit
			// from the current policy, answered in phase 7.
			currentPhase++;
			try {
				commandExecutor.setDcmiPowerLimit(commandExecutor.getCurPolicy(),	this);
			} catch (Exception ex) {
				this.onRecvException(ex);				
			}
		}
			break;

		case 7: {
			byte completionCode = 0;

			// A PluginOperationFailedException carries the controller's completion code for
			// onRecvSetPowerLimit to judge; other error types end the connect, and with no error
			// the code stays 0.
			if (error != null) {
				if (!(error instanceof PluginOperationFailedException)) {
					onRecvException(error);
					return 0;
				} else {
					PluginOperationFailedException ex = (PluginOperationFailedException) error;
					completionCode = ex.getOperationFailureCompletionCode();
				}
			}

			onRecvSetPowerLimit(completionCode);
		}
			break;

		case 8: {
			// Replies to capability query 5. An error, a reply under 5 bytes or a zero byte 4 all
			// fall back to phase 11, a power reading with period 0.
			if (error != null) {
				currentPhase = 11;
				try {
					commandExecutor.getDcmiPowerReading(this,0, true);
				} catch (Exception ex) {
					this.onRecvException(ex);				
				}
				return 0;
			}

			IpmiPayloadResponse rspMsg = (IpmiPayloadResponse) result;
			
			byte[] data = rspMsg.getAddData();

			if (data.length < 5) {
				currentPhase = 11;
				try {
					commandExecutor.getDcmiPowerReading(this,0, true);
				} catch (Exception ex) {
					this.onRecvException(ex);				
				}
				return 0;
			}

			// A wrong DCMI group byte is fatal rather than a fallback.
			if (data[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
				onRecvException(new PluginOperationFailedException("Fail to get basic platform capabilities", PluginOperationFailureReason.BAD_INTEGRITY_CODE));
				return 0;
			}

			if (data[4] == 0) {
				currentPhase = 11;
				try {
					commandExecutor.getDcmiPowerReading(this,0, true);
				} catch (Exception ex) {
					this.onRecvException(ex);				
				}
				return 0;
			}

			int selectedSamplingPeriod = 0;

			// The top two bits of byte 5 pick the unit and the low six bits the count, in seconds:
			// 0x45 gives 5 minutes, 300; 0x83 gives 10800; 0xC2 gives 2 days, 172800.
			if ((data[5] & 0xC0) == 0) {
				selectedSamplingPeriod = data[5] & 0x3F;
			} else if ((data[5] & 0xC0) == 0x40) {
				selectedSamplingPeriod = (data[5] & 0x3F) * 60;
			} else if ((data[5] & 0xC0) == 0x80) {
				selectedSamplingPeriod = (data[5] & 0x3F) * 60 * 60;
			} else {
				selectedSamplingPeriod = (data[5] & 0x3F) * 24 * 60 * 60;
			}

			// Phase 9 receives the power reading taken over this period.
			currentPhase = 9;
			try {
				commandExecutor.getDcmiPowerReading(this,selectedSamplingPeriod, true);
			} catch (Exception ex) {
				this.onRecvException(ex);				
			}
		}
			break;

		case 9: {
			if (error != null) {
				onRecvException(error);
				return 0;
			}

			if (result == null) {
				onRecvException(new PluginOperationFailedException("Fail to get basic platform capabilities", PluginOperationFailureReason.BAD_INTEGRITY_CODE));
				return 0;
			}

			IpmiPayloadResponse response = (IpmiPayloadResponse) result;

			byte[] payload = response.getAddData();

			// The reading must have at least 18 bytes, start with the DCMI group byte and have bit
			// 0x40 set in byte 17, or the connect fails.
			if ((payload != null && payload.length < 18) || payload[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
				onRecvException(new PluginOperationFailedException("Power Management Capability is not supported!"));
				return 0;
			}

			if ((payload[17] & 0x40) == 0) {
				onRecvException(new PluginOperationFailedException("Power Management Capability is not supported!"));
				return 0;
			}

			NodeCapabilities capabilities = pluginInstance.getCapabilities();
			capabilities.addCapability(NodeCapabilityType.POWER);
			pluginInstance.setCapabilities(capabilities);
			try {
				// Rejoins at phase 2, the step taken directly when bit 0 of byte 5 was set in
				// phase 1.
				currentPhase = 2;
				commandExecutor.getIpmiInstance().getFruProductName(this);
			} catch (Exception ex) {
				this.onRecvException(ex);				
			}
		}
			break;
			
		case 10: {
			// Errors and empty results are ignored here; THERMAL is simply not added and the
			// sequence continues.
			if (error == null && result != null) {
				NodeCapabilities ipmiNodeCapabilities = (NodeCapabilities)result;
				if (ipmiNodeCapabilities.isCapabilitySupported(NodeCapabilityType.THERMAL)) {
					//Get the server's temperature by IPMI
					NodeCapabilities nodeCaps = pluginInstance.getCapabilities();
					nodeCaps.addCapability(NodeCapabilityType.THERMAL);
					pluginInstance.setCapabilities(nodeCaps);
					pluginInstance.setUsingIpmiThermalReading(true);
				}
			}
			// Both outcomes continue to the power-limit deactivation answered in phase 6.
			currentPhase = 6;

			try{
				commandExecutor.activeDeactivePowerLimit(false, this);
			} catch (Exception ex) {
				this.onRecvException(ex);				
			}
		}
			break;
		
		// Same checks as phase 9 for the period-0 reading, but the node ends with INSTANT_POWER
		// instead of POWER, so onRecvOptAttributes later skips the sensor and power-limit steps.
		case 11: {
			if (error != null) {
				onRecvException(error);
				return 0;
			}

			if (result == null) {
				onRecvException(new PluginOperationFailedException("Fail to get basic platform capabilities", PluginOperationFailureReason.BAD_INTEGRITY_CODE));
				return 0;
			}

			IpmiPayloadResponse response = (IpmiPayloadResponse) result;

			byte[] payload = response.getAddData();

			if ((payload != null && payload.length < 18) || payload[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
				onRecvException(new PluginOperationFailedException("Power Management Capability is not supported!"));
				return 0;
			}

			if ((payload[17] & 0x40) == 0) {
				onRecvException(new PluginOperationFailedException("Power Management Capability is not supported!"));
				return 0;
			}

			NodeCapabilities capabilities = pluginInstance.getCapabilities();	 
			capabilities.removeCapability(NodeCapabilityType.POWER);
			capabilities.addCapability(NodeCapabilityType.INSTANT_POWER);
			pluginInstance.setCapabilities(capabilities);
			try {
				currentPhase = 2;
				commandExecutor.getIpmiInstance().getFruProductName(this);
			} catch (Exception ex) {
				this.onRecvException(ex);				
			}
		}
			break;

		case 12:
			// The system-info query over SSH reports here only on failure.
			onRecvException(error);
			break;
		}

		return 0;
	}

	/**
	 * A null executor is reported with a null result instead of connecting; resetting currentPhase
	 * lets the connect reply land in case 0 even if this handler ran before.
	 */
	public void issueCommand() throws PluginIllegalArgumentException {
		if (commandExecutor == null) {
			scheduleUserCallback(userCallback, null, new PluginIllegalArgumentException("command executor is null!"));
			return;
		}
		currentPhase = 0;
		commandExecutor.getIpmiInstance().connect(this);
	}

	/**
	 * Disconnects with this handler as callback, so case 4 delivers the stored failure only after
	 * the disconnect replies.
	 */
	public void onRecvException(Throwable t) {
		currentPhase = 4;
		this.failedException = t;
		commandExecutor.getIpmiInstance().disconnect(this);
	}

	/**
	 * Phase 3 reply; needs a successful completion, at least 6 bytes and the DCMI group byte
	 * first.
	 */
	public void onRecvOptAttributes(IpmiPayloadResponse rspMsg) {
		try {
			rspMsg.verifySuccessfulCompletion();
		} catch (PluginOperationFailedException pe) {
			onRecvException(pe);
			return;
		}
		byte[] data = rspMsg.getAddData();
		if (data.length < 6) {
			onRecvException(new PluginOperationFailedException("Invalid response message length"));
			return;
		}

		if (data[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
			onRecvException(new PluginOperationFailedException("Fail to get the supported platform capabilities", PluginOperationFailureReason.BAD_INTEGRITY_CODE));
			return;
		}

		NodeCapabilities caps = pluginInstance.getCapabilities();
		// Only a node holding POWER goes on to sensor, thermal and power-limit probing; otherwise
		// the connect succeeds here.
		if (caps.isCapabilitySupported(NodeCapabilityType.POWER)) {
			currentPhase = 5;
				try {
					commandExecutor.getDcmiSensorInfo( (byte)1, (byte) 0x40, (byte) 0x0, (byte) 0, this);
				} catch (Exception ex) {
					onRecvException(ex);
				}
			return;
		} else {
			scheduleUserCallback(this.userCallback, true, null);
		}
	}

	public void onRecvSensorInfo(IpmiPayloadResponse rspMsg) {
		try {
			rspMsg.verifySuccessfulCompletion();
		} catch (PluginOperationFailedException pe) {
			onRecvException(pe);
			return;
		}
		byte[] data = rspMsg.getAddData();
		if (data.length < 3) {
			onRecvException(new PluginOperationFailedException("Invalid response message length"));
			return;
		}

		if (data[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
			onRecvException(new PluginOperationFailedException("Fail to get the supported platform capabilities", PluginOperationFailureReason.BAD_INTEGRITY_CODE));
			return;
		}

		// At least 5 bytes with a nonzero byte 1 sets THERMAL directly; a 3- or 4-byte reply or a
		// zero byte 1 falls back to phase 10.
		if (data.length >= 5 && data[1] > 0) {
			NodeCapabilities caps = pluginInstance.getCapabilities();
			caps.addCapability(NodeCapabilityType.THERMAL);
			pluginInstance.setCapabilities(caps);

			currentPhase = 6;
			try {
				commandExecutor.activeDeactivePowerLimit(false, this);
			} catch (Exception ex) {
				this.onRecvException(ex);				
			}
			
		} else {
			currentPhase = 10;
			try{
				commandExecutor.getIpmiInstance().getNodeCapabilities(this);

			} catch (Exception ex) {
				this.onRecvException(ex);				
			}
		}
	}

	public void onRecvSetPowerLimit(byte completionCode) {
		// Completion 0 or one of the three listed codes grants CONTROL_POWER_LIMIT; any other code
		// still lets the connect finish without it.
		if (completionCode == 0 || completionCode == (byte) 0x84
				|| completionCode == (byte) 0x85
				|| completionCode == (byte) 0x89) {
			NodeCapabilities caps = pluginInstance.getCapabilities();
			caps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
			pluginInstance.setCapabilities(caps);
		}

		hpiLOSSHCallbackCtx ctx = new hpiLOSSHCallbackCtx();
		// The SSH context calls back into this handler, which is why phase 12 is set before the
		// query.
		ctx.callerCallback = this;
		ctx.node = pluginInstance; 

		byte[] firmwareVersion = commandExecutor.getIpmiInstance().getFirmwareVersion();
		// Formats major.minor with the minor padded to two digits: bytes 2 and 5 give "2.05",
		// bytes 2 and 30 give "2.30".
		pluginInstance.nodeFirmwareVer = firmwareVersion[0] + ".";
		if(firmwareVersion[1] > 9){
			pluginInstance.nodeFirmwareVer += firmwareVersion[1];
		}
		else{
			pluginInstance.nodeFirmwareVer += "0";
			pluginInstance.nodeFirmwareVer += firmwareVersion[1];
		}
		
		if(hpiLOConfig.enableSSH){
			currentPhase = 12;
			hpiLOSSHCommand sshCommand = new hpiLOSSHCommand(pluginInstance.nodeFirmwareVer);
			sshCommand.getSysInfo(pluginInstance.ip, pluginInstance.userName, pluginInstance.passWord, ctx);
		}
		else{
			scheduleUserCallback(this.userCallback, true, null);
		}
	}

	/**
	 * Phase 1 reply; needs a successful completion, at least 7 bytes and the DCMI group byte, and
	 * bytes 1 and 2 form the version string, so 1 and 5 give "1.5".
	 */
	public void onRecvSupportedCapabilities(IpmiPayloadResponse rspMsg) {
		try {
			rspMsg.verifySuccessfulCompletion();
		} catch (PluginOperationFailedException pe) {
			onRecvException(pe);
			return;
		}
		byte[] data = rspMsg.getAddData();

		if (data.length < 7) {
			onRecvException(new PluginOperationFailedException("Invalid response message length"));
			return;
		}

		if (data[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
			onRecvException(new PluginOperationFailedException("Fail to get the supported platform capabilities", PluginOperationFailureReason.BAD_INTEGRITY_CODE));
			return;
		}

		commandExecutor.setVersionInfo(data[1] + "." + data[2]);

		// A fresh set replaces whatever pluginInstance held, and later phases add to this one.
		NodeCapabilities caps = new NodeCapabilities();

		caps.addCapability(NodeCapabilityType.FAN_EVENT);
		caps.addCapability(NodeCapabilityType.POWER_SUPPLY_EVENT);
		caps.addCapability(NodeCapabilityType.POWER_UNIT_EVENT);
		caps.addCapability(NodeCapabilityType.PROCESSOR_THERMAL_TRIP);
		caps.addCapability(NodeCapabilityType.TEST_EVENT);

		// A set bit 0 in byte 5 adds POWER and goes straight to the product name in phase 2; a
		// clear bit probes capability query 5 in phase 8.
		int instantSupported = data[5] & 0x01;
		if(instantSupported != 0){
			caps.addCapability(NodeCapabilityType.POWER);
			pluginInstance.setCapabilities(caps);
			try {
				currentPhase = 2;
				commandExecutor.getIpmiInstance().getFruProductName(this);
			} catch (Exception ex) {
				this.onRecvException(ex);				
			}
		}
		else{
			pluginInstance.setCapabilities(caps);
			currentPhase = 8;
			try {
				commandExecutor.getDcmiCapabilities((byte) 5, this);
			} catch (Exception ex) {
				this.onRecvException(ex);				
			}
		}
	}

}
