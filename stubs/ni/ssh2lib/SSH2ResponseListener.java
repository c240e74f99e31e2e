package ni.ssh2lib;

/**
 * Small replacement of the maker's SSH library: gets the outcome of each SSH2Client call.
 */
public interface SSH2ResponseListener {
	void onResponse(String response, SSH2TransmitCtx ctx);
}
