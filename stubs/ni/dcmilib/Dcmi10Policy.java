package ni.dcmilib;

/**
 * Small replacement of the maker's DCMI library: the power-limit policy of a node.
 */
public class Dcmi10Policy {
	/** In milliseconds. */
	int correctionTime;
	/** In watts. */
	int powerLimit;
	public boolean active;

	public void setCorrectionTime(int correctionTime) {
		this.correctionTime = correctionTime;
	}

	public void setPowerLimit(int powerLimit) {
		this.powerLimit = powerLimit;
	}

	public void SetPolicyStatus(boolean active) {
		this.active = active;
	}
}
