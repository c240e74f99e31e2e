package synetia;

/**
 * The iLO command line jobs that hpiLOSSHListener runs.
 */
public enum HPiLOCommand {
	GET_SYSINFO, SET_POWERREGULATOR, GET_SEL
}
