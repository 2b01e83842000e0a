/*
 * Entry point that chooses between a setup run and a teardown run. Setup loads the setup config,
 * then the vault and the controller settings. It then restores saved results and the last
 * completed step, or starts fresh results with a generated lab user. Next it numbers every task in
 * execution order and hands each execution-order entry to the controller or shell task processor,
 * passing the same config and three result objects to every call. Tag results set along the way
 * are what writeTemplateFile substitutes into the templates at the very end.
 * LAST_SETUP_STEP_COMPLETED is set before any processor runs.
 */
package com.appdynamics.cloud.modern;

import com.appdynamics.cloud.modern.cloud.CloudTaskResults;
import com.appdynamics.cloud.modern.config.IControllerConfiguration;
import com.appdynamics.cloud.modern.config.SetupConfig;
import com.appdynamics.cloud.modern.config.SetupStepsState;
import com.appdynamics.cloud.modern.config.Tag;
import com.appdynamics.cloud.modern.config.Task;
import com.appdynamics.cloud.modern.config.TeardownConfig;
import com.appdynamics.cloud.modern.config.Template;
import com.appdynamics.cloud.modern.controller.AppdControllerHelper;
import com.appdynamics.cloud.modern.controller.ControllerTaskResults;
import com.appdynamics.cloud.modern.controller.RbacUser;
import com.appdynamics.cloud.modern.shell.ShellTaskResults;
import com.appdynamics.cloud.modern.utils.SetupStepsStateHelper;
import com.appdynamics.cloud.modern.utils.StringUtils;
import com.appdynamics.cloud.modern.vault.WorkshopVault;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The start of the workshop utilities. -DworkshopUtilsAction=teardown tears down what the teardown
 * file lists; anything else sets up the lab from the setup file, resuming after the last completed
 * task when the progress directory holds a saved state.
 */
public class ADWorkshopUtils implements ApplicationConstants {

	private static final long serialVersionUID = 1838273021848395817L;

	/** The number of the last task that completed, "0" before the first. */
	public static String LAST_SETUP_STEP_COMPLETED = "0";

	/**
	 * Shared logger; the controller helper also logs through ADWorkshopUtils.logr, so its output
	 * shares this name.
	 */
	public static final Logger logr = new Logger("ADWorkshopUtils");

	/**
	 * A failure message is built as BEGIN + task name + END; for a task named "createUser" that
	 * reads "Setup task 'createUser' failed; correct the problem and run the setup again to resume
	 * from this task".
	 */
	public static final String BEGIN_TASK_ERROR_MSG = "Setup task '";
	public static final String END_TASK_ERROR_MSG = "' failed; correct the problem and run the setup again to resume from this task";

	/**
	 * Only a workshopUtilsAction equal to "teardown" selects teardown; an absent or any other
	 * value runs setup. showBanner is parsed with Boolean.parseBoolean, so null or anything but
	 * "true" (any case) gives false. Any Throwable prints its stack trace and exits with status 1,
	 * and FINISHED_MSG is logged only when the run succeeds.
	 */
	public static void main(String[] args) {
		try {
			logr.printStarting();
			logr.printBanner(Boolean.parseBoolean(System.getProperty("showBanner")));
			if (ACTION_TEARDOWN.equals(System.getProperty("workshopUtilsAction"))) {
				teardown();
			} else {
				setup();
			}
			logr.carriageReturn();
			logr.log(FINISHED_MSG);
		} catch (Throwable ex) {
			ex.printStackTrace();
			System.exit(1);
		}
	}

	private static void setup() throws Throwable {
		SetupConfig setupConfig = WorkshopUtilsHelper.initSetupConfig(true);
		WorkshopVault vault = WorkshopUtilsHelper.initVault(setupConfig);
		IControllerConfiguration controllerConf = WorkshopUtilsHelper.initControllerConfig(vault);

		ControllerTaskResults connResults;
		CloudTaskResults cloudResults;
		ShellTaskResults shellResults;
		// The vault and controller settings come from the freshly read setup file, but when a
		// saved state exists the rest of the run uses the saved config. That saved config keeps
		// the tag results already set by earlier tasks.
		SetupStepsState state = SetupStepsStateHelper.readSetupStepsState(setupConfig.getSetupProgressDirectory());
		if (state != null) {
			setupConfig = state.setupConfig;
			connResults = state.controllerTaskResults;
			cloudResults = state.cloudTaskResults;
			shellResults = state.shellTaskResults;
			// The last step is read from the saved config's progress directory, which is the one
			// the state was just found in only if the saved and fresh configs name the same
			// directory.
			LAST_SETUP_STEP_COMPLETED = SetupStepsStateHelper.readLastSetupStepCompleted(setupConfig.getSetupProgressDirectory());
			logr.info(" - Resuming the setup after step " + LAST_SETUP_STEP_COMPLETED);
		} else {
			// The lab user key is required only on a fresh start; a resumed run takes the user
			// from the saved controller results.
			String labUserKey = System.getProperty("labUserKey");
			if (labUserKey == null) {
				WorkshopUtilsHelper.bannerlgr.error("Missing startup property -DlabUserKey");
				WorkshopUtilsHelper.bannerlgr.error("Please set this property -DlabUserKey=<lab-user-name>");
				WorkshopUtilsHelper.bannerlgr.carriageReturn();
				WorkshopUtilsHelper.bannerlgr.log(FINISHED_MSG);
				System.exit(1);
			}
			connResults = new ControllerTaskResults();
			cloudResults = new CloudTaskResults();
			shellResults = new ShellTaskResults();
			connResults.rbacUser = new RbacUser();
			connResults.rbacUser.userName = labUserKey;
			// The password is "Aw", then the first 12 hex digits of a random UUID with its dashes
			// removed, then "!9", giving 16 characters, for example "Aw3f9c0a1b2d4e!9".
			connResults.rbacUser.userPwd = "Aw" + UUID.randomUUID().toString().replace("-", "").substring(0, 12) + "!9";
			// "0" lets every task run, since numbering starts at 1.
			LAST_SETUP_STEP_COMPLETED = "0";
		}

		// Numbering must come before the processors, because task numbers are what get compared
		// with the last completed step. On resume they are recomputed from the saved config, so
		// they match the saved step only while its execution order stays the same.
		numberTasks(setupConfig);
		// With no teardown file path set, processors are told not to create the teardown file.
		boolean createTeardownFile = setupConfig.getTeardownFilePath() != null;
		// An entry that is not one of the three phase names is taken as a shell task name and
		// passed on as such.
		for (String step : setupConfig.getTaskExecutionOrder()) {
			switch (step) {
				case PHASE_CONTROLLER_INIT_TASKS:
					ControllerTaskProcessor.processControllerInitTasks(setupConfig, controllerConf, connResults, cloudResults, shellResults, createTeardownFile);
					break;
				case PHASE_CONTROLLER_TASKS:
					ControllerTaskProcessor.processControllerTasks(setupConfig, controllerConf, connResults, cloudResults, shellResults, createTeardownFile);
					break;
				case PHASE_CONTROLLER_FINAL_TASKS:
					ControllerTaskProcessor.processControllerFinalTasks(setupConfig, controllerConf, connResults, cloudResults, shellResults, createTeardownFile);
					break;
				default:
					ShellTaskProcessor.processShellTask(vault, setupConfig, step, controllerConf, connResults, cloudResults, shellResults, createTeardownFile);
			}
		}

		// Templates are written after all tasks, on every run including a resumed one, from
		// whatever tag results the config holds by then.
		for (Template template : setupConfig.getTemplates()) {
			writeTemplateFile(template.getSourceFile(), template.getTags(), template.getDestinationFile());
			logr.info(" - Wrote template " + template.getTemplateName() + " to " + template.getDestinationFile());
		}
	}

	/**
	 * Numbers the tasks 1, 2, 3 ... in the order the execution order runs them.
	 */
	private static void numberTasks(SetupConfig setupConfig) {
		// For an execution order of [controllerInitTasks with 2 tasks, "installAgent" matching 1
		// shell task, controllerTasks with 3 tasks], the tasks get 1, 2, then 3, then 4, 5, 6.
		int taskNumber = 0;
		for (String step : setupConfig.getTaskExecutionOrder()) {
			List<Task> tasks;
			switch (step) {
				case PHASE_CONTROLLER_INIT_TASKS:
					tasks = setupConfig.getControllerInitTasks();
					break;
				case PHASE_CONTROLLER_TASKS:
					tasks = setupConfig.getControllerTasks();
					break;
				case PHASE_CONTROLLER_FINAL_TASKS:
					tasks = setupConfig.getControllerFinalTasks();
					break;
				default:
					// Every shell task whose name equals the entry is numbered, so two shell tasks
					// sharing a name get consecutive numbers.
					tasks = new ArrayList<Task>();
					for (Task task : setupConfig.getShellTasks()) {
						if (task.getTaskName().equals(step)) {
							tasks.add(task);
						}
					}
			}
			for (Task task : tasks) {
				task.setTaskNumber(++taskNumber);
			}
		}
	}

	private static void teardown() throws Throwable {
		TeardownConfig teardownConf = WorkshopUtilsHelper.initTeardownConfig();
		// A blank SetupConfig carries only the teardown file's vault info, so the same vault and
		// controller initialisation as setup can be reused.
		SetupConfig setupConfig = new SetupConfig();
		setupConfig.setVaultInfo(teardownConf.getVaultInfo());
		IControllerConfiguration controllerConf = WorkshopUtilsHelper.initControllerConfig(WorkshopUtilsHelper.initVault(setupConfig));
		// The session must be opened and logged in before teardown, and it is dropped afterwards.
		AppdControllerHelper.initSetup(setupConfig, controllerConf);
		AppdControllerHelper.teardown(teardownConf);
		AppdControllerHelper.closeClient();
	}

	/**
	 * The tag value with every lab user placeholder replaced by the user name, stored as the tag's
	 * result and returned.
	 */
	public static String getInputTagValue(Tag tag, String userName) {
		// With tag value "@[ADWRKSHP_LABUSER_KEY]-app" and user "lab01", the value becomes
		// "lab01-app".
		String value = StringUtils.replaceAll(tag.getTagValue(), LABUSER_KEY_PLACEHOLDER, userName);
		tag.setTagValueResult(value);
		return value;
	}

	/**
	 * Writes the source file to the destination file with each tag key replaced by the tag's
	 * result. Tags without a result keep their literal key in the written file.
	 */
	public static void writeTemplateFile(String sourceFile, List<Tag> tags, String destinationFile) throws Throwable {
		String content = StringUtils.getFileAsString(sourceFile);
		for (Tag tag : tags) {
			if (tag.getTagValueResult() != null) {
				content = StringUtils.replaceAll(content, tag.getTagKey(), tag.getTagValueResult());
			}
		}
		StringUtils.saveStringAsFile(destinationFile, content);
	}

	public static void setInputTagValueResult(Tag tag, String value) {
		tag.setTagValueResult(value);
	}

	/**
	 * True for any value containing "@[", not only the lab user placeholder; null gives false.
	 */
	public static boolean tagValueHasPlaceholderKey(String tagValue) {
		return tagValue != null && tagValue.contains(PLACEHOLDER_PREFIX);
	}

	/**
	 * In each template named in the targets, every tag whose key is tagKey gets the value as its
	 * result.
	 */
	public static void processTemplateTargets(List<String> templateTargets, List<Template> templates, String tagKey, String value) {
		for (Template template : templates) {
			// Template names and tag keys are matched exactly with equals; templates not named in
			// the targets are left untouched.
			if (templateTargets.contains(template.getTemplateName())) {
				for (Tag tag : template.getTags()) {
					if (tag.getTagKey().equals(tagKey)) {
						tag.setTagValueResult(value);
					}
				}
			}
		}
	}

}
