package node;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import ni.ipmilib.utils.IpmiPayloadResponse;

/**
 * Stand-in for the managed node's BMC (a device, not rebuilt here). It answers the IPMI and DCMI
 * commands that the plug-in sends from the node description: a properties file,
 * stubs/node.properties, or the file that -Dnode=FILE names. What a command changes is kept in
 * the description.
 */
public class Bmc {
	public static Properties node = load(System.getProperty("node", "stubs/node.properties"));

	static final int DCMI = 0xDC;
	static final int INVALID_COMMAND = 0xC1;
	static final int OUT_OF_RANGE = 0xC9;
	static final int POWER_LIMIT_OUT_OF_RANGE = 0x84;
	static final int CORRECTION_TIME_OUT_OF_RANGE = 0x85;

	public static Properties load(String file) {
		Properties properties = new Properties();
		try (Reader reader = new FileReader(file)) {
			properties.load(reader);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return properties;
	}

	public static String get(String key) {
		return node.getProperty(key, "").trim();
	}

	public static boolean is(String key) {
		return Boolean.parseBoolean(get(key));
	}

	public static int number(String key) {
		return Integer.decode(get(key));
	}

	public static boolean login(String address, String user, String password) {
		return get("address").equals(address) && get("user").equals(user) && get("password").equals(password);
	}

	/** "2.30" gives {2, 30}. */
	public static byte[] firmwareVersion() {
		String[] version = get("firmware").split("\\.");
		return new byte[] { Byte.parseByte(version[0]), Byte.parseByte(version[1]) };
	}

	/**
	 * Get DCMI Capabilities Info. 1: the supported capabilities, bit 0 of byte 5 the instant
	 * power reading; 3: the optional platform attributes; 5: the rolling-average periods, each a
	 * byte whose top two bits are the unit (seconds, minutes, hours, days) and low six the count.
	 */
	public static IpmiPayloadResponse capabilities(int parameter) {
		switch (parameter) {
		case 1:
			return reply(DCMI, 1, 5, 2, 0, is("instantPower") ? 1 : 0, 0);
		case 3:
			return reply(DCMI, 1, 5, 2, 0x20, 0);
		case 5:
			List<Integer> periods = averagePeriods();
			int[] data = new int[5 + periods.size()];
			data[0] = DCMI;
			data[4] = periods.size();
			for (int i = 0; i < periods.size(); i++) {
				int count = periods.get(i), unit = 0;
				for (int size : new int[] { 60, 60, 24 }) {
					if (count < 64)
						break;
					count /= size;
					unit++;
				}
				data[5 + i] = unit << 6 | count;
			}
			return reply(data);
		default:
			return failure(OUT_OF_RANGE);
		}
	}

	/** The rolling-average periods in seconds, from averagePeriods. */
	static List<Integer> averagePeriods() {
		List<Integer> periods = new ArrayList<>();
		for (String period : get("averagePeriods").split(","))
			if (!period.isBlank())
				periods.add(Integer.parseInt(period.trim()));
		return periods;
	}

	/**
	 * Get Power Reading: current, minimum, maximum and average watts, then the state, bit 0x40 of
	 * byte 17 when power measurement is active. A period (seconds) other than 0 must be one of
	 * the node's rolling-average periods.
	 */
	public static IpmiPayloadResponse powerReading(int period) {
		if (period != 0 && !averagePeriods().contains(period))
			return failure(OUT_OF_RANGE);
		int watts = number("power");
		int[] data = new int[18];
		data[0] = DCMI;
		for (int i = 1; i < 9; i += 2) {
			data[i] = watts & 0xFF;
			data[i + 1] = watts >> 8;
		}
		data[17] = is("measurementActive") ? 0x40 : 0;
		return reply(data);
	}

	/** Get DCMI Sensor Info for the inlet temperature: the count, then up to 8 record IDs. */
	public static IpmiPayloadResponse temperatureSensors() {
		int count = number("dcmiTemperatureSensors");
		int[] data = new int[3 + 2 * Math.min(count, 8)];
		data[0] = DCMI;
		data[1] = count;
		data[2] = Math.min(count, 8);
		for (int i = 0; i < data[2]; i++)
			data[3 + 2 * i] = i + 1;
		return reply(data);
	}

	public static IpmiPayloadResponse activatePowerLimit(boolean active) {
		if (!is("powerLimit"))
			return failure(INVALID_COMMAND);
		node.setProperty("powerLimitActive", String.valueOf(active));
		return reply(DCMI);
	}

	/** Set Power Limit: watts and correction time (ms) within the node's ranges. */
	public static IpmiPayloadResponse setPowerLimit(int watts, int correctionTime) {
		if (!is("powerLimit"))
			return failure(INVALID_COMMAND);
		if (!within("powerLimitRange", watts))
			return failure(POWER_LIMIT_OUT_OF_RANGE);
		if (!within("correctionTimeRange", correctionTime))
			return failure(CORRECTION_TIME_OUT_OF_RANGE);
		return reply(DCMI);
	}

	static boolean within(String key, int value) {
		String[] range = get(key).split("-");
		return value >= Integer.parseInt(range[0].trim()) && value <= Integer.parseInt(range[1].trim());
	}

	static IpmiPayloadResponse reply(int... data) {
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			bytes[i] = (byte) data[i];
		return new IpmiPayloadResponse((byte) 0, bytes);
	}

	static IpmiPayloadResponse failure(int completionCode) {
		return new IpmiPayloadResponse((byte) completionCode, new byte[0]);
	}
}
