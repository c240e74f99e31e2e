package synetia;

/**
 * Settings of the iLO command line access. The host may point sshPort at another port.
 */
public class hpiLOConfig {
	public static boolean enableSSH = true;
	public static String sshPort = "22";
	/** In seconds. */
	public static int sshTimeout = 30;
}
