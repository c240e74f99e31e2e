package ni.ipmilib.utils;

import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

/**
 * Small replacement of the maker's IPMI library: a reply, its completion code and its data.
 */
public class IpmiPayloadResponse {
	private final byte completionCode;
	private final byte[] data;

	public IpmiPayloadResponse(byte completionCode, byte[] data) {
		this.completionCode = completionCode;
		this.data = data;
	}

	public byte[] getAddData() {
		return data;
	}

	public void verifySuccessfulCompletion() throws PluginOperationFailedException {
		if (completionCode != 0)
			throw new PluginOperationFailedException(String.format("completion code 0x%02X", completionCode), completionCode);
	}
}
