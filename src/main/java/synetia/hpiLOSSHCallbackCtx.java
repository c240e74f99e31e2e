package synetia;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

/**
 * Carried through an SSH job: who gets the result, and the node (a syneTiaImpl) it is about.
 */
public class hpiLOSSHCallbackCtx {
	public NodeCommEventHandler callerCallback;
	public Object node;
}
