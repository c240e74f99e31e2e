package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

/** Stand-in for the host API type that the plug-in uses (the host is not rebuilt here). */
public class PluginIllegalArgumentException extends Exception {
	public PluginIllegalArgumentException(String message) {
		super(message);
	}
}
