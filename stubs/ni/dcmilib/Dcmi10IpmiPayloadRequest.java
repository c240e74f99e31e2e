package ni.dcmilib;

/**
 * Small replacement of the maker's DCMI library: the DCMI group extension ID, the first byte of
 * every DCMI request and reply.
 */
public class Dcmi10IpmiPayloadRequest {
	public static final byte DCMI_EXT_ID = (byte) 0xDC;
}
