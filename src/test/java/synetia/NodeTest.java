package synetia;

import static org.junit.Assert.assertNotNull;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import node.Bmc;
import node.IloSsh;

import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs the plug-in against the stand-in node: a fresh description for each test, the iLO SSH
 * stand-in on a free port.
 */
public abstract class NodeTest {
	static SshServer ilo;
	final BlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
	final NodeCommEventHandler callback = (result, error) -> {
		replies.add(new Object[] { result, error });
		return 0;
	};

	@BeforeClass
	public static void startIlo() throws Exception {
		ilo = IloSsh.start(0);
	}

	@AfterClass
	public static void stopIlo() throws Exception {
		ilo.stop(true);
	}

	@Before
	public void describeNode() {
		Bmc.node = Bmc.load("stubs/node.properties");
		hpiLOConfig.sshPort = String.valueOf(ilo.getPort());
	}

	/** The next callback: {result, error}. */
	Object[] reply() throws InterruptedException {
		Object[] reply = replies.poll(30, TimeUnit.SECONDS);
		assertNotNull("no callback", reply);
		return reply;
	}

	/** Sets the description's key-value pairs and connects; the callback is left to reply(). */
	syneTiaImpl connect(String... settings) throws Exception {
		for (int i = 0; i < settings.length; i += 2)
			Bmc.node.setProperty(settings[i], settings[i + 1]);
		syneTiaImpl node = new syneTiaImpl(Bmc.get("address"), Bmc.get("user"), Bmc.get("password"));
		node.connect(callback);
		return node;
	}
}
