package node;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * Stand-in for the managed node's iLO command line (a device, not rebuilt here), on Apache MINA
 * sshd: listens on 127.0.0.1, logs in the node's user and password, and answers the commands
 * that the plug-in sends from the node description that node.Bmc reads. A set changes the
 * description for as long as the stand-in runs.
 * Start: IloSsh PORT
 */
public class IloSsh {
	static final String NEWLINE = "\r\n";

	public static void main(String[] args) throws Exception {
		SshServer server = start(Integer.parseInt(args[0]));
		System.out.println("iLO stand-in of " + Bmc.get("product") + " listening on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}

	/** Port 0 takes a free port; getPort() of the server tells which. */
	public static SshServer start(int port) throws IOException {
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(port);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, password, session) -> Bmc.get("user").equals(user) && Bmc.get("password").equals(password));
		server.setCommandFactory((channel, command) -> new AbstractCommandSupport(command, null) {
			@Override
			public void run() {
				String output = answer(command);
				try {
					getOutputStream().write((output != null ? output : failed("COMMAND NOT RECOGNIZED")).getBytes(StandardCharsets.UTF_8));
					getOutputStream().flush();
					onExit(output != null ? 0 : 1);
				} catch (IOException e) {
					onExit(1, e.getMessage());
				}
			}
		});
		server.start();
		return server;
	}

	/** The output of an iLO command line command, or null for one it does not know. */
	static synchronized String answer(String command) {
		int generation = Bmc.number("generation");
		String power = generation == 2 ? "system1" : "system1/oemhp_power1";
		StringBuilder out = new StringBuilder("status=0" + NEWLINE + "status_tag=COMMAND COMPLETED" + NEWLINE + NEWLINE);
		if (command.equals("show map1")) {
			target(out, "/map1", "name=iLO " + generation, "type=" + Bmc.get("deviceType"));
		} else if (command.equals("show " + power)) {
			target(out, "/" + power, "oemhp_powerreg=" + Bmc.get("regulator"));
		} else if (command.equals("show /map1/config1/ oemhp_sslport")) {
			target(out, "/map1/config1", (generation == 5 ? "oemHPE_sslport=" : "oemhp_sslport=") + Bmc.get("sslPort"));
		} else if (command.startsWith("set /" + power + " oemhp_powerreg=")) {
			String regulator = command.substring(command.indexOf('=') + 1);
			if (!Arrays.asList(Bmc.get("regulators").split(",")).contains(regulator))
				return failed("COMMAND ERROR-UNSPECIFIED");
			Bmc.node.setProperty("regulator", regulator);
		} else if (command.equals("show -a /map1/log1")) {
			// log: records "severity|MM/dd/yyyy|HH:mm|description", separated by ";"
			String[] records = Bmc.get("log").split(";");
			for (int i = 0; i < records.length; i++) {
				String[] field = records[i].trim().split("\\|");
				if (field.length == 4)
					target(out, "/map1/log1/record" + (i + 1), "number=" + (i + 1), "severity=" + field[0], "date=" + field[1], "time=" + field[2], "description=" + field[3]);
			}
		} else {
			return null;
		}
		return out.toString();
	}

	static void target(StringBuilder out, String name, String... properties) {
		out.append(name).append(NEWLINE).append("  Targets").append(NEWLINE).append("  Properties").append(NEWLINE);
		for (String property : properties)
			out.append("    ").append(property).append(NEWLINE);
		out.append("  Verbs").append(NEWLINE).append("    cd version exit show").append(NEWLINE).append(NEWLINE);
	}

	static String failed(String error) {
		return "status=2" + NEWLINE + "status_tag=COMMAND PROCESSING FAILED" + NEWLINE + "error_tag=" + error + NEWLINE;
	}
}
