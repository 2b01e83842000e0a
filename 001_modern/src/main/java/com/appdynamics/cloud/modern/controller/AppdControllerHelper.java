package com.appdynamics.cloud.modern.controller;

import com.appdynamics.cloud.modern.ADWorkshopUtils;
import com.appdynamics.cloud.modern.config.IControllerConfiguration;
import com.appdynamics.cloud.modern.config.SetupConfig;
import com.appdynamics.cloud.modern.config.TeardownConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.util.List;

/**
 * Static facade over one controller session: initSetup opens and logs in, each operation the
 * task processors and the teardown need goes through it, and closeClient ends it.
 */
public class AppdControllerHelper {

	private static AppdController controller;

	public static void initSetup(SetupConfig setupConfig, IControllerConfiguration controllerConf) throws Throwable {
		controller = new AppdController(controllerConf);
		controller.login();
	}

	public static void closeClient() {
		controller = null;
	}

	/** Returns the controller's status code; it answers 200 when it takes the rule. */
	public static int createLicenseRule(AblLicenseRule rule, ControllerTaskResults connResults) throws Throwable {
		JsonObject body = new JsonObject();
		body.addProperty("id", rule.requestId);
		body.addProperty("name", rule.ruleName);
		body.addProperty("enabled", true);
		body.addProperty("access_key", rule.licenseKey);
		JsonArray entitlements = new JsonArray();
		entitlements.add(entitlement("APM", rule.numberOfApm));
		entitlements.add(entitlement("MACHINE_AGENT", rule.numberOfMA));
		entitlements.add(entitlement("SIM_MACHINE_AGENT", rule.numberOfSim));
		entitlements.add(entitlement("NETVIZ", rule.numberOfNet));
		body.add("entitlements", entitlements);
		body.add("constraints", new JsonArray());
		return controller.callForResponse("POST", "/controller/mds/v1/license/rules", body).statusCode();
	}

	/**
	 * Returns the controller's status code; on 201 the rule takes the id and license key the
	 * controller made for it.
	 */
	public static int createLicenseRule(IblLicenseRule rule, ControllerTaskResults connResults) throws Throwable {
		JsonObject body = new JsonObject();
		body.addProperty("name", rule.ruleName);
		JsonArray limits = new JsonArray();
		limits.add(limit("ENTERPRISE", rule.numberOfEntr));
		limits.add(limit("PREMIUM", rule.numberOfPrem));
		body.add("limits", limits);
		String path = "/controller/licensing/v1/account/" + AppdController.encode(rule.accountId) + "/allocation";
		HttpResponse<String> resp = controller.callForResponse("POST", path, body);
		if (resp.statusCode() == 201) {
			JsonObject allocation = JsonParser.parseString(resp.body()).getAsJsonObject();
			rule.ruleId = allocation.get("id").getAsString();
			rule.licenseKey = allocation.get("licenseKey").getAsString();
		}
		return resp.statusCode();
	}

	public static void createApmApp(ControllerTaskResults connResults, String appName, String appType) throws Throwable {
		ApmApp app = new ApmApp();
		app.appName = appName;
		app.appType = appType;
		app.appId = createApplication("APM", appName, appType).get("id").getAsInt();
		connResults.apmApps.add(app);
		ADWorkshopUtils.logr.info(" - Created APM application " + appName + " (id " + app.appId + ")");
	}

	/**
	 * Records the app with its id and EUM key; with updateConfig it also sends the slow and very
	 * slow thresholds.
	 */
	public static void createBrumApp(ControllerTaskResults connResults, BrumApp brumApp) throws Throwable {
		JsonObject created = createApplication("WEB", brumApp.appName, "web");
		brumApp.appId = created.get("id").getAsInt();
		brumApp.eumKey = created.get("eumKey").getAsString();
		if (brumApp.updateConfig) {
			JsonObject thresholds = new JsonObject();
			thresholds.add("slowThreshold", threshold(brumApp.slowThresholdType, brumApp.slowThresholdValue));
			thresholds.add("verySlowThreshold", threshold(brumApp.verySlowThresholdType, brumApp.verySlowThresholdValue));
			JsonObject config = new JsonObject();
			config.add("thresholds", thresholds);
			controller.call("POST", "/controller/restui/browserRUMConfig/saveBasicConfig/" + brumApp.appId, config);
		}
		connResults.brumApps.add(brumApp);
		ADWorkshopUtils.logr.info(" - Created BRUM application " + brumApp.appName + " (id " + brumApp.appId + ")");
	}

	public static void createRbacUser(RbacUser user, ControllerTaskResults connResults) throws Throwable {
		JsonObject body = new JsonObject();
		body.addProperty("name", user.userName);
		body.addProperty("displayName", user.userName);
		body.addProperty("security_provider_type", "INTERNAL");
		body.addProperty("password", user.userPwd);
		user.userId = controller.call("POST", "/controller/api/rbac/v1/users", body).getAsJsonObject().get("id").getAsLong();
		ADWorkshopUtils.logr.info(" - Created RBAC user " + user.userName + " (id " + user.userId + ")");
	}

	/**
	 * The role has full permissions on the APM and BRUM apps created so far, view permission on
	 * the given app ids, and the dashboard permissions collected by the dashboard tasks.
	 */
	public static void createRbacRole(String roleName, ControllerTaskResults connResults, int[] viewOnlyAppIds) throws Throwable {
		JsonArray apps = new JsonArray();
		for (ApmApp app : connResults.apmApps) {
			apps.add(appPermission(app.appId, "FULL"));
		}
		for (BrumApp app : connResults.brumApps) {
			apps.add(appPermission(app.appId, "FULL"));
		}
		if (viewOnlyAppIds != null) {
			for (int appId : viewOnlyAppIds) {
				apps.add(appPermission(appId, "VIEW"));
			}
		}
		JsonArray dashboards = new JsonArray();
		for (Dashboard dash : connResults.existingDashboards) {
			dashboards.add(dashboardPermission(dash));
		}
		for (Dashboard dash : connResults.copiedDashboards) {
			dashboards.add(dashboardPermission(dash));
		}
		JsonObject body = new JsonObject();
		body.addProperty("name", roleName);
		body.addProperty("description", "Workshop lab role");
		body.add("applicationPermissions", apps);
		body.add("dashboardPermissions", dashboards);
		RbacRole role = new RbacRole();
		role.roleName = roleName;
		role.roleId = controller.call("POST", "/controller/api/rbac/v1/roles", body).getAsJsonObject().get("id").getAsLong();
		connResults.rbacRole = role;
		ADWorkshopUtils.logr.info(" - Created RBAC role " + roleName + " (id " + role.roleId + ")");
	}

	public static void addDefaultRolesToUser(RbacUser user, int[] roleIds) throws Throwable {
		for (int roleId : roleIds) {
			controller.call("PUT", "/controller/api/rbac/v1/roles/" + roleId + "/users/" + user.userId, null);
		}
	}

	public static void addUserToRole(RbacUser user, RbacRole role) throws Throwable {
		controller.call("PUT", "/controller/api/rbac/v1/roles/" + role.roleId + "/users/" + user.userId, null);
	}

	/**
	 * Creates the collector of that name from connResults.dbCollectors and stores its id.
	 */
	public static void createDBCollector(String collectorName, ControllerTaskResults connResults) throws Throwable {
		for (DBCollector coll : connResults.dbCollectors) {
			if (collectorName.equals(coll.collectorName)) {
				JsonObject body = new JsonObject();
				body.addProperty("name", coll.collectorName);
				body.addProperty("type", coll.collectorType);
				body.addProperty("hostname", coll.dbHost);
				body.addProperty("port", coll.dbPort);
				body.addProperty("username", coll.dbUsername);
				body.addProperty("password", coll.dbPassword);
				body.addProperty("agentName", coll.dbAgentName);
				body.addProperty("enabled", true);
				coll.collectorId = controller.call("POST", "/controller/rest/databases/collectors/create", body).getAsJsonObject().get("id").getAsLong();
				ADWorkshopUtils.logr.info(" - Created DB collector " + collectorName + " (id " + coll.collectorId + ")");
			}
		}
	}

	/**
	 * Exports the dashboard with dashboardId, imports it under dashboardName, and returns the new
	 * dashboard's id.
	 */
	public static long copyDashboard(Dashboard dashb) throws Throwable {
		String servlet = "/controller/CustomDashboardImportExportServlet";
		JsonObject exported = controller.call("GET", servlet + "?dashboardId=" + dashb.dashboardId, null).getAsJsonObject();
		exported.remove("id");
		exported.addProperty("name", dashb.dashboardName);
		long newId = controller.call("POST", servlet, exported).getAsJsonObject().get("id").getAsLong();
		ADWorkshopUtils.logr.info(" - Copied dashboard " + dashb.dashboardId + " to " + dashb.dashboardName + " (id " + newId + ")");
		return newId;
	}

	/**
	 * A static health rule on all nodes of the app: average response time over lessThanMillis.
	 */
	public static void createNodesAvgRespTimeStaticHealthRule(IControllerConfiguration controllerConf, ControllerTaskResults connResults, String healthRuleName, String appName, int lessThanMillis) throws Throwable {
		JsonObject affects = new JsonObject();
		affects.addProperty("affectedEntityType", "TIER_NODE_TRANSACTION_PERFORMANCE");
		JsonObject nodes = new JsonObject();
		nodes.addProperty("affectedNodeScope", "ALL_NODES");
		JsonObject entities = new JsonObject();
		entities.addProperty("tierOrNode", "NODE_AFFECTED_ENTITIES");
		entities.addProperty("typeofNode", "ALL_NODES");
		entities.add("affectedNodes", nodes);
		affects.add("affectedEntities", entities);
		createHealthRule(healthRuleName, appName, affects, lessThanMillis);
	}

	/**
	 * A static health rule on the business transactions in connResults.businessTxns: average
	 * response time over lessThanMillis.
	 */
	public static void createBizTxnAvgRespTimeStaticHealthRule(IControllerConfiguration controllerConf, ControllerTaskResults connResults, String healthRuleName, String appName, int lessThanMillis) throws Throwable {
		JsonArray btNames = new JsonArray();
		for (BusinessTransaction bt : connResults.businessTxns) {
			btNames.add(bt.name);
		}
		JsonObject bts = new JsonObject();
		bts.addProperty("businessTransactionScope", "SPECIFIC_BUSINESS_TRANSACTIONS");
		bts.add("businessTransactions", btNames);
		JsonObject affects = new JsonObject();
		affects.addProperty("affectedEntityType", "BUSINESS_TRANSACTION_PERFORMANCE");
		affects.add("affectedBusinessTransactions", bts);
		createHealthRule(healthRuleName, appName, affects, lessThanMillis);
	}

	/**
	 * Fills in the id of each named component from the app's tiers and backends.
	 */
	public static void getFlowmapComponents(Flowmap flowmap) throws Throwable {
		String appPath = "/controller/rest/applications/" + AppdController.encode(flowmap.appName);
		JsonArray tiers = controller.call("GET", appPath + "/tiers?output=JSON", null).getAsJsonArray();
		fillComponentIds(flowmap.tier_comps, tiers);
		JsonArray backends = controller.call("GET", appPath + "/backends?output=JSON", null).getAsJsonArray();
		fillComponentIds(flowmap.database_comps, backends);
		fillComponentIds(flowmap.rs_http_comps, backends);
		fillComponentIds(flowmap.rs_mongodb_comps, backends);
		fillComponentIds(flowmap.rs_aws_s3_comps, backends);
		fillComponentIds(flowmap.backend_group_comps, backends);
	}

	/**
	 * Ungroups the backend groups of the flowmap.
	 */
	public static void ungroupFlowmapComponents(Flowmap flowmap) throws Throwable {
		JsonArray ids = new JsonArray();
		for (FlowmapComponent comp : flowmap.backend_group_comps) {
			ids.add(comp.componentId);
		}
		if (ids.size() > 0) {
			controller.call("POST", "/controller/restui/backendUiService/ungroupBackends", ids);
		}
	}

	public static void renameFlowmapComponent(FlowmapComponent comp) throws Throwable {
		JsonObject body = new JsonObject();
		body.addProperty("id", comp.componentId);
		body.addProperty("name", comp.componentNewName);
		controller.call("POST", "/controller/restui/backendUiService/renameBackend", body);
		ADWorkshopUtils.logr.info(" - Renamed " + comp.componentOrgName + " to " + comp.componentNewName);
	}

	/**
	 * Deletes on the controller everything the teardown file lists.
	 */
	public static void teardown(TeardownConfig conf) throws Throwable {
		if (!conf.getDashboardIds().isEmpty()) {
			controller.call("POST", "/controller/restui/dashboards/deleteDashboards", conf.getDashboardIds());
		}
		for (Long collectorId : conf.getDbCollectorIds()) {
			controller.call("DELETE", "/controller/rest/databases/collectors/" + collectorId, null);
		}
		if (conf.getRbacUserId() != null) {
			controller.call("DELETE", "/controller/api/rbac/v1/users/" + conf.getRbacUserId(), null);
		}
		if (conf.getRbacRoleId() != null) {
			controller.call("DELETE", "/controller/api/rbac/v1/roles/" + conf.getRbacRoleId(), null);
		}
		for (Integer appId : conf.getApmAppIds()) {
			controller.call("POST", "/controller/restui/allApplications/deleteApplication", appId);
		}
		for (Integer appId : conf.getBrumAppIds()) {
			controller.call("POST", "/controller/restui/allApplications/deleteApplication", appId);
		}
		if (conf.getAblLicenseRuleId() != null) {
			controller.call("DELETE", "/controller/mds/v1/license/rules/" + AppdController.encode(conf.getAblLicenseRuleId()), null);
		}
		if (conf.getIblLicenseRuleId() != null) {
			controller.call("DELETE", "/controller/licensing/v1/account/" + AppdController.encode(conf.getIblLicenseRuleAccountId())
					+ "/allocation/" + AppdController.encode(conf.getIblLicenseRuleId()), null);
		}
		ADWorkshopUtils.logr.info(" - Deleted what the teardown file lists");
	}

	private static JsonObject createApplication(String applicationType, String appName, String description) throws Throwable {
		JsonObject body = new JsonObject();
		body.addProperty("name", appName);
		body.addProperty("description", description);
		return controller.call("POST", "/controller/restui/allApplications/createApplication?applicationType=" + applicationType, body).getAsJsonObject();
	}

	private static void createHealthRule(String healthRuleName, String appName, JsonObject affects, int overMillis) throws Throwable {
		int appId = -1;
		for (JsonElement app : controller.call("GET", "/controller/rest/applications?output=JSON", null).getAsJsonArray()) {
			if (app.getAsJsonObject().get("name").getAsString().equals(appName)) {
				appId = app.getAsJsonObject().get("id").getAsInt();
			}
		}
		JsonObject metricEval = new JsonObject();
		metricEval.addProperty("metricEvalDetailType", "SPECIFIC_TYPE");
		metricEval.addProperty("compareCondition", "GREATER_THAN_SPECIFIC_VALUE");
		metricEval.addProperty("compareValue", overMillis);
		JsonObject evalDetail = new JsonObject();
		evalDetail.addProperty("evalDetailType", "SINGLE_METRIC");
		evalDetail.addProperty("metricAggregateFunction", "VALUE");
		evalDetail.addProperty("metricPath", "Average Response Time (ms)");
		evalDetail.add("metricEvalDetail", metricEval);
		JsonObject condition = new JsonObject();
		condition.addProperty("name", "Average Response Time");
		condition.addProperty("shortName", "A");
		condition.add("evalDetail", evalDetail);
		JsonArray conditions = new JsonArray();
		conditions.add(condition);
		JsonObject critical = new JsonObject();
		critical.addProperty("conditionAggregationType", "ALL");
		critical.add("conditions", conditions);
		JsonObject criterias = new JsonObject();
		criterias.add("criticalCriteria", critical);
		JsonObject body = new JsonObject();
		body.addProperty("name", healthRuleName);
		body.addProperty("enabled", true);
		body.addProperty("useDataFromLastNMinutes", 30);
		body.addProperty("waitTimeAfterViolation", 30);
		body.add("affects", affects);
		body.add("evalCriterias", criterias);
		controller.call("POST", "/controller/alerting/rest/v1/applications/" + appId + "/health-rules", body);
		ADWorkshopUtils.logr.info(" - Created health rule " + healthRuleName + " on " + appName);
	}

	private static void fillComponentIds(List<FlowmapComponent> comps, JsonArray entities) {
		for (FlowmapComponent comp : comps) {
			for (JsonElement entity : entities) {
				if (entity.getAsJsonObject().get("name").getAsString().equals(comp.componentOrgName)) {
					comp.componentId = entity.getAsJsonObject().get("id").getAsLong();
				}
			}
		}
	}

	private static JsonObject entitlement(String moduleType, int count) {
		JsonObject obj = new JsonObject();
		obj.addProperty("license_module_type", moduleType);
		obj.addProperty("number_of_licenses", count);
		return obj;
	}

	private static JsonObject limit(String licensePackage, int units) {
		JsonObject obj = new JsonObject();
		obj.addProperty("package", licensePackage);
		obj.addProperty("units", units);
		return obj;
	}

	private static JsonObject threshold(String type, String value) {
		JsonObject obj = new JsonObject();
		obj.addProperty("type", type);
		obj.addProperty("value", value);
		return obj;
	}

	private static JsonObject appPermission(int appId, String access) {
		JsonObject obj = new JsonObject();
		obj.addProperty("applicationId", appId);
		obj.addProperty("access", access);
		return obj;
	}

	private static JsonObject dashboardPermission(Dashboard dash) {
		JsonObject obj = new JsonObject();
		obj.addProperty("dashboardId", dash.dashboardId);
		obj.addProperty("canView", dash.allowViewing);
		obj.addProperty("canEdit", dash.allowEditing);
		obj.addProperty("canDelete", dash.allowDeletion);
		obj.addProperty("canShare", dash.allowSharing);
		return obj;
	}

}
