package dcmi10plugin;

import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's DCMI settings: the correction-time and power-limit ranges by product
 * name, here for the stand-in node's product (stubs/node.properties).
 */
public class Dcmi10Config {
	public static final Map<String, Object> correctioinTimeRangeTable = new HashMap<>();
	public static final Map<String, Object> powerLimitRangeTable = new HashMap<>();

	static {
		SamplingPeriod correctionTime = new SamplingPeriod();
		correctionTime.minVal = 10;
		correctioinTimeRangeTable.put("ProLiant DL380 Gen9", correctionTime);
		PowerDrawRange powerLimit = new PowerDrawRange();
		powerLimit.maxPowerDraw = 800;
		powerLimitRangeTable.put("ProLiant DL380 Gen9", powerLimit);
	}
}
