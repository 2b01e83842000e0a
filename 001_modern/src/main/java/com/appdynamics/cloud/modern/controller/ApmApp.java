package com.appdynamics.cloud.modern.controller;

import java.io.Serializable;

/**
 * An APM application created on the controller.
 */
public class ApmApp implements Serializable {

	private static final long serialVersionUID = 5083393171260425532L;

	public String appName;
	public String appType;
	/**
	 * The id the controller returned at creation. Role permissions and the teardown use this id.
	 */
	public int appId;

}
