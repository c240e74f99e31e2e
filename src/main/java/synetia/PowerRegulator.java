package synetia;

/**
 * The iLO power regulator modes: oemhp_powerreg dynamic, min, max and os. UNKNOW until read.
 */
public enum PowerRegulator {
	HP_DYNAMIC_POWERSAVING, HP_STATIC_LOW_POWER, HP_STATIC_HIGH_PERFORMANCE, OS_CONTROL, UNKNOW
}
