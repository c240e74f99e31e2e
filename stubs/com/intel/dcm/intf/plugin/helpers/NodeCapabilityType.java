package com.intel.dcm.intf.plugin.helpers;

/** Stand-in for the host API type that the plug-in uses (the host is not rebuilt here). */
public enum NodeCapabilityType {
	MONITORING_SEL_STATUS, MONITORING_SYSTEM_ON_STATUS, POWER_ON, HARD_POWER_OFF, SOFT_POWER_OFF,
	POWER, INSTANT_POWER, THERMAL, CONTROL_POWER_LIMIT, POWER_SAVING,
	FAN_EVENT, POWER_SUPPLY_EVENT, POWER_UNIT_EVENT, PROCESSOR_THERMAL_TRIP, TEST_EVENT
}
