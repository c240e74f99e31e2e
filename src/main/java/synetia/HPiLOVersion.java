package synetia;

/**
 * iLO generation, read from "show map1". UNKNOW until read.
 */
public enum HPiLOVersion {
	HPiLO2, HPiLO3, HPiLO4, HPiLO5, UNKNOW
}
