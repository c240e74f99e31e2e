/*
 * Checks syneTiaImpl.getSEL against the iLO SSH server. readSel connects with the given
 * description keys, waits for an error-free connect reply, then reads the log and returns its
 * single callback. Success gives a SelData array in log order; an empty log gives a null result
 * with an error, and a wrong password gives an error.
 */
package synetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.intel.dcm.intf.plugin.helpers.SelData;

import java.text.SimpleDateFormat;

import node.Bmc;

import org.junit.Test;

public class SelTest extends NodeTest {

	/** Connects with the settings, then reads the SEL; gives its callback. */
	Object[] readSel(int maxNumber, String... settings) throws Exception {
		syneTiaImpl node = connect(settings);
		// Waiting here matters, because getSEL passes iloVersion and nodeFirmwareVer, which only
		// the connect fills in.
		assertNull(reply()[1]);
		node.getSEL(maxNumber, callback);
		return reply();
	}

	@Test
	public void readsTheRecordsInOrder() throws Exception {
		Object[] reply = readSel(-1);
		assertNull(reply[1]);
		SelData[] records = (SelData[]) reply[0];
		assertEquals(3, records.length);
		assertEquals(2, records[1].recordNumber);
		assertEquals("Caution", records[1].severity);
		// Parsed to the minute in the JVM's default time zone.
		assertEquals(new SimpleDateFormat("MM/dd/yyyy HH:mm").parse("12/02/2026 09:30"), records[1].time);
		assertEquals("Power supply 2 failure", records[1].description);
		assertEquals("Server reset", records[2].description);
	}

	@Test
	public void countLimitsAndIlo2DescriptionsRunToVerbs() throws Exception {
		// A maxNumber of 2 against a three-record log must cut the array to 2.
		SelData[] records = (SelData[]) readSel(2)[0];
		assertEquals(2, records.length);

		// With generation 2 the same three records must come back, and the first description must
		// be the full phrase.
		records = (SelData[]) readSel(-1, "generation", "2")[0];
		assertEquals(3, records.length);
		assertEquals("Server power restored", records[0].description);
	}

	@Test
	public void emptyLogOrWrongPasswordFails() throws Exception {
		Object[] reply = readSel(-1, "log", "");
		assertNull(reply[0]);
		assertEquals("can not get SEL data, unknow error.", ((Throwable) reply[1]).getMessage());

		// This node never connected, so iloVersion is UNKNOW; only the presence of an error is
		// checked.
		new syneTiaImpl(Bmc.get("address"), Bmc.get("user"), "wrong").getSEL(-1, callback);
		assertNotNull(reply()[1]);
	}
}
