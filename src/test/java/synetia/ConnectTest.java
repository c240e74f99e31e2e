/*
 * Checks what syneTiaImpl.connect learns from the node description and from the iLO SSH server
 * that NodeTest starts, and how it fails. Each test sets description keys through connect(...),
 * then takes the single callback with reply() before asserting on the node's fields. The node is
 * inspected only after that callback has arrived.
 */
package synetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;

import java.net.ServerSocket;

import node.Bmc;

import org.junit.Test;

public class ConnectTest extends NodeTest {

	/**
	 * A successful connect replies {Boolean.TRUE, null}. The error is asserted first, so a failed
	 * connect shows its exception in the assertion message.
	 */
	void connected() throws Exception {
		Object[] reply = reply();
		assertNull(reply[1]);
		assertEquals(Boolean.TRUE, reply[0]);
	}

	@Test
	public void connectLearnsTheNode() throws Exception {
		// The 8443 in the description must replace the 443 default in sslPort.
		syneTiaImpl node = connect("sslPort", "8443");
		connected();
		assertTrue(node.connectionState);
		assertEquals("ProLiant DL380 Gen9", node.productName);
		assertEquals("2.30", node.nodeFirmwareVer);
		for (NodeCapabilityType type : new NodeCapabilityType[] { NodeCapabilityType.POWER, NodeCapabilityType.THERMAL,
				NodeCapabilityType.CONTROL_POWER_LIMIT, NodeCapabilityType.POWER_SAVING })
			assertTrue(type.name(), node.getCapabilities().isCapabilitySupported(type));
		assertEquals(HPiLOVersion.HPiLO4, node.iloVersion);
		assertEquals(PowerRegulator.HP_STATIC_HIGH_PERFORMANCE, node.powerMode);
		assertEquals(8443, node.sslPort);
		assertEquals("Server", node.deviceType);
		// The test expects the BMC's power limit to be left inactive after connecting.
		assertEquals("false", Bmc.get("powerLimitActive"));
	}

	@Test
	public void failuresDisconnectAndFailTheCallback() throws Exception {
		// An unexpected manufacturer ID fails the callback with false and "not an HP product", and
		// connectionState stays false.
		syneTiaImpl node = connect("manufacturerId", "0x1234");
		Object[] reply = reply();
		assertEquals(false, reply[0]);
		assertTrue(((Throwable) reply[1]).getMessage().contains("not an HP product"));
		assertFalse(node.connectionState);

		// The description is reloaded so that the bad manufacturer ID does not hide the login
		// failure. With the wrong password, Bmc.login returns false and the connect reports "ipmi
		// connect failed!".
		Bmc.node = Bmc.load("stubs/node.properties");
		new syneTiaImpl(Bmc.get("address"), Bmc.get("user"), "wrong").connect(callback);
		reply = reply();
		assertEquals(false, reply[0]);
		assertEquals("ipmi connect failed!", ((Throwable) reply[1]).getMessage());
	}

	@Test
	public void withoutInstantPowerTheRollingAverageDecides() throws Exception {
		// minutes and days: the BMC refuses a period it does not offer
		for (String period : new String[] { "300", "345600" }) {
			// Bmc.capabilities encodes 300 as 300/60 = 5, unit 1 (minutes), and 345600 as
			// 345600/60/60/24 = 4, unit 3 (days). A power reading asked for any other number of
			// seconds gets 0xC9.
			syneTiaImpl node = connect("instantPower", "false", "averagePeriods", period);
			connected();
			assertTrue(period, node.getCapabilities().isCapabilitySupported(NodeCapabilityType.POWER));
			assertFalse(node.getCapabilities().isCapabilitySupported(NodeCapabilityType.INSTANT_POWER));
		}
		// With an empty list there is no rolling-average period, and the expected result flips to
		// INSTANT_POWER without POWER.
		syneTiaImpl node = connect("instantPower", "false", "averagePeriods", "");
		connected();
		assertFalse(node.getCapabilities().isCapabilitySupported(NodeCapabilityType.POWER));
		assertTrue(node.getCapabilities().isCapabilitySupported(NodeCapabilityType.INSTANT_POWER));

		// With measurement inactive, bit 0x40 of byte 17 of the power reading is clear, and the
		// connect must fail with this message.
		connect("instantPower", "false", "measurementActive", "false");
		assertEquals("Power Management Capability is not supported!", ((Throwable) reply()[1]).getMessage());
	}

	@Test
	public void withoutDcmiTemperatureSensorIpmiDecidesThermal() throws Exception {
		syneTiaImpl node = connect("dcmiTemperatureSensors", "0");
		connected();
		assertTrue(node.getCapabilities().isCapabilitySupported(NodeCapabilityType.THERMAL));
		assertTrue(node.usingIpmiThermalReading);

		// dcmiTemperatureSensors is still 0 from the first connect, because the description is
		// only reloaded per test. With no IPMI sensor either, THERMAL is dropped.
		node = connect("ipmiTemperatureSensor", "false");
		connected();
		assertFalse(node.getCapabilities().isCapabilitySupported(NodeCapabilityType.THERMAL));
		assertFalse(node.usingIpmiThermalReading);
	}

	@Test
	public void setPowerLimitOutOfRangeStillMeansControl() throws Exception {
		// The 100-500 W range excludes the 800 W that Dcmi10Config lists for this product, so a
		// Set Power Limit with 800 W would get 0x84. The capability is still expected.
		syneTiaImpl node = connect("powerLimitRange", "100-500");
		connected();
		assertTrue(node.getCapabilities().isCapabilitySupported(NodeCapabilityType.CONTROL_POWER_LIMIT));

		// With powerLimit false, the BMC answers 0xC1 to both power-limit commands, and the
		// capability must be absent.
		node = connect("powerLimit", "false");
		connected();
		assertFalse(node.getCapabilities().isCapabilitySupported(NodeCapabilityType.CONTROL_POWER_LIMIT));
	}

	@Test
	public void unreachableIloStillConnectsWithUnknownValues() throws Exception {
		// Port 0 picks a free port, and closing the socket leaves no listener on it, so the SSH
		// connect is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			hpiLOConfig.sshPort = String.valueOf(socket.getLocalPort());
		}
		syneTiaImpl node = connect("sslPort", "8443");
		connected();
		assertEquals(HPiLOVersion.UNKNOW, node.iloVersion);
		assertEquals(PowerRegulator.UNKNOW, node.powerMode);
		assertEquals(443, node.sslPort);
		assertFalse(node.getCapabilities().isCapabilitySupported(NodeCapabilityType.POWER_SAVING));

		// Points back at the iLO server. A non-numeric sslPort must keep 443 while the iLO version
		// is still learned.
		hpiLOConfig.sshPort = String.valueOf(ilo.getPort());
		node = connect("sslPort", "abc");
		connected();
		assertEquals(HPiLOVersion.HPiLO4, node.iloVersion);
		assertEquals(443, node.sslPort);
	}

	@Test
	public void sysinfoOfIlo5AndIlo2() throws Exception {
		// On iLO 5 the regulator stays UNKNOW and POWER_SAVING is not offered. The description's
		// "blade" must come back as "Blade".
		syneTiaImpl node = connect("generation", "5", "sslPort", "8443", "deviceType", "blade");
		connected();
		assertEquals(HPiLOVersion.HPiLO5, node.iloVersion);
		assertEquals(PowerRegulator.UNKNOW, node.powerMode);
		assertEquals(8443, node.sslPort);
		assertEquals("Blade", node.deviceType);
		assertFalse(node.getCapabilities().isCapabilitySupported(NodeCapabilityType.POWER_SAVING));

		// The generation, port and regulator settings override the ones made earlier in this test;
		// generation 2 with regulator min must map to HP_STATIC_LOW_POWER.
		node = connect("generation", "2", "regulator", "min", "sslPort", "444");
		connected();
		assertEquals(HPiLOVersion.HPiLO2, node.iloVersion);
		assertEquals(PowerRegulator.HP_STATIC_LOW_POWER, node.powerMode);
		assertEquals(444, node.sslPort);
	}
}
