package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

/** Stand-in for the host API type that the plug-in uses (the host is not rebuilt here). */
public class PluginOperationFailedException extends Exception {
	private byte completionCode;

	public PluginOperationFailedException(String message) {
		super(message);
	}

	public PluginOperationFailedException(String message, PluginOperationFailureReason reason) {
		super(message + " (" + reason + ")");
	}

	/** A command that the BMC answered with a non-zero completion code. */
	public PluginOperationFailedException(String message, byte completionCode) {
		super(message);
		this.completionCode = completionCode;
	}

	public byte getOperationFailureCompletionCode() {
		return completionCode;
	}
}
