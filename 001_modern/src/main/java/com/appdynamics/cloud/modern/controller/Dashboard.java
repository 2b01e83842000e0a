package com.appdynamics.cloud.modern.controller;

import java.io.Serializable;

/**
 * A custom dashboard and the permissions the lab role gets on it.
 */
public class Dashboard implements Serializable {

	private static final long serialVersionUID = 1206839468713349211L;

	/**
	 * Only dashboards in copiedDashboards have this id written to the teardown file.
	 */
	public long dashboardId;
	public String dashboardName;
	public boolean allowViewing;
	public boolean allowEditing;
	public boolean allowDeletion;
	public boolean allowSharing;

}
