package com.appdynamics.cloud.modern.shell;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the shell tasks produced. The list starts empty, never null.
 */
public class ShellTaskResults implements Serializable {

	private static final long serialVersionUID = -3061457001921538312L;

	public List<String> clusterAgents = new ArrayList<String>();
	/**
	 * Set by launchDBAgent only after the agent process has started.
	 */
	public String dbAgentName;

}
