/*
 * Records a setup run's progress after each finished task. The task number goes to a text file,
 * the config and all task results are Java-serialized to a state file, and a teardown YAML listing
 * the created controller objects may be rewritten. The read methods load those two files back for
 * a later run, and the state read returns null when nothing was saved.
 */
package com.appdynamics.cloud.modern.utils;

import com.appdynamics.cloud.modern.ADWorkshopUtils;
import com.appdynamics.cloud.modern.ApplicationConstants;
import com.appdynamics.cloud.modern.cloud.CloudTaskResults;
import com.appdynamics.cloud.modern.config.SetupConfig;
import com.appdynamics.cloud.modern.config.SetupStepsState;
import com.appdynamics.cloud.modern.config.Task;
import com.appdynamics.cloud.modern.config.TeardownConfig;
import com.appdynamics.cloud.modern.controller.ApmApp;
import com.appdynamics.cloud.modern.controller.BrumApp;
import com.appdynamics.cloud.modern.controller.ControllerTaskResults;
import com.appdynamics.cloud.modern.controller.DBCollector;
import com.appdynamics.cloud.modern.controller.Dashboard;
import com.appdynamics.cloud.modern.shell.ShellTaskResults;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Saves the progress of a setup run in the setup progress directory after each task, so that a
 * failed run can be re-run from the task after the last one that completed.
 */
public class SetupStepsStateHelper implements ApplicationConstants {

	private static final long serialVersionUID = -2760184563829014470L;

	/**
	 * Writes the step file, then the state file, then the optional teardown file, each replacing
	 * what a previous task wrote.
	 */
	public static void saveSuccessfulTaskCompletion(Task task, SetupConfig setupConfig, ControllerTaskResults connResults, CloudTaskResults cloudResults, ShellTaskResults shellResults, boolean createTeardownFile) throws Throwable {
		// Task number 7 becomes "7", which is kept in the static field for the rest of the run as
		// well as written to disk.
		ADWorkshopUtils.LAST_SETUP_STEP_COMPLETED = "" + task.getTaskNumber();
		String dir = setupConfig.getSetupProgressDirectory();
		StringUtils.saveStringAsFile(dir + File.separator + LAST_STEP_FILE_NAME, ADWorkshopUtils.LAST_SETUP_STEP_COMPLETED);

		SetupStepsState state = new SetupStepsState();
		state.setupConfig = setupConfig;
		state.controllerTaskResults = connResults;
		state.cloudTaskResults = cloudResults;
		state.shellTaskResults = shellResults;
		// Every object reachable from the state must be Serializable, which is why the result
		// classes implement it; a field that isn't throws NotSerializableException here.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(dir + File.separator + SETUP_STATE_FILE_NAME))) {
			out.writeObject(state);
		}

		if (createTeardownFile) {
			// The YAML is rebuilt from all current results, so each write lists everything created
			// so far.
			StringUtils.saveStringAsFile(setupConfig.getTeardownFilePath(), toTeardownYaml(setupConfig, connResults));
		}
	}

	/**
	 * The state saved by an earlier run in the setup progress directory, or null when there is
	 * none.
	 */
	public static SetupStepsState readSetupStepsState(String setupProgressDirectory) throws Throwable {
		File stateFile = new File(setupProgressDirectory, SETUP_STATE_FILE_NAME);
		// A first run finds no file here and gets null instead of an exception.
		if (!stateFile.isFile()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(stateFile))) {
			return (SetupStepsState)in.readObject();
		}
	}

	public static String readLastSetupStepCompleted(String setupProgressDirectory) throws Throwable {
		// Trimming drops surrounding whitespace, so a file holding 3 and a newline yields "3"; a
		// missing file throws.
		return StringUtils.getFileAsString(setupProgressDirectory + File.separator + LAST_STEP_FILE_NAME).trim();
	}

	private static String toTeardownYaml(SetupConfig setupConfig, ControllerTaskResults connResults) {
		TeardownConfig conf = new TeardownConfig();
		conf.setVaultInfo(setupConfig.getVaultInfo());
		if (connResults.ablLicenseRule != null) {
			conf.setAblLicenseRuleId(connResults.ablLicenseRule.requestId);
		}
		if (connResults.iblLicenseRule != null) {
			conf.setIblLicenseRuleAccountId(connResults.iblLicenseRule.accountId);
			conf.setIblLicenseRuleId(connResults.iblLicenseRule.ruleId);
		}
		// An id of 0 means none was set, so that user or role is left out of the teardown.
		if (connResults.rbacUser != null && connResults.rbacUser.userId > 0) {
			conf.setRbacUserId(connResults.rbacUser.userId);
		}
		if (connResults.rbacRole != null && connResults.rbacRole.roleId > 0) {
			conf.setRbacRoleId(connResults.rbacRole.roleId);
		}
		for (ApmApp app : connResults.apmApps) {
			conf.getApmAppIds().add(app.appId);
		}
		for (BrumApp app : connResults.brumApps) {
			conf.getBrumAppIds().add(app.appId);
		}
		for (DBCollector coll : connResults.dbCollectors) {
			conf.getDbCollectorIds().add(coll.collectorId);
		}
		for (Dashboard dash : connResults.copiedDashboards) {
			conf.getDashboardIds().add(dash.dashboardId);
		}
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		Representer representer = new Representer(options);
		// Dumping TeardownConfig as a plain map keeps SnakeYAML from writing a class tag at the
		// top; block style puts each key and list item on its own line.
		representer.addClassTag(TeardownConfig.class, Tag.MAP);
		return new Yaml(representer, options).dump(conf);
	}

}
