/*
 * Holds what teardown reads from the teardown file: the vault info used to rebuild the controller
 * settings, and the ids of controller objects to delete. AppdControllerHelper.teardown deletes
 * whatever is set here. An id left null or a list left empty skips that deletion.
 */
package com.appdynamics.cloud.modern.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The teardown file, written by setup as YAML and bound by SnakeYAML: the vault to take the
 * controller settings from, and the ids of what setup created on the controller.
 */
public class TeardownConfig {

	private VaultInfo vaultInfo;
	/**
	 * Id of the rule posted to the license rules endpoint; deleted only when not null.
	 */
	private String ablLicenseRuleId;
	/**
	 * Needed together with iblLicenseRuleId, since the allocation is deleted under this account
	 * id.
	 */
	private String iblLicenseRuleAccountId;
	private String iblLicenseRuleId;
	/**
	 * Boxed so that a missing value reads as null and the user deletion is skipped.
	 */
	private Long rbacUserId;
	private Long rbacRoleId;
	/**
	 * Each APM and BRUM app id is deleted by its own request.
	 */
	private List<Integer> apmAppIds = new ArrayList<Integer>();
	private List<Integer> brumAppIds = new ArrayList<Integer>();
	private List<Long> dbCollectorIds = new ArrayList<Long>();
	/**
	 * All dashboard ids are sent in a single delete request, and only when the list is not empty.
	 */
	private List<Long> dashboardIds = new ArrayList<Long>();

	public VaultInfo getVaultInfo() {
		return vaultInfo;
	}
	public void setVaultInfo(VaultInfo vaultInfo) {
		this.vaultInfo = vaultInfo;
	}
	public String getAblLicenseRuleId() {
		return ablLicenseRuleId;
	}
	public void setAblLicenseRuleId(String ablLicenseRuleId) {
		this.ablLicenseRuleId = ablLicenseRuleId;
	}
	public String getIblLicenseRuleAccountId() {
		return iblLicenseRuleAccountId;
	}
	public void setIblLicenseRuleAccountId(String iblLicenseRuleAccountId) {
		this.iblLicenseRuleAccountId = iblLicenseRuleAccountId;
	}
	public String getIblLicenseRuleId() {
		return iblLicenseRuleId;
	}
	public void setIblLicenseRuleId(String iblLicenseRuleId) {
		this.iblLicenseRuleId = iblLicenseRuleId;
	}
	public Long getRbacUserId() {
		return rbacUserId;
	}
	public void setRbacUserId(Long rbacUserId) {
		this.rbacUserId = rbacUserId;
	}
	public Long getRbacRoleId() {
		return rbacRoleId;
	}
	public void setRbacRoleId(Long rbacRoleId) {
		this.rbacRoleId = rbacRoleId;
	}
	public List<Integer> getApmAppIds() {
		return apmAppIds;
	}
	public void setApmAppIds(List<Integer> apmAppIds) {
		this.apmAppIds = apmAppIds;
	}
	public List<Integer> getBrumAppIds() {
		return brumAppIds;
	}
	public void setBrumAppIds(List<Integer> brumAppIds) {
		this.brumAppIds = brumAppIds;
	}
	public List<Long> getDbCollectorIds() {
		return dbCollectorIds;
	}
	public void setDbCollectorIds(List<Long> dbCollectorIds) {
		this.dbCollectorIds = dbCollectorIds;
	}
	public List<Long> getDashboardIds() {
		return dashboardIds;
	}
	public void setDashboardIds(List<Long> dashboardIds) {
		this.dashboardIds = dashboardIds;
	}

}
