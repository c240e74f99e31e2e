package com.intel.dcm.intf.plugin.helpers;

import java.util.Date;

/** Stand-in for the host API type that the plug-in uses (the host is not rebuilt here). */
public class SelData {
	public int recordNumber;
	public String severity;
	public String description;
	public Date time;
}
