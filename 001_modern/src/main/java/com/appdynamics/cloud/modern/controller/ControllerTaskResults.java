/*
 * Holds the users, roles, license rules, apps, collectors, dashboards, flowmaps and transactions
 * that the controller tasks fill in. SetupStepsStateHelper serializes it with the run state after
 * each task and builds the teardown file from it.
 */
package com.appdynamics.cloud.modern.controller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the controller tasks created or collected. The lists start empty, never null.
 */
public class ControllerTaskResults implements Serializable {

	private static final long serialVersionUID = 6519853398026716464L;

	public RbacUser rbacUser;
	public RbacRole rbacRole;
	public AblLicenseRule ablLicenseRule;
	public IblLicenseRule iblLicenseRule;
	public List<ApmApp> apmApps = new ArrayList<ApmApp>();
	public List<BrumApp> brumApps = new ArrayList<BrumApp>();
	public List<DBCollector> dbCollectors = new ArrayList<DBCollector>();
	public List<Dashboard> existingDashboards = new ArrayList<Dashboard>();
	/**
	 * Only these dashboards, not the existing ones, go into the teardown file.
	 */
	public List<Dashboard> copiedDashboards = new ArrayList<Dashboard>();
	public List<Flowmap> flowMaps = new ArrayList<Flowmap>();
	public List<BusinessTransaction> businessTxns = new ArrayList<BusinessTransaction>();

}
