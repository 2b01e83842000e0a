package com.appdynamics.cloud.modern.controller;

import java.io.Serializable;

/**
 * A browser RUM application, its EUM key, and the thresholds sent when updateConfig is true.
 */
public class BrumApp implements Serializable {

	/**
	 * Kept fixed so that the setup state file saved by an earlier run still reads back.
	 */
	private static final long serialVersionUID = -4728841006311624583L;

	public String appName;
	public int appId;
	public String eumKey;
	public boolean updateConfig = false;
	public String slowThresholdType;
	public String slowThresholdValue;
	public String verySlowThresholdType;
	public String verySlowThresholdValue;

}
