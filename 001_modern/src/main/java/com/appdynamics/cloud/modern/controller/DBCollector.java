package com.appdynamics.cloud.modern.controller;

import java.io.Serializable;

/**
 * A database collector, run by the named DB agent, and the id the controller gave it.
 */
public class DBCollector implements Serializable {

	private static final long serialVersionUID = 7368042418890172630L;

	public String appName;
	public String collectorName;
	public String collectorType;
	public String dbAgentName;
	public String dbHost;
	public String dbPort;
	public String dbUsername;
	public String dbPassword;
	/**
	 * This id goes into the teardown file for every collector in the list, whatever its value.
	 */
	public long collectorId;

}
