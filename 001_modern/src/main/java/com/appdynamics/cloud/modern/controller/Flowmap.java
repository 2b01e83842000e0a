/*
 * Holds one application's flowmap components split by kind, each kind in its own list that starts
 * empty. It is serializable because ControllerTaskResults.flowMaps is written out with the saved
 * setup state.
 */
package com.appdynamics.cloud.modern.controller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The flowmap components of one application, grouped by type.
 */
public class Flowmap implements Serializable {

	/**
	 * Kept fixed so a saved state file still reads back after compatible changes to this class.
	 */
	private static final long serialVersionUID = 8835011963347116098L;

	public int appId;
	public String appName;
	public List<FlowmapComponent> tier_comps = new ArrayList<FlowmapComponent>();
	public List<FlowmapComponent> database_comps = new ArrayList<FlowmapComponent>();
	public List<FlowmapComponent> rs_http_comps = new ArrayList<FlowmapComponent>();
	public List<FlowmapComponent> rs_mongodb_comps = new ArrayList<FlowmapComponent>();
	public List<FlowmapComponent> rs_aws_s3_comps = new ArrayList<FlowmapComponent>();
	public List<FlowmapComponent> backend_group_comps = new ArrayList<FlowmapComponent>();

}
