/*
 * Constants shared through the interface by ADWorkshopUtils and the code that implements or reads
 * it. They cover the lab user placeholder, the action and phase names that steer setup, state file
 * names and the closing banner.
 */
package com.appdynamics.cloud.modern;

import java.io.Serializable;

/**
 * Constants shared by the start, the task processors and their helpers.
 */
public interface ApplicationConstants extends Serializable {

	/**
	 * This placeholder begins with PLACEHOLDER_PREFIX, so tagValueHasPlaceholderKey reports it
	 * too.
	 */
	public static final String LABUSER_KEY_PLACEHOLDER = "@[ADWRKSHP_LABUSER_KEY]";
	public static final String PLACEHOLDER_PREFIX = "@[";

	public static final String ACTION_TEARDOWN = "teardown";

	/**
	 * Execution-order entries equal to one of these three names run a controller phase; any other
	 * entry is treated as a shell task name.
	 */
	public static final String PHASE_CONTROLLER_INIT_TASKS = "controllerInitTasks";
	public static final String PHASE_CONTROLLER_TASKS = "controllerTasks";
	public static final String PHASE_CONTROLLER_FINAL_TASKS = "controllerFinalTasks";

	public static final String LAST_STEP_FILE_NAME = "lastSetupStepCompleted.txt";
	public static final String SETUP_STATE_FILE_NAME = "setupStepsState.ser";

	public static final String FINISHED_MSG = "##########################################################################################    FINISHED APPDYNAMICS CLOUD WORKSHOP UTILITIES    ################################################################################";

}
