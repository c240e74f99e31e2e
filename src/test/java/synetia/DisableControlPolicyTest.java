/*
 * Checks disableControlPolicy on a connected node: it turns off the DCMI policy and, where the
 * tests expect it, switches the iLO power regulator to dynamic over SSH. Each test connects, then
 * disable() waits for the connect reply, marks the executor's policy active so there is something
 * to turn off, and returns the disable callback. The BMC description records the regulator and
 * power-limit state that the tests read back.
 */
package synetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import node.Bmc;

import org.junit.Test;

public class DisableControlPolicyTest extends NodeTest {

	/** Waits for the connect, marks the policy active, disables it; gives its callback. */
	Object[] disable(syneTiaImpl node) throws Exception {
		assertNull(reply()[1]);
		// Set after the connect, so the asserts that it is false again show that the disable
		// turned it off.
		node.commandExecutor.getCurPolicy().SetPolicyStatus(true);
		node.disableControlPolicy(callback);
		return reply();
	}

	@Test
	public void disableSwitchesTheRegulatorToDynamic() throws Exception {
		// Starting from min, the regulator must become dynamic both in powerMode and in the
		// description.
		syneTiaImpl node = connect("regulator", "min");
		Object[] reply = disable(node);
		assertNull(reply[1]);
		assertEquals(PowerRegulator.HP_DYNAMIC_POWERSAVING, node.powerMode);
		assertEquals("dynamic", Bmc.get("regulator"));
		assertFalse(node.commandExecutor.getCurPolicy().active);
		assertEquals("false", Bmc.get("powerLimitActive"));
	}

	@Test
	public void noSshCommandWhenDynamicOrWithoutPowerSaving() throws Exception {
		// this iLO would refuse "dynamic", so a set would fail the callback
		for (String regulator : new String[] { "dynamic", "os" }) {
			syneTiaImpl node = connect("regulator", regulator, "regulators", "min,max");
			// A null error together with an unchanged regulator shows that no set was sent.
			assertNull(regulator, disable(node)[1]);
			assertEquals(regulator, Bmc.get("regulator"));
			assertFalse(node.commandExecutor.getCurPolicy().active);
		}
	}

	@Test
	public void dcmiErrorFailsAndKeepsThePolicy() throws Exception {
		syneTiaImpl node = connect();
		// Set after the connect so that connecting succeeds. The deactivation then gets 0xC1, and
		// the policy and the regulator must stay as they were.
		Bmc.node.setProperty("powerLimit", "false");
		Object[] reply = disable(node);
		assertEquals((byte) 0xC1, ((PluginOperationFailedException) reply[1]).getOperationFailureCompletionCode());
		assertTrue(node.commandExecutor.getCurPolicy().active);
		assertEquals(PowerRegulator.HP_STATIC_HIGH_PERFORMANCE, node.powerMode);
	}

	@Test
	public void iloRefusingTheRegulatorFails() throws Exception {
		// min is in the iLO's accepted list but dynamic is not, so the set fails and powerMode
		// keeps HP_STATIC_LOW_POWER.
		syneTiaImpl node = connect("regulator", "min", "regulators", "min,max");
		Object[] reply = disable(node);
		assertEquals("Failed to set power efficient policy to hpiLO node", ((Throwable) reply[1]).getMessage());
		assertEquals(PowerRegulator.HP_STATIC_LOW_POWER, node.powerMode);
		assertEquals("min", Bmc.get("regulator"));
	}

	@Test
	public void regulatorWithoutCommandFails() throws Exception {
		// Runs the SSH job directly, without a connected node, so ctx.node stays null.
		hpiLOSSHCallbackCtx ctx = new hpiLOSSHCallbackCtx();
		ctx.callerCallback = callback;
		new hpiLOSSHCommand("2.30").setPowerRegulator(Bmc.get("address"), Bmc.get("user"), Bmc.get("password"),
				HPiLOVersion.HPiLO5, PowerRegulator.HP_DYNAMIC_POWERSAVING, ctx);
		assertEquals("Failed to set power efficient policy to hpiLO node", ((Throwable) reply()[1]).getMessage());
		// Both version and regulator pairs are expected to fail with the same generic message.
		new hpiLOSSHCommand("2.30").setPowerRegulator(Bmc.get("address"), Bmc.get("user"), Bmc.get("password"),
				HPiLOVersion.HPiLO4, PowerRegulator.OS_CONTROL, ctx);
		assertEquals("Failed to set power efficient policy to hpiLO node", ((Throwable) reply()[1]).getMessage());
	}
}
