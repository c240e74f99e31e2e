package com.intel.dcm.intf.plugin.helpers;

/** Stand-in for the host API type that the plug-in uses (the host is not rebuilt here). */
public class PowerDrawRange {
	/** In watts. */
	public int maxPowerDraw;
}
