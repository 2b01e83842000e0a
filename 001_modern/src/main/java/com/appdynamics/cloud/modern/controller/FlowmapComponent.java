package com.appdynamics.cloud.modern.controller;

import java.io.Serializable;

/**
 * A component of an application flowmap: its type, its name, the name it is renamed to, and its id once fetched.
 */
public class FlowmapComponent implements Serializable {

	private static final long serialVersionUID = -2298004617345503218L;

	public String componentType;
	public String componentOrgName;
	public String componentNewName;
	public boolean renameComponent;
	/**
	 * Starts at 0, the Java default for a long, until the id is fetched.
	 */
	public long componentId;

}
