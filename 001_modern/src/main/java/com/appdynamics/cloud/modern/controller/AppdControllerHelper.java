/*
 * Wraps a single controller session held in a static field behind static methods used by the setup
 * processors and by teardown. initSetup must be called first: the field is null before it and
 * again after closeClient, and every operation except the JSON builders goes through it. Most
 * operations use call, which throws on any non-2xx answer. The two license rule methods instead
 * return the status code for the caller to check. Create methods record ids on the passed objects
 * or in ControllerTaskResults, so later steps such as role creation can read them.
 */
package com.appdynamics.cloud.modern.controller;

import com.appdynamics.cloud.modern.ADWorkshopUtils;
import com.appdynamics.cloud.modern.config.IControllerConfiguration;
import com.appdynamics.cloud.modern.config.SetupConfig;
import com.appdynamics.cloud.modern.config.TeardownConfig;
import com.google.gson.Gson;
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

	/**
	 * Used only by json() to turn each value into a JSON tree.
	 */
	private static final Gson GSON = new Gson();
	private static AppdController controller;

	/**
	 * Login happens at once, so a refused login throws here before any task reaches the
	 * controller.
	 */
	public static void initSetup(SetupConfig setupConfig, IControllerConfiguration controllerConf) throws Throwable {
		controller = new AppdController(controllerConf);
		controller.login();
	}

	/**
	 * Only the reference is dropped; no logout request is sent.
	 */
	public static void closeClient() {
		controller = null;
	}

	/** Returns the controller's status code; it answers 200 when it takes the rule. */
	public static int createLicenseRule(AblLicenseRule rule, ControllerTaskResults connResults) throws Throwable {
		// The rule lists four license module entitlements, each taking its count from the rule,
		// and no constraints.
		JsonObject body = json("id", rule.requestId, "name", rule.ruleName, "enabled", true, "access_key", rule.licenseKey,
				"entitlements", List.of(
						json("license_module_type", "APM", "number_of_licenses", rule.numberOfApm),
						json("license_module_type", "MACHINE_AGENT", "number_of_licenses", rule.numberOfMA),
						json("license_module_type", "SIM_MACHINE_AGENT", "number_of_licenses", rule.numberOfSim),
						json("license_module_type", "NETVIZ", "number_of_licenses", rule.numberOfNet)),
				"constraints", List.of());
		// callForResponse does not throw on an error status, so the caller must check the returned
		// code.
		return controller.callForResponse("POST", "/controller/mds/v1/license/rules", body).statusCode();
	}

	/**
	 * Returns the controller's status code; on 201 the rule takes the id and license key the
	 * controller made for it.
	 */
	public static int createLicenseRule(IblLicenseRule rule, ControllerTaskResults connResults) throws Throwable {
		JsonObject body = json("name", rule.ruleName, "limits", List.of(
				json("package", "ENTERPRISE", "units", rule.numberOfEntr),
				json("package", "PREMIUM", "units", rule.numberOfPrem)));
		String path = "/controller/licensing/v1/account/" + AppdController.encode(rule.accountId) + "/allocation";
		HttpResponse<String> resp = controller.callForResponse("POST", path, body);
		// Only a 201 answer is parsed; on any other status the rule's id and key stay as they were
		// and just the code is returned.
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
		// The controller's answer must contain an integer "id".
		app.appId = createApplication("APM", appName, appType).get("id").getAsInt();
		// Recording the app here is what lets createRbacRole grant FULL access to it, so apps must
		// be created before the role.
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
		// The answer must carry both "id" and "eumKey"; the key is stored on the passed BrumApp
		// itself.
		brumApp.eumKey = created.get("eumKey").getAsString();
		if (brumApp.updateConfig) {
			JsonObject config = json("thresholds", json(
					"slowThreshold", json("type", brumApp.slowThresholdType, "value", brumApp.slowThresholdValue),
					"verySlowThreshold", json("type", brumApp.verySlowThresholdType, "value", brumApp.verySlowThresholdValue)));
			controller.call("POST", "/controller/restui/browserRUMConfig/saveBasicConfig/" + brumApp.appId, config);
		}
		connResults.brumApps.add(brumApp);
		ADWorkshopUtils.logr.info(" - Created BRUM application " + brumApp.appName + " (id " + brumApp.appId + ")");
	}

	public static void createRbacUser(RbacUser user, ControllerTaskResults connResults) throws Throwable {
		JsonObject body = json("name", user.userName, "displayName", user.userName, "security_provider_type", "INTERNAL", "password", user.userPwd);
		// The user id is stored on the user object; addUserToRole and addDefaultRolesToUser need
		// it, so the user must be created first.
		user.userId = controller.call("POST", "/controller/api/rbac/v1/users", body).getAsJsonObject().get("id").getAsLong();
		ADWorkshopUtils.logr.info(" - Created RBAC user " + user.userName + " (id " + user.userId + ")");
	}

	/**
	 * The role has full permissions on the APM and BRUM apps created so far, view permission on
	 * the given app ids, and the dashboard permissions collected by the dashboard tasks.
	 */
	public static void createRbacRole(String roleName, ControllerTaskResults connResults, int[] viewOnlyAppIds) throws Throwable {
		// Permissions cover only the apps recorded when this runs. For example, 2 APM apps, 1 BRUM
		// app and viewOnlyAppIds {5} give four entries: three FULL and one VIEW. A null
		// viewOnlyAppIds adds none.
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
		// Dashboard permissions come from both the existing and the copied dashboards, each with
		// its own four flags.
		JsonArray dashboards = new JsonArray();
		for (Dashboard dash : connResults.existingDashboards) {
			dashboards.add(dashboardPermission(dash));
		}
		for (Dashboard dash : connResults.copiedDashboards) {
			dashboards.add(dashboardPermission(dash));
		}
		JsonObject body = json("name", roleName, "description", "Workshop lab role", "applicationPermissions", apps, "dashboardPermissions", dashboards);
		RbacRole role = new RbacRole();
		role.roleName = roleName;
		role.roleId = controller.call("POST", "/controller/api/rbac/v1/roles", body).getAsJsonObject().get("id").getAsLong();
		// Replaces any role recorded earlier in connResults.
		connResults.rbacRole = role;
		ADWorkshopUtils.logr.info(" - Created RBAC role " + roleName + " (id " + role.roleId + ")");
	}

	public static void addDefaultRolesToUser(RbacUser user, int[] roleIds) throws Throwable {
		// An empty array sends no requests.
		for (int roleId : roleIds) {
			addUserToRole(user.userId, roleId);
		}
	}

	public static void addUserToRole(RbacUser user, RbacRole role) throws Throwable {
		addUserToRole(user.userId, role.roleId);
	}

	private static void addUserToRole(long userId, long roleId) throws Throwable {
		// PUT with no body; an int role id from addDefaultRolesToUser is widened to long.
		controller.call("PUT", "/controller/api/rbac/v1/roles/" + roleId + "/users/" + userId, null);
	}

	/**
	 * Creates the collector of that name from connResults.dbCollectors and stores its id.
	 */
	public static void createDBCollector(String collectorName, ControllerTaskResults connResults) throws Throwable {
		// Every collector entry with that name is created; if no entry matches, nothing is sent
		// and no error is raised.
		for (DBCollector coll : connResults.dbCollectors) {
			if (collectorName.equals(coll.collectorName)) {
				JsonObject body = json("name", coll.collectorName, "type", coll.collectorType, "hostname", coll.dbHost, "port", coll.dbPort,
						"username", coll.dbUsername, "password", coll.dbPassword, "agentName", coll.dbAgentName, "enabled", true);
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
		// The copy is the exported JSON without its "id" and under the new name; the id returned
		// is the one from the import answer.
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
		// The rule covers every node of the app rather than named tiers or nodes.
		JsonObject affects = json("affectedEntityType", "TIER_NODE_TRANSACTION_PERFORMANCE", "affectedEntities", json(
				"tierOrNode", "NODE_AFFECTED_ENTITIES", "typeofNode", "ALL_NODES", "affectedNodes", json("affectedNodeScope", "ALL_NODES")));
		createHealthRule(healthRuleName, appName, affects, lessThanMillis);
	}

	/**
	 * A static health rule on the business transactions in connResults.businessTxns: average
	 * response time over lessThanMillis.
	 */
	public static void createBizTxnAvgRespTimeStaticHealthRule(IControllerConfiguration controllerConf, ControllerTaskResults connResults, String healthRuleName, String appName, int lessThanMillis) throws Throwable {
		// Only transactions already in connResults.businessTxns are named; an empty list posts a
		// rule naming none.
		JsonArray btNames = new JsonArray();
		for (BusinessTransaction bt : connResults.businessTxns) {
			btNames.add(bt.name);
		}
		JsonObject affects = json("affectedEntityType", "BUSINESS_TRANSACTION_PERFORMANCE", "affectedBusinessTransactions", json(
				"businessTransactionScope", "SPECIFIC_BUSINESS_TRANSACTIONS", "businessTransactions", btNames));
		createHealthRule(healthRuleName, appName, affects, lessThanMillis);
	}

	/**
	 * Fills in the id of each named component from the app's tiers and backends.
	 */
	public static void getFlowmapComponents(Flowmap flowmap) throws Throwable {
		// encode writes spaces as %20, so "My App" becomes "My%20App" in the path.
		String appPath = "/controller/rest/applications/" + AppdController.encode(flowmap.appName);
		JsonArray tiers = controller.call("GET", appPath + "/tiers?output=JSON", null).getAsJsonArray();
		// Tier components are matched against tiers; all other component kinds are matched against
		// the app's backends.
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
		// Relies on the component ids filled in by getFlowmapComponents; with no backend groups,
		// no request is sent.
		JsonArray ids = new JsonArray();
		for (FlowmapComponent comp : flowmap.backend_group_comps) {
			ids.add(comp.componentId);
		}
		if (ids.size() > 0) {
			controller.call("POST", "/controller/restui/backendUiService/ungroupBackends", ids);
		}
	}

	public static void renameFlowmapComponent(FlowmapComponent comp) throws Throwable {
		controller.call("POST", "/controller/restui/backendUiService/renameBackend", json("id", comp.componentId, "name", comp.componentNewName));
		ADWorkshopUtils.logr.info(" - Renamed " + comp.componentOrgName + " to " + comp.componentNewName);
	}

	/**
	 * Deletes on the controller everything the teardown file lists.
	 */
	public static void teardown(TeardownConfig conf) throws Throwable {
		// Deletion runs in a fixed order: dashboards, collectors, user, role, apps, then license
		// rules. Because call throws on a non-2xx answer, one failed delete stops everything after
		// it.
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
		JsonObject body = json("name", appName, "description", description);
		// Returns the created application as a JSON object; callers read its "id", and BRUM
		// callers also its "eumKey".
		return controller.call("POST", "/controller/restui/allApplications/createApplication?applicationType=" + applicationType, body).getAsJsonObject();
	}

	private static void createHealthRule(String healthRuleName, String appName, JsonObject affects, int overMillis) throws Throwable {
		int appId = -1;
		// The app id is found by exact name among all applications; if several match, the last one
		// wins.
		for (JsonElement app : controller.call("GET", "/controller/rest/applications?output=JSON", null).getAsJsonArray()) {
			if (app.getAsJsonObject().get("name").getAsString().equals(appName)) {
				appId = app.getAsJsonObject().get("id").getAsInt();
			}
		}
		// The value passed in is used as a greater-than threshold. With 500, the rule is critical
		// when average response time exceeds 500 ms over the last 30 minutes, and it waits 30
		// minutes after a violation.
		JsonObject evalDetail = json("evalDetailType", "SINGLE_METRIC", "metricAggregateFunction", "VALUE", "metricPath", "Average Response Time (ms)",
				"metricEvalDetail", json("metricEvalDetailType", "SPECIFIC_TYPE", "compareCondition", "GREATER_THAN_SPECIFIC_VALUE", "compareValue", overMillis));
		JsonObject condition = json("name", "Average Response Time", "shortName", "A", "evalDetail", evalDetail);
		JsonObject body = json("name", healthRuleName, "enabled", true, "useDataFromLastNMinutes", 30, "waitTimeAfterViolation", 30, "affects", affects,
				"evalCriterias", json("criticalCriteria", json("conditionAggregationType", "ALL", "conditions", List.of(condition))));
		controller.call("POST", "/controller/alerting/rest/v1/applications/" + appId + "/health-rules", body);
		ADWorkshopUtils.logr.info(" - Created health rule " + healthRuleName + " on " + appName);
	}

	private static void fillComponentIds(List<FlowmapComponent> comps, JsonArray entities) {
		// Each component is compared with every entity by name; the last match sets the id, and a
		// component with no match keeps its current id.
		for (FlowmapComponent comp : comps) {
			for (JsonElement entity : entities) {
				if (entity.getAsJsonObject().get("name").getAsString().equals(comp.componentOrgName)) {
					comp.componentId = entity.getAsJsonObject().get("id").getAsLong();
				}
			}
		}
	}

	/**
	 * A JSON object of the given keys and values, in their order.
	 */
	private static JsonObject json(Object... keysAndValues) {
		// Keys sit at even positions and values at odd ones, so json("a", 1, "b", true) gives
		// {"a":1,"b":true}. An odd count throws ArrayIndexOutOfBoundsException, and a non-String
		// key throws ClassCastException.
		JsonObject obj = new JsonObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			obj.add((String)keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
		}
		return obj;
	}

	private static JsonObject appPermission(int appId, String access) {
		return json("applicationId", appId, "access", access);
	}

	private static JsonObject dashboardPermission(Dashboard dash) {
		// The dashboard's four allow flags map onto the role's view, edit, delete and share
		// rights.
		return json("dashboardId", dash.dashboardId, "canView", dash.allowViewing, "canEdit", dash.allowEditing,
				"canDelete", dash.allowDeletion, "canShare", dash.allowSharing);
	}

}
