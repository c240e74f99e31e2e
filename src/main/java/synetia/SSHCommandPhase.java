package synetia;

/**
 * Steps of hpiLOSSHListener's state machine.
 */
public enum SSHCommandPhase {
	CONNECT, CMD_EXECUTE, CMD_EXECUTE2, CMD_EXECUTE3, CMD_EXECUTE4, DISCONNECT
}
