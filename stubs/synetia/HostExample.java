package synetia;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SelData;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the host that loads the plug-in (not rebuilt here): does the host's part for one
 * node. It connects, disables the power-control policy and reads the SEL, printing each outcome.
 * Start: HostExample ADDRESS USER PASSWORD SSH_PORT [SEL_RECORDS, -1 for all]
 */
public class HostExample {

	public static void main(String[] args) throws Exception {
		hpiLOConfig.sshPort = args[3];
		int selRecords = args.length > 4 ? Integer.parseInt(args[4]) : -1;
		BlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
		NodeCommEventHandler callback = (result, error) -> {
			replies.add(new Object[] { result, error });
			return 0;
		};
		syneTiaImpl node = new syneTiaImpl(args[0], args[1], args[2]);

		node.connect(callback);
		if (!report("connect", replies.take()))
			return;
		System.out.println("connection state: " + node.connectionState);
		System.out.println("product name:     " + node.productName);
		System.out.println("firmware version: " + node.nodeFirmwareVer);
		System.out.println("capabilities:     " + node.capabilities);
		System.out.println("iLO generation:   " + node.iloVersion);
		System.out.println("power regulator:  " + node.powerMode);
		System.out.println("SSL port:         " + node.sslPort);
		System.out.println("device type:      " + node.deviceType);

		node.disableControlPolicy(callback);
		report("disable control policy", replies.take());
		System.out.println("power regulator:  " + node.powerMode);
		System.out.println("policy active:    " + node.commandExecutor.getCurPolicy().active);

		node.getSEL(selRecords, callback);
		Object[] sel = replies.take();
		if (report("read SEL", sel) && sel[0] != null)
			for (SelData record : (SelData[]) sel[0])
				System.out.println(record.recordNumber + "  " + record.severity + "  " + record.time + "  " + record.description);
	}

	/** Prints the outcome of a job; true when it succeeded. */
	static boolean report(String job, Object[] reply) {
		Throwable error = (Throwable) reply[1];
		System.out.println(job + ": " + (error == null ? "ok" : "failed: " + error.getMessage()));
		return error == null;
	}
}
