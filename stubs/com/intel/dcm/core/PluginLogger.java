package com.intel.dcm.core;

/** Stand-in for the host API type that the plug-in uses (the host is not rebuilt here). */
public class PluginLogger {
	public static void error(String message) {
		System.err.println("ERROR " + message);
	}

	public static void warn(String message) {
		System.err.println("WARN " + message);
	}
}
