package com.intel.dcm.intf.plugin.helpers;

import java.util.EnumSet;

/** Stand-in for the host API type that the plug-in uses (the host is not rebuilt here). */
public class NodeCapabilities {
	private final EnumSet<NodeCapabilityType> capabilities = EnumSet.noneOf(NodeCapabilityType.class);

	public void addCapability(NodeCapabilityType type) {
		capabilities.add(type);
	}

	public void removeCapability(NodeCapabilityType type) {
		capabilities.remove(type);
	}

	public boolean isCapabilitySupported(NodeCapabilityType type) {
		return capabilities.contains(type);
	}

	@Override
	public String toString() {
		return capabilities.toString();
	}
}
