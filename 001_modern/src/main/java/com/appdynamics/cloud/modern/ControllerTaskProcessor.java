/*
 * Runs the controller setup tasks from a SetupConfig in three phases: init, main and final. Each
 * phase starts the AppdControllerHelper setup, walks its task list and closes the helper client. A
 * task that shouldExecute accepts for the last completed setup step is sent by its type string to
 * one private handler. The handler reads the task's input tags into a model object, calls the
 * helper, records what it made on the shared ControllerTaskResults, and may hand resolved values
 * to processTemplateTargets. Handlers catch every throwable and return false instead of throwing.
 * The phase loop then saves a true result through SetupStepsStateHelper, or logs the task name and
 * exits the JVM with status 1.
 */
package com.appdynamics.cloud.modern;

import com.appdynamics.cloud.modern.cloud.CloudTaskResults;
import com.appdynamics.cloud.modern.config.IControllerConfiguration;
import com.appdynamics.cloud.modern.config.SetupConfig;
import com.appdynamics.cloud.modern.config.Tag;
import com.appdynamics.cloud.modern.config.Task;
import com.appdynamics.cloud.modern.config.Template;
import com.appdynamics.cloud.modern.controller.AblLicenseRule;
import com.appdynamics.cloud.modern.controller.ApmApp;
import com.appdynamics.cloud.modern.controller.AppdController;
import com.appdynamics.cloud.modern.controller.AppdControllerHelper;
import com.appdynamics.cloud.modern.controller.BrumApp;
import com.appdynamics.cloud.modern.controller.ControllerTaskResults;
import com.appdynamics.cloud.modern.controller.DBCollector;
import com.appdynamics.cloud.modern.controller.Dashboard;
import com.appdynamics.cloud.modern.controller.Flowmap;
import com.appdynamics.cloud.modern.controller.FlowmapComponent;
import com.appdynamics.cloud.modern.controller.IblLicenseRule;
import com.appdynamics.cloud.modern.controller.RbacRole;
import com.appdynamics.cloud.modern.shell.ShellTaskResults;
import com.appdynamics.cloud.modern.utils.SetupStepsStateHelper;
import com.appdynamics.cloud.modern.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Exposes protected static entry points for each phase and the shared dispatcher. The per-type
 * handlers are private. Many handlers read connResults.rbacUser.userName, so that object must be
 * non-null when they run; otherwise they fail through their catch.
 */
public class ControllerTaskProcessor implements ApplicationConstants {
    //----------------------------------------------------------------
    // Serial Version UID
    //----------------------------------------------------------------
    private static final long serialVersionUID = -9067475680721390300L;

    //----------------------------------------------------------------
    // ControllerTaskProcessor Methods
    //----------------------------------------------------------------
    protected static void processControllerFinalTasks(SetupConfig setupConfig, IControllerConfiguration controllerConf,
                                             ControllerTaskResults connResults, CloudTaskResults cloudResults,
                                             ShellTaskResults shellResults, boolean createTeardownFile) throws Throwable {
        // Final tasks are optional: a null or empty list skips the whole phase, including the
        // helper setup and the closeClient call.
        List<Task> tasks = setupConfig.getControllerFinalTasks();
        if (tasks != null && tasks.size() > 0) {
            // The helper is set up once per phase, before any handler in the loop uses it.
            AppdControllerHelper.initSetup(setupConfig, controllerConf);
            for (Task task : tasks) {
                boolean success = false;
                // Tasks that shouldExecute rejects for the last completed step are skipped and not
                // saved again.
                if (task.shouldExecute(ADWorkshopUtils.LAST_SETUP_STEP_COMPLETED)) {
                    success = processControllerTask(setupConfig,task,controllerConf,connResults,cloudResults,shellResults);
                    if (success) {
                        // Saving after each success, rather than at the end, means a later failure
                        // still leaves the earlier completions recorded.
                        SetupStepsStateHelper.saveSuccessfulTaskCompletion(task, setupConfig, connResults, cloudResults, shellResults, createTeardownFile);
                    } else {
                        ADWorkshopUtils.logr.error(ADWorkshopUtils.BEGIN_TASK_ERROR_MSG+task.getTaskName()+ADWorkshopUtils.END_TASK_ERROR_MSG);
                        // The exit happens inside the loop, before closeClient, so a failed task
                        // ends the process with status 1 and the client is not closed.
                        System.exit(1);
                    }
                }
            }
            // Reached only when every task in the list either was skipped or succeeded.
            AppdControllerHelper.closeClient();
        }
    }

    /**
     * Same flow as the final phase, but over the init task list. Again, null or empty skips both
     * the helper setup and the close.
     */
    protected static void processControllerInitTasks(SetupConfig setupConfig, IControllerConfiguration controllerConf,
                                             ControllerTaskResults connResults, CloudTaskResults cloudResults,
                                             ShellTaskResults shellResults, boolean createTeardownFile) throws Throwable {
        List<Task> tasks = setupConfig.getControllerInitTasks();
        if (tasks != null && tasks.size() > 0) {
            AppdControllerHelper.initSetup(setupConfig, controllerConf);
            for (Task task : tasks) {
                boolean success = false;
                if (task.shouldExecute(ADWorkshopUtils.LAST_SETUP_STEP_COMPLETED)) {
                    success = processControllerTask(setupConfig,task,controllerConf,connResults,cloudResults,shellResults);
                    if (success) {
                        SetupStepsStateHelper.saveSuccessfulTaskCompletion(task, setupConfig, connResults, cloudResults, shellResults, createTeardownFile);
                    } else {
                        ADWorkshopUtils.logr.error(ADWorkshopUtils.BEGIN_TASK_ERROR_MSG+task.getTaskName()+ADWorkshopUtils.END_TASK_ERROR_MSG);
                        System.exit(1);
                    }
                }
            }
            AppdControllerHelper.closeClient();
        }
    }

    /**
     * Maps the task type string to one handler. A type not listed here falls to the default and
     * reports success, so the caller saves it as completed without any controller call.
     */
    protected static boolean processControllerTask(SetupConfig setupConfig, Task task, IControllerConfiguration controllerConf,
                                                ControllerTaskResults connResults, CloudTaskResults cloudResults,
                                                ShellTaskResults shellResults) throws Throwable {
        boolean success = false;
        switch (task.getTaskType()) {
            // The IBL and ABL license handlers differ in the status code each accepts; see
            // createIblLicenseRule and createAblLicenseRule.
            case "CONTROLLER_TASK_CREATE_IBL_LICENSE_RULE": success = createIblLicenseRule(setupConfig,task,controllerConf,connResults,cloudResults,shellResults);
                break;
            case "CONTROLLER_TASK_CREATE_ABL_LICENSE_RULE": success = createAblLicenseRule(setupConfig,task,controllerConf,connResults,cloudResults,shellResults);
                break;
            case "CONTROLLER_TASK_CREATE_BT_ART_HEALTH_RULE": success = createBtArtHealthRule(setupConfig, task, controllerConf, connResults, cloudResults, shellResults);
                break;
            case "CONTROLLER_TASK_UNGROUP_RENAME_FLOWMAP_COMPONENTS": success = ungroupAndRenameFlowmapComponents(setupConfig, task, controllerConf, connResults, cloudResults, shellResults);
                break;
            case "CONTROLLER_TASK_CREATE_NODES_ART_HEALTH_RULE": success = createNodesArtHealthRule(setupConfig, task, controllerConf, connResults, cloudResults, shellResults);
                break;
            case "CONTROLLER_TASK_CREATE_APM_APP": success = createApmApplication(setupConfig, task, controllerConf, connResults, cloudResults, shellResults);
                break;
            case "CONTROLLER_TASK_CREATE_BRUM_APP": success = createBrumApplication(setupConfig, task, controllerConf, connResults, cloudResults, shellResults);
                break;
            case "CONTROLLER_TASK_CREATE_RBAC_USER": success = createRbacUserAndRole(setupConfig, task, controllerConf, connResults, cloudResults, shellResults);
                break;
            case "CONTROLLER_TASK_CREATE_DB_COLLECTOR": success = createDbCollector(setupConfig, task, controllerConf, connResults, cloudResults, shellResults);
                break;
            case "CONTROLLER_TASK_SET_DASHBOARD_PERMISSIONS": success = setCustomDashboardPermissions(setupConfig, task, controllerConf, connResults, cloudResults, shellResults);
                break;
            case "CONTROLLER_TASK_COPY_DASHBOARD": success = createCustomDashboardCopy(setupConfig, task, controllerConf, connResults, cloudResults, shellResults);
                break;
            // Unrecognised types are treated as success rather than as an error.
            default: success = true;
        }
        return success;
    }

    protected static void processControllerTasks(SetupConfig setupConfig, IControllerConfiguration controllerConf,
                                             ControllerTaskResults connResults, CloudTaskResults cloudResults,
                                             ShellTaskResults shellResults, boolean createTeardownFile) throws Throwable {
        // Unlike the init and final phases, this one sets up the helper before reading the list
        // and has no empty-list guard. An empty list still sets up and closes the client.
        AppdControllerHelper.initSetup(setupConfig, controllerConf);
        List<Task> tasks = setupConfig.getControllerTasks();
        for (Task task : tasks) {
            boolean success = false;
            if (task.shouldExecute(ADWorkshopUtils.LAST_SETUP_STEP_COMPLETED)) {
                success = processControllerTask(setupConfig,task,controllerConf,connResults,cloudResults,shellResults);
                if (success) {
                    SetupStepsStateHelper.saveSuccessfulTaskCompletion(task, setupConfig, connResults, cloudResults, shellResults, createTeardownFile);
                } else {
                    ADWorkshopUtils.logr.error(ADWorkshopUtils.BEGIN_TASK_ERROR_MSG+task.getTaskName()+ADWorkshopUtils.END_TASK_ERROR_MSG);
                    System.exit(1);
                }
            }
        }
        AppdControllerHelper.closeClient();
    }

    /**
     * Builds a Dashboard from the input tags, asks the helper to copy it, and records the result
     * in connResults.copiedDashboards. Tag keys not listed in the switch are ignored. Any
     * exception, such as a non-numeric id, is printed and turned into false.
     */
    private static boolean createCustomDashboardCopy(SetupConfig setupConfig, Task task, IControllerConfiguration controllerConf, ControllerTaskResults connResults, CloudTaskResults cloudResults, ShellTaskResults shellResults) throws Throwable {
        boolean success = false;
        try {
            Dashboard dashb = new Dashboard();
            List<Tag> dashbTags = task.getInputTags();
            for (Tag tag : dashbTags) {
                switch (tag.getTagKey()) {
                    case "@[ADWRKSHP_DASHBOARD_NAME]":
                        // Only the name is resolved through getInputTagValue with the RBAC user
                        // name. The other keys copy their raw value into the tag result unchanged.
                        dashb.dashboardName = ADWorkshopUtils.getInputTagValue(tag, connResults.rbacUser.userName);
                        break;
                    case "@[ADWRKSHP_DASHBOARD_ID]":
                        tag.setTagValueResult(tag.getTagValue());
                        // Long.parseLong of the raw value: "42" gives 42, while an empty, null or
                        // non-numeric value throws and fails the task.
                        dashb.dashboardId = Long.parseLong(tag.getTagValueResult());
                        break;
                    case "@[ADWRKSHP_DASHBOARD_ACTION_VIEW]":
                        tag.setTagValueResult(tag.getTagValue());
                        // Boolean.parseBoolean is true only for "true" in any letter case, so
                        // "yes" or a null value gives false.
                        dashb.allowViewing = Boolean.parseBoolean(tag.getTagValueResult());
                        break;
                    case "@[ADWRKSHP_DASHBOARD_ACTION_EDIT]":
                        tag.setTagValueResult(tag.getTagValue());
                        dashb.allowEditing = Boolean.parseBoolean(tag.getTagValueResult());
                        break;
                    case "@[ADWRKSHP_DASHBOARD_ACTION_DELETE]":
                        tag.setTagValueResult(tag.getTagValue());
                        dashb.allowDeletion = Boolean.parseBoolean(tag.getTagValueResult());
                        break;
                    case "@[ADWRKSHP_DASHBOARD_ACTION_SHARE]":
                        tag.setTagValueResult(tag.getTagValue());
                        dashb.allowSharing = Boolean.parseBoolean(tag.getTagValueResult());
                        break;
                }
            }
            // The source id read from the tags is overwritten by the id copyDashboard returns, so
            // the recorded Dashboard carries the copy's id.
            dashb.dashboardId = AppdControllerHelper.copyDashboard(dashb);
            connResults.copiedDashboards.add(dashb);
            success = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Collects a dashboard id and the four permission flags into a Dashboard and only appends it
     * to connResults.existingDashboards. No helper call is made here. There is no name tag, and a
     * flag whose tag is absent keeps the value a new Dashboard has.
     */
    private static boolean setCustomDashboardPermissions(SetupConfig setupConfig, Task task, IControllerConfiguration controllerConf, ControllerTaskResults connResults, CloudTaskResults cloudResults, ShellTaskResults shellResults) throws Throwable {
        boolean success = false;
        try {
            Dashboard dash = new Dashboard();
            List<Tag> dashTags = task.getInputTags();
            for (Tag tag : dashTags) {
                switch (tag.getTagKey()) {
                    case "@[ADWRKSHP_DASHBOARD_ID]":
                        tag.setTagValueResult(tag.getTagValue());
                        // A non-numeric id throws, and the dashboard is then not added to
                        // existingDashboards.
                        dash.dashboardId = Long.parseLong(tag.getTagValueResult());
                        break;
                    case "@[ADWRKSHP_DASHBOARD_ACTION_VIEW]":
                        tag.setTagValueResult(tag.getTagValue());
                        dash.allowViewing = Boolean.parseBoolean(tag.getTagValueResult());
                        break;
                    case "@[ADWRKSHP_DASHBOARD_ACTION_EDIT]":
                        tag.setTagValueResult(tag.getTagValue());
                        dash.allowEditing = Boolean.parseBoolean(tag.getTagValueResult());
                        break;
                    case "@[ADWRKSHP_DASHBOARD_ACTION_DELETE]":
                        tag.setTagValueResult(tag.getTagValue());
                        dash.allowDeletion = Boolean.parseBoolean(tag.getTagValueResult());
                        break;
                    case "@[ADWRKSHP_DASHBOARD_ACTION_SHARE]":
                        tag.setTagValueResult(tag.getTagValue());
                        dash.allowSharing = Boolean.parseBoolean(tag.getTagValueResult());
                        break;
                }
            }
            // Appended even when some permission tags were missing, since no field is checked.
            connResults.existingDashboards.add(dash);
            success = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Builds a DBCollector from the input tags, records it, and asks the helper to create it by
     * name. The database endpoint may then be passed on to the task's template targets. Any
     * exception is printed and yields false.
     */
    private static boolean createDbCollector(SetupConfig setupConfig, Task task, IControllerConfiguration controllerConf, ControllerTaskResults connResults, CloudTaskResults cloudResults, ShellTaskResults shellResults) throws Throwable {
        boolean success = false;
        try {
            // Templates are fetched up front because the endpoint may be handed to
            // processTemplateTargets after the collector is created.
            List<Template> templates = setupConfig.getTemplates();
            DBCollector dbColl = new DBCollector();
            List<Tag> tags = task.getInputTags();
            for (Tag tag : tags) {
                switch (tag.getTagKey()) {
                    case "@[ADWRKSHP_APM_APP_NAME]" :
                        // The app and collector names are resolved with the RBAC user name. The
                        // type, endpoint, port, user and password are taken verbatim.
                        dbColl.appName = ADWorkshopUtils.getInputTagValue(tag, connResults.rbacUser.userName);
                        break;
                    case "@[ADWRKSHP_CLOUD_DB_INST_NAME]" :
                        dbColl.collectorName = ADWorkshopUtils.getInputTagValue(tag, connResults.rbacUser.userName);
                        break;
                    case "@[ADWRKSHP_CLOUD_DB_INST_TYPE]" :
                        tag.setTagValueResult(tag.getTagValue());
                        dbColl.collectorType = tag.getTagValueResult();
                        break;
                    case "@[ADWRKSHP_DB_AGENT_NAME]" :
                        // Two conditions must both hold for a replacement. The configured agent
                        // name must still contain a placeholder key, and the shell phase must have
                        // produced an agent name. The tag value is then replaced by that name
                        // before resolution; otherwise the configured value is resolved as it is.
                        if (ADWorkshopUtils.tagValueHasPlaceholderKey(tag.getTagValue())) {
                            if (shellResults.dbAgentName != null) {
                                tag.setTagValue(shellResults.dbAgentName);
                            }
                        }
                        // The return value is discarded. The agent name is read back from the
                        // tag's result value, which the next line expects this call to have
                        // filled.
                        ADWorkshopUtils.getInputTagValue(tag,connResults.rbacUser.userName);
                        dbColl.dbAgentName = tag.getTagValueResult();
                        break;
                    case "@[ADWRKSHP_CLOUD_DB_INST_ENDPOINT]" :
                        // The endpoint is also the value later passed on under the endpoint key.
                        tag.setTagValueResult(tag.getTagValue());
                        dbColl.dbHost = tag.getTagValue();
                        break;
                    case "@[ADWRKSHP_CLOUD_DB_INST_PORT]" :
                        tag.setTagValueResult(tag.getTagValue());
                        dbColl.dbPort = tag.getTagValue();
                        break;
                    case "@[ADWRKSHP_CLOUD_DB_INST_USER]" :
                        tag.setTagValueResult(tag.getTagValue());
                        dbColl.dbUsername = tag.getTagValue();
                        break;
                    case "@[ADWRKSHP_CLOUD_DB_INST_PWD]" :
                        tag.setTagValueResult(tag.getTagValue());
                        dbColl.dbPassword = tag.getTagValue();
                        break;
                }
            }
            // The collector is added to the results before the controller call, and
            // createDBCollector receives only the collector name and the results object.
            connResults.dbCollectors.add(dbColl);
            AppdControllerHelper.createDBCollector(dbColl.collectorName, connResults);
            // Only when the task names at least one template target is the endpoint passed to
            // processTemplateTargets.
            if (task.getTemplateTargets() != null && !task.getTemplateTargets().isEmpty()) {
                ADWorkshopUtils.processTemplateTargets(task.getTemplateTargets(), templates, "@[ADWRKSHP_CLOUD_DB_INST_ENDPOINT]", dbColl.dbHost);
            }
            success = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Optionally creates the lab RBAC user and its role on the controller. It then passes
     * connection details and credentials to processTemplateTargets under fixed placeholder keys,
     * on both the create and the skip path.
     */
    private static boolean createRbacUserAndRole(SetupConfig setupConfig, Task task, IControllerConfiguration controllerConf, ControllerTaskResults connResults, CloudTaskResults cloudResults, ShellTaskResults shellResults) throws Throwable {
        boolean success = false;
        try {
            List<Template> templates = setupConfig.getTemplates();
            // The system property createRbacUserNRole turns the controller calls off only when it
            // is exactly "false". Unset, "FALSE" or any other value leaves creation on.
            String createRbacProp = System.getProperty("createRbacUserNRole");
            boolean createRbac = true;
            if (createRbacProp != null) {
                if (createRbacProp.equals("false")) {
                    createRbac = false;
                }
            }
            if (createRbac) {
                // Both tags are optional. If a key appears more than once, the last matching tag
                // is kept.
                Tag rbacRoleIdsTag = null;
                Tag rbacAppIdsTag = null;
                List<Tag> inTags = task.getInputTags();
                for (Tag tag : inTags) {
                    if (tag.getTagKey().equals("@[ADWRKSHP_DEFAULT_RBAC_ROLE_IDS]")) {
                        rbacRoleIdsTag = tag;
                    }
                    if (tag.getTagKey().equals("@[ADWRKSHP_READONLY_RBAC_APP_IDS]")) {
                        rbacAppIdsTag = tag;
                    }
                }
                int[] rbacAppIds = null;
                // A missing tag, a null value or an empty value leaves rbacAppIds null, which is
                // passed as is to createRbacRole.
                if (rbacAppIdsTag != null && rbacAppIdsTag.getTagValue() != null && !rbacAppIdsTag.getTagValue().equals("")) {
                    String[] strAppIds = StringUtils.split(rbacAppIdsTag.getTagValue(), ",");
                    if (strAppIds != null && strAppIds.length > 0) {
                        rbacAppIds = new int[strAppIds.length];
                        for (int i = 0; i < strAppIds.length; i++) {
                            // For "12, 15" the split gives "12" and " 15", which trim and parse to
                            // {12, 15}. A non-numeric part throws and fails the task.
                            rbacAppIds[i] = Integer.parseInt(strAppIds[i].trim());
                        }
                    }
                }
                int[] rbacRoleIds = null;
                // Role ids are parsed the same way. When none are given, the default-role step
                // below is skipped.
                if (rbacRoleIdsTag != null && rbacRoleIdsTag.getTagValue() != null && !rbacRoleIdsTag.getTagValue().equals("")) {
                    String[] strRoleIds = StringUtils.split(rbacRoleIdsTag.getTagValue(), ",");
                    if (strRoleIds != null && strRoleIds.length > 0) {
                        rbacRoleIds = new int[strRoleIds.length];
                        for (int i = 0; i < strRoleIds.length; i++) {
                            rbacRoleIds[i] = Integer.parseInt(strRoleIds[i].trim());
                        }
                    }
                }
                // The user is created first, then a role named after the user with a "-Role"
                // suffix and the optional read-only app ids. For a user named lab1 the role is
                // lab1-Role.
                AppdControllerHelper.createRbacUser(connResults.rbacUser, connResults);
                AppdControllerHelper.createRbacRole(connResults.rbacUser.userName + "-Role", connResults, rbacAppIds);
                // Pause before assigning roles to the newly created user
                Thread.sleep(2000L);
                // Default roles are added only when at least one role id was parsed.
                if (rbacRoleIds != null && rbacRoleIds.length > 0) {
                    AppdControllerHelper.addDefaultRolesToUser(connResults.rbacUser, rbacRoleIds);
                }
                // A second two-second pause separates that step from adding the user to
                // connResults.rbacRole.
                Thread.sleep(2000L);
                AppdControllerHelper.addUserToRole(connResults.rbacUser, connResults.rbacRole);
            } else {
                // With creation off, the user id is set to 0 and a new RbacRole with id 0 is
                // stored, so connResults.rbacRole is set on this path too.
                connResults.rbacUser.userId = 0;
                connResults.rbacRole = new RbacRole();
                connResults.rbacRole.roleId = 0;
            }
            // Runs whether or not the user was created. Unlike createDbCollector, template targets
            // are not checked for null or emptiness before these calls. Numeric and boolean
            // settings are turned into strings by concatenating with "".
            ADWorkshopUtils.processTemplateTargets(task.getTemplateTargets(), templates, "@[ADWRKSHP_CONTROLLER_SSL_ENABLED]", "" + controllerConf.getControllerSslEnabled());
            ADWorkshopUtils.processTemplateTargets(task.getTemplateTargets(), templates, "@[ADWRKSHP_CONTROLLER_PORT]", "" + controllerConf.getControllerPort());
            ADWorkshopUtils.processTemplateTargets(task.getTemplateTargets(), templates, "@[ADWRKSHP_CONTROLLER_HOST]", controllerConf.getControllerHostName());
            ADWorkshopUtils.processTemplateTargets(task.getTemplateTargets(), templates, "@[ADWRKSHP_CONTROLLER_URL_FULL]", controllerConf.getControllerUrlFull());
            ADWorkshopUtils.processTemplateTargets(task.getTemplateTargets(), templates, "@[ADWRKSHP_CONTROLLER_ACCT_NAME]", controllerConf.getControllerAccount());
            ADWorkshopUtils.processTemplateTargets(task.getTemplateTargets(), templates, "@[ADWRKSHP_CONTROLLER_GLOBAL_ACCT_NAME]", controllerConf.getControllerGlobalAccount());
            // The access key comes from WorkshopUtilsHelper, which receives both the controller
            // configuration and the results.
            ADWorkshopUtils.processTemplateTargets(task.getTemplateTargets(), templates, "@[ADWRKSHP_ACCT_ACCESS_KEY]", WorkshopUtilsHelper.getAccessKey(controllerConf, connResults));
            ADWorkshopUtils.processTemplateTargets(task.getTemplateTargets(), templates, "@[ADWRKSHP_LABUSER_KEY]", connResults.rbacUser.userName);
            ADWorkshopUtils.processTemplateTargets(task.getTemplateTargets(), templates, "@[ADWRKSHP_LABUSER_PWD]", connResults.rbacUser.userPwd);
            // A new random UUID is made on every run of this task, so a rerun passes on a
            // different value.
            String uuid = UUID.randomUUID().toString();
            ADWorkshopUtils.processTemplateTargets(task.getTemplateTargets(), templates, "@[ADWRKSHP_RANDOM_UUID]", uuid);
            success = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Reads EUM app settings from the input tags and creates the app through the helper. It then
     * passes the resolved name and the app's EUM key to the task's template targets.
     */
    private static boolean createBrumApplication(SetupConfig setupConfig, Task task, IControllerConfiguration controllerConf, ControllerTaskResults connResults, CloudTaskResults cloudResults, ShellTaskResults shellResults) throws Throwable {
        boolean success = false;
        try {
            List<Template> templates = setupConfig.getTemplates();
            Tag brumTag = null;
            BrumApp brumApp = new BrumApp();
            List<Tag> inTags = task.getInputTags();
            for (Tag tag : inTags) {
                // Matches any key starting with the EUM app name prefix. The last such tag
                // supplies both the name and the template key used later.
                if (tag.getTagKey().startsWith("@[ADWRKSHP_EUM_APP_NAME")) {
                    brumTag = tag;
                }
                if (tag.getTagKey().equals("@[ADWRKSHP_EUM_APP_CONF_UPDATE]")) {
                    // Only the exact string "true" turns updateConfig on. Any other value,
                    // including "TRUE", leaves it as a new BrumApp has it.
                    if (tag.getTagValue()!=null && tag.getTagValue().equals("true")) {
                        brumApp.updateConfig = true;
                    }
                }
                if (tag.getTagKey().equals("@[ADWRKSHP_EUM_APP_CONF_SLOWT_TYPE]")) {
                    // Threshold types and values are kept as strings and skipped when null, so the
                    // BrumApp keeps its starting value.
                    if (tag.getTagValue()!=null) {
                        brumApp.slowThresholdType = tag.getTagValue();
                    }
                }
                if (tag.getTagKey().equals("@[ADWRKSHP_EUM_APP_CONF_SLOWT_VAL]")) {
                    if (tag.getTagValue()!=null) {
                        brumApp.slowThresholdValue = tag.getTagValue();
                    }
                }
                if (tag.getTagKey().equals("@[ADWRKSHP_EUM_APP_CONF_VSLOWT_TYPE]")) {
                    if (tag.getTagValue()!=null) {
                        brumApp.verySlowThresholdType = tag.getTagValue();
                    }
                }
                if (tag.getTagKey().equals("@[ADWRKSHP_EUM_APP_CONF_VSLOWT_VAL]")) {
                    if (tag.getTagValue()!=null) {
                        brumApp.verySlowThresholdValue = tag.getTagValue();
                    }
                }
            }
            // If no name tag was present, brumTag is null. The task then fails through the catch
            // at the latest when its key is read below.
            String brumAppName = ADWorkshopUtils.getInputTagValue(brumTag,connResults.rbacUser.userName);
            brumApp.appName = brumAppName;
            AppdControllerHelper.createBrumApp(connResults, brumApp);
            // The name is passed under the same key the input tag used, so prefixed variants of
            // the name key are handled alike.
            ADWorkshopUtils.processTemplateTargets(task.getTemplateTargets(), templates, brumTag.getTagKey(), brumAppName);
            // The EUM key is looked up in connResults.brumApps by exact app name. With no match
            // the key placeholders are not processed, and with several matches each one passes its
            // key in turn.
            for (BrumApp rumApp : connResults.brumApps) {
                if (rumApp.appName.equals(brumAppName)) {
                    // The same EUM key is passed under both the PRE and the POST placeholder keys.
                    ADWorkshopUtils.processTemplateTargets(task.getTemplateTargets(), templates, "@[ADWRKSHP_EUM_APP_KEY_PRE]", rumApp.eumKey);
                    ADWorkshopUtils.processTemplateTargets(task.getTemplateTargets(), templates, "@[ADWRKSHP_EUM_APP_KEY_POST]", rumApp.eumKey);
                }
            }
            success = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Resolves an APM app name and type from the tags, creates the app through the helper, and
     * passes the name to the task's template targets under whichever name key supplied it.
     */
    private static boolean createApmApplication(SetupConfig setupConfig, Task task, IControllerConfiguration controllerConf, ControllerTaskResults connResults, CloudTaskResults cloudResults, ShellTaskResults shellResults) throws Throwable {
        boolean success = false;
        // This is outside the try, so a failure here propagates as an exception instead of
        // returning false.
        List<Template> templates = setupConfig.getTemplates();
        try {
            List<Tag> apmInputTags = task.getInputTags();
            String apmAppNameKey = "";
            String apmAppName = "";
            // The type defaults to "other" when no type tag is given. A type tag with a null value
            // would pass null.
            String apmAppType = "other";
            for(Tag tag : apmInputTags) {
                switch (tag.getTagKey()) {
                    // The three name keys are alternatives. Whichever appears last decides both
                    // the name and the key used for template processing.
                    case "@[ADWRKSHP_APM_APP_NAME]":
                        apmAppNameKey = "@[ADWRKSHP_APM_APP_NAME]";
                        apmAppName = ADWorkshopUtils.getInputTagValue(tag, connResults.rbacUser.userName);
                        break;
                    case "@[ADWRKSHP_APM_APP_TYPE]":
                        apmAppType = tag.getTagValue();
                        tag.setTagValueResult(apmAppType);
                        break;
                    case "@[ADWRKSHP_APM_APP_NAME_PRE]":
                        apmAppNameKey = "@[ADWRKSHP_APM_APP_NAME_PRE]";
                        apmAppName = ADWorkshopUtils.getInputTagValue(tag, connResults.rbacUser.userName);
                        break;
                    case "@[ADWRKSHP_APM_APP_NAME_POST]":
                        apmAppNameKey = "@[ADWRKSHP_APM_APP_NAME_POST]";
                        apmAppName = ADWorkshopUtils.getInputTagValue(tag, connResults.rbacUser.userName);
                        break;
                }
            }
            // Without any name tag, createApmApp is called with an empty name and the template key
            // is also empty.
            AppdControllerHelper.createApmApp(connResults, apmAppName, apmAppType);
            ADWorkshopUtils.processTemplateTargets(task.getTemplateTargets(), templates, apmAppNameKey, apmAppName);
            success = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Builds a static node average-response-time health rule for one APM app from a rule name, an
     * app name and a millisecond threshold read from the tags.
     */
    private static boolean createNodesArtHealthRule(SetupConfig setupConfig, Task task, IControllerConfiguration controllerConf, ControllerTaskResults connResults, CloudTaskResults cloudResults, ShellTaskResults shellResults) throws Throwable {
        boolean success = false;
        try {
            List<Tag> apmInputTags = task.getInputTags();
            String healthRuleName = "";
            String apmAppName = "";
            // 1000 ms is used when no threshold tag is present. A tag value of "500" makes it 500,
            // while a non-integer fails the task.
            int lessThanMillis = 1000;
            for(Tag tag : apmInputTags) {
                String tagKey = tag.getTagKey().trim();
                // Keys are trimmed and matched by prefix, so the plain, _PRE and _POST app name
                // keys are all accepted. The last one wins.
                if (tagKey.startsWith("@[ADWRKSHP_APM_APP_NAME")) {
                    apmAppName = ADWorkshopUtils.getInputTagValue(tag, connResults.rbacUser.userName);
                } else if (tagKey.equals("@[ADWRKSHP_HEALTH_RULE_NAME]")) {
                    // The rule name is used raw, without getInputTagValue, and stays "" when no
                    // tag gives it.
                    healthRuleName = tag.getTagValue();
                } else if (tagKey.equals("@[ADWRKSHP_HEALTH_RULE_ART_MILLIS]")) {
                    lessThanMillis = Integer.parseInt(tag.getTagValue());
                }
            }
            AppdControllerHelper.createNodesAvgRespTimeStaticHealthRule(
                    controllerConf,
                    connResults,
                    healthRuleName,
                    apmAppName,
                    lessThanMillis);
            success = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Builds a Flowmap for one APM app from the input tags, sorting the listed components by type.
     * It then has the helper fetch and ungroup them, renames the flagged ones, and records the
     * flowmap.
     */
    private static boolean ungroupAndRenameFlowmapComponents(SetupConfig setupConfig, Task task, IControllerConfiguration controllerConf, ControllerTaskResults connResults, CloudTaskResults cloudResults, ShellTaskResults shellResults) throws Throwable {
        boolean success = false;
        try {
            List<Tag> fmCompsInputTags = task.getInputTags();
            Flowmap flowMap = new Flowmap();
            // appId stays -1 when no app in connResults.apmApps has the resolved name.
            flowMap.appId = -1;
            flowMap.appName = "";
            for(Tag tag : fmCompsInputTags) {
                String tagKey = tag.getTagKey().trim();
                if (tagKey.startsWith("@[ADWRKSHP_APM_APP_NAME")) {
                    flowMap.appName = ADWorkshopUtils.getInputTagValue(tag, connResults.rbacUser.userName);
                    // All apps are scanned without stopping, so with duplicate names the last
                    // match sets the id.
                    for (ApmApp apmApp : connResults.apmApps) {
                        if (flowMap.appName.equals(apmApp.appName)) {
                            flowMap.appId = apmApp.appId;
                        }
                    }
                } else if (tagKey.startsWith("@[ADWRKSHP_FLOWMAP_COMPONENT")) {
                    FlowmapComponent fmComp = new FlowmapComponent();
                    // Each component tag holds comma-separated items in the order type, original
                    // name, new name and rename flag, for example "FM_DB_COMP, orders-db, Orders
                    // DB, true".
                    String fmCompStr = tag.getTagValue().trim();
                    String[] compItemsArray = StringUtils.split(fmCompStr, ",");
                    int compCntr = 0;
                    // With compCntr at 0, this only tests that the split returned items. Fewer
                    // than four items makes an index read throw, which fails the task.
                    if (compCntr < compItemsArray.length) {
                        fmComp.componentType = compItemsArray[0].trim();
                        fmComp.componentOrgName = compItemsArray[1].trim();
                        fmComp.componentNewName = compItemsArray[2].trim();
                        fmComp.renameComponent = Boolean.parseBoolean(compItemsArray[3].trim());
                        // A component of any other type is parsed but added to no list, so it
                        // takes no further part.
                        if (fmComp.componentType.equals("FM_TIER_COMP")) {
                            flowMap.tier_comps.add(fmComp);
                        } else if (fmComp.componentType.equals("FM_DB_COMP")) {
                            flowMap.database_comps.add(fmComp);
                        } else if (fmComp.componentType.equals("FM_RS_HTTP_COMP")) {
                            flowMap.rs_http_comps.add(fmComp);
                        } else if (fmComp.componentType.equals("FM_RS_MONGODB_COMP")) {
                            flowMap.rs_mongodb_comps.add(fmComp);
                        } else if (fmComp.componentType.equals("FM_RS_AWS_S3_COMP")) {
                            flowMap.rs_aws_s3_comps.add(fmComp);
                        } else if (fmComp.componentType.equals("FM_BACKEND_GROUP_COMP")) {
                            flowMap.backend_group_comps.add(fmComp);
                        }
                    }
                }
            }
            // Components are fetched into the flowmap before ungrouping, and renaming runs only
            // after ungrouping.
            AppdControllerHelper.getFlowmapComponents(flowMap);
            AppdControllerHelper.ungroupFlowmapComponents(flowMap);
            // Only database, MongoDB and HTTP components are renamed here, and each only when its
            // flag is true. Tier, S3 and backend-group components are collected but not renamed by
            // this method.
            if (!flowMap.database_comps.isEmpty()) {
                for(FlowmapComponent fmc : flowMap.database_comps) {
                    if (fmc.renameComponent) {
                        AppdControllerHelper.renameFlowmapComponent(fmc);
                    }
                }
            }
            if (!flowMap.rs_mongodb_comps.isEmpty()) {
                for(FlowmapComponent fmc : flowMap.rs_mongodb_comps) {
                    if (fmc.renameComponent) {
                        AppdControllerHelper.renameFlowmapComponent(fmc);
                    }
                }
            }
            if (!flowMap.rs_http_comps.isEmpty()) {
                for(FlowmapComponent fmc : flowMap.rs_http_comps) {
                    if (fmc.renameComponent) {
                        AppdControllerHelper.renameFlowmapComponent(fmc);
                    }
                }
            }
            // The flowmap is recorded only after all renames return. A throw anywhere above leaves
            // it out of connResults.flowMaps.
            connResults.flowMaps.add(flowMap);
            success = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Collects an app name, a rule name, a millisecond threshold and a list of business
     * transaction names from the tags. It narrows the app's transactions to those names, then
     * creates a static average-response-time health rule over them.
     */
    private static boolean createBtArtHealthRule(SetupConfig setupConfig, Task task, IControllerConfiguration controllerConf, ControllerTaskResults connResults, CloudTaskResults cloudResults, ShellTaskResults shellResults) throws Throwable {
        boolean success = false;
        try {
            List<Tag> apmInputTags = task.getInputTags();
            String healthRuleName = "";
            String apmAppName = "";
            int lessThanMillis = 1000;
            // Order follows the input tags. An empty list is still passed to the filter when no
            // name tags are present.
            List<String> btNames = new ArrayList<>();
            for(Tag tag : apmInputTags) {
                String tagKey = tag.getTagKey().trim();
                if (tagKey.startsWith("@[ADWRKSHP_APM_APP_NAME")) {
                    apmAppName = ADWorkshopUtils.getInputTagValue(tag, connResults.rbacUser.userName);
                } else if (tagKey.equals("@[ADWRKSHP_HEALTH_RULE_NAME]")) {
                    healthRuleName = tag.getTagValue();
                } else if (tagKey.equals("@[ADWRKSHP_HEALTH_RULE_ART_MILLIS]")) {
                    lessThanMillis = Integer.parseInt(tag.getTagValue());
                } else if (tagKey.startsWith("@[ADWRKSHP_BT_ORIGNAL_NAME_")) {
                    btNames.add(tag.getTagValue());
                }
            }
            // connResults.businessTxns is replaced by the filtered list before the health-rule
            // call, which receives connResults.
            connResults.businessTxns = AppdController.getFilteredListOfBizTxnsForApp(controllerConf, connResults, apmAppName, btNames);
            AppdControllerHelper.createBizTxnAvgRespTimeStaticHealthRule(
                    controllerConf,
                    connResults,
                    healthRuleName,
                    apmAppName,
                    lessThanMillis);
            success = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Builds an ABL license rule from the tags, gives it random request and key ids, and stores it
     * on connResults only when the helper reports status 200.
     */
    private static boolean createAblLicenseRule(SetupConfig setupConfig, Task task, IControllerConfiguration controllerConf, ControllerTaskResults connResults, CloudTaskResults cloudResults, ShellTaskResults shellResults) throws Throwable {
        boolean success = false;
        try {
            int retCode;
            List<Tag> lrInputTags = task.getInputTags();
            AblLicenseRule lRule = new AblLicenseRule();
            for(Tag tag : lrInputTags) {
                switch (tag.getTagKey()) {
                    case "@[ADWRKSHP_LICENSE_RULE_NAME]":
                        lRule.ruleName = ADWorkshopUtils.getInputTagValue(tag,connResults.rbacUser.userName);
                        break;
                    case "@[ADWRKSHP_ABL_LICENSE_RULE_NBR_APM]" :
                        // Each count tag must hold an integer. A missing tag leaves the count as a
                        // new AblLicenseRule has it.
                        lRule.numberOfApm = Integer.parseInt(tag.getTagValue());
                        break;
                    case "@[ADWRKSHP_ABL_LICENSE_RULE_NBR_MA]" :
                        lRule.numberOfMA = Integer.parseInt(tag.getTagValue());
                        break;
                    case "@[ADWRKSHP_ABL_LICENSE_RULE_NBR_SIM]" :
                        lRule.numberOfSim = Integer.parseInt(tag.getTagValue());
                        break;
                    case "@[ADWRKSHP_ABL_LICENSE_RULE_NBR_NET]" :
                        lRule.numberOfNet = Integer.parseInt(tag.getTagValue());
                        break;
                }
            }
            // A fresh random request id and license key are made on every attempt, so a rerun
            // sends new values.
            lRule.requestId = UUID.randomUUID().toString();
            lRule.licenseKey = UUID.randomUUID().toString();
            retCode = AppdControllerHelper.createLicenseRule(lRule, connResults);
            // Only 200 counts as success. Anything else throws, which the catch turns into false,
            // and ablLicenseRule keeps its earlier value.
            if (retCode == 200) {
                connResults.ablLicenseRule = lRule;
            } else {
                throw new Exception("Failed to create ABL license rule for user " + connResults.rbacUser.userName);
            }
            success = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Builds an IBL license rule from the tags and stores it on connResults only when the helper
     * reports status 201.
     */
    private static boolean createIblLicenseRule(SetupConfig setupConfig, Task task, IControllerConfiguration controllerConf, ControllerTaskResults connResults, CloudTaskResults cloudResults, ShellTaskResults shellResults) throws Throwable {
        boolean success = false;
        try {
            int retCode;
            List<Tag> lrInputTags = task.getInputTags();
            IblLicenseRule lRule = new IblLicenseRule();
            for(Tag tag : lrInputTags) {
                switch (tag.getTagKey()) {
                    case "@[ADWRKSHP_LICENSE_RULE_NAME]":
                        lRule.ruleName = ADWorkshopUtils.getInputTagValue(tag,connResults.rbacUser.userName);
                        break;
                    case "@[ADWRKSHP_IBL_LICENSE_RULE_ACCT_ID]" :
                        // The account id is taken as a raw string; the entry and premium counts
                        // must parse as integers.
                        lRule.accountId = tag.getTagValue();
                        break;
                    case "@[ADWRKSHP_IBL_LICENSE_RULE_NBR_ENTR]" :
                        lRule.numberOfEntr = Integer.parseInt(tag.getTagValue());
                        break;
                    case "@[ADWRKSHP_IBL_LICENSE_RULE_NBR_PREM]" :
                        lRule.numberOfPrem = Integer.parseInt(tag.getTagValue());
                        break;
                }
            }
            // Unlike the ABL path, no request id or license key is generated before the call.
            retCode = AppdControllerHelper.createLicenseRule(lRule, connResults);
            // IBL expects 201 where ABL expects 200, so a 200 here fails the task and
            // iblLicenseRule is left as it was.
            if (retCode == 201) {
                connResults.iblLicenseRule = lRule;
            } else {
                throw new Exception("Failed to create IBL license rule for user " + connResults.rbacUser.userName);
            }
            success = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return success;
    }
}
