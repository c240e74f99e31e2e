package ni.ssh2lib;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small replacement of the maker's SSH library, on JSch: an SSH client whose calls run one after
 * another, in the order called, on a worker thread of its own and answer the listener.
 */
public class SSH2Client {
	private ExecutorService worker;
	private Session session;
	private int sessionTimeout;

	/** In milliseconds. */
	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public void asynConnect(String host, int port, String user, String password, SSH2ResponseListener listener, Object userObj) {
		run(listener, userObj, () -> {
			session = new JSch().getSession(user, host, port);
			session.setPassword(password);
			session.setConfig("StrictHostKeyChecking", "no");
			session.setTimeout(sessionTimeout);
			session.connect(sessionTimeout);
			return null;
		});
	}

	/** Runs the command on an exec channel; the listener gets all it printed. */
	public void executeCommand(String command, SSH2ResponseListener listener, Object userObj) {
		run(listener, userObj, () -> {
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(command);
			InputStream in = channel.getInputStream();
			channel.connect(sessionTimeout);
			String output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			while (!channel.isClosed())
				Thread.sleep(10);
			channel.disconnect();
			if (channel.getExitStatus() != 0)
				throw new IOException("\"" + command + "\" failed with exit status " + channel.getExitStatus() + ": " + output.trim());
			return output;
		});
	}

	public void asynDisconnect(SSH2ResponseListener listener, Object userObj) {
		run(listener, userObj, () -> {
			if (session != null)
				session.disconnect();
			worker.shutdown();
			return null;
		});
	}

	private synchronized void run(SSH2ResponseListener listener, Object userObj, Callable<String> call) {
		if (worker == null)
			worker = Executors.newSingleThreadExecutor(job -> {
				Thread thread = new Thread(job, "ssh2");
				thread.setDaemon(true);
				return thread;
			});
		worker.execute(() -> {
			SSH2TransmitCtx ctx = new SSH2TransmitCtx();
			ctx.userObj = userObj;
			String response = null;
			try {
				response = call.call();
			} catch (Exception e) {
				ctx.error = e;
			}
			listener.onResponse(response, ctx);
		});
	}
}
