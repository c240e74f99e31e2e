package ni.dcmilib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.IpmiSession;
import ni.ipmilib.utils.IpmiPayloadResponse;
import node.Bmc;

/**
 * Small replacement of the maker's DCMI library: sends DCMI commands to a node's BMC (here the
 * BMC stand-in, node.Bmc) and hands each reply to the handler, or a
 * PluginOperationFailedException with the completion code when it is not 0.
 */
public class Dcmi10CommandExecutor {
	private final IpmiSession ipmi;
	private final Dcmi10Policy curPolicy = new Dcmi10Policy();
	String model;
	String versionInfo;

	public Dcmi10CommandExecutor(String address, String userName, String password) {
		ipmi = new IpmiSession(address, userName, password);
	}

	public IpmiSession getIpmiInstance() {
		return ipmi;
	}

	public Dcmi10Policy getCurPolicy() {
		return curPolicy;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setVersionInfo(String versionInfo) {
		this.versionInfo = versionInfo;
	}

	public void getDcmiCapabilities(byte parameter, NodeCommEventHandler handler) {
		answer(Bmc.capabilities(parameter), handler);
	}

	public void getDcmiSensorInfo(byte sensorType, byte entityId, byte entityInstance, byte startRecord, NodeCommEventHandler handler) {
		answer(Bmc.temperatureSensors(), handler);
	}

	/**
	 * averagingPeriod in seconds; 0 asks for the plain reading.
	 */
	public void getDcmiPowerReading(NodeCommEventHandler handler, int averagingPeriod, boolean enhancedStatistics) {
		answer(Bmc.powerReading(averagingPeriod), handler);
	}

	public void activeDeactivePowerLimit(boolean activate, NodeCommEventHandler handler) {
		answer(Bmc.activatePowerLimit(activate), handler);
	}

	public void setDcmiPowerLimit(Dcmi10Policy policy, NodeCommEventHandler handler) {
		answer(Bmc.setPowerLimit(policy.powerLimit, policy.correctionTime), handler);
	}

	private static void answer(IpmiPayloadResponse response, NodeCommEventHandler handler) {
		try {
			response.verifySuccessfulCompletion();
		} catch (PluginOperationFailedException e) {
			handler.handleEvent(null, e);
			return;
		}
		handler.handleEvent(response, null);
	}
}
