package ni.dcmilib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

/**
 * Small replacement of the maker's DCMI library: base of a handler that drives one command
 * sequence on a node and reports to the user's callback.
 */
public abstract class Dcmi10EventHandler implements NodeCommEventHandler {
	public NodeCommEventHandler userCallback;
	public Dcmi10CommandExecutor commandExecutor;

	public Dcmi10EventHandler(NodeCommEventHandler userCallback, Dcmi10CommandExecutor commandExecutor) {
		this.userCallback = userCallback;
		this.commandExecutor = commandExecutor;
	}

	public void scheduleUserCallback(NodeCommEventHandler callback, Object result, Throwable error) {
		if (callback != null)
			callback.handleEvent(result, error);
	}
}
