package ni.ssh2lib;

/**
 * Small replacement of the maker's SSH library: the user object passed to a call, and what
 * failed, or null.
 */
public class SSH2TransmitCtx {
	public Object userObj;
	public Exception error;
}
