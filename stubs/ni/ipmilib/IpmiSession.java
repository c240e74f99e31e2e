package ni.ipmilib;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import node.Bmc;

/**
 * Small replacement of the maker's IPMI library: an IPMI session with a node's BMC (here the BMC
 * stand-in, node.Bmc).
 */
public class IpmiSession {
	private final String address;
	private final String userName;
	private final String password;

	public IpmiSession(String address, String userName, String password) {
		this.address = address;
		this.userName = userName;
		this.password = password;
	}

	/** The handler gets true when the BMC accepts the login, else false. */
	public void connect(NodeCommEventHandler handler) {
		handler.handleEvent(Bmc.login(address, userName, password), null);
	}

	public void disconnect(NodeCommEventHandler handler) {
		handler.handleEvent(true, null);
	}

	public int getManufacturerId() {
		return Bmc.number("manufacturerId");
	}

	/** {major, minor}. */
	public byte[] getFirmwareVersion() {
		return Bmc.firmwareVersion();
	}

	public void getFruProductName(NodeCommEventHandler handler) {
		handler.handleEvent(Bmc.get("product"), null);
	}

	/** What the node offers over plain IPMI: THERMAL when it has a temperature sensor. */
	public void getNodeCapabilities(NodeCommEventHandler handler) {
		NodeCapabilities capabilities = new NodeCapabilities();
		if (Bmc.is("ipmiTemperatureSensor"))
			capabilities.addCapability(NodeCapabilityType.THERMAL);
		handler.handleEvent(capabilities, null);
	}
}
