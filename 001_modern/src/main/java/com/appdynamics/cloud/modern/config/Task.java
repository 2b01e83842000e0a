package com.appdynamics.cloud.modern.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One setup task. The task number is given by the start in execution order, not read from the
 * setup file.
 */
public class Task implements Serializable {

	private static final long serialVersionUID = -3327610826540216620L;

	private String taskName;
	private String taskType;
	private List<Tag> inputTags = new ArrayList<Tag>();
	private List<String> templateTargets = new ArrayList<String>();
	/**
	 * Starts at 0 until numbered. A task whose name is not in the execution order keeps 0 and
	 * never runs.
	 */
	private int taskNumber;

	/**
	 * True when this task comes after the last completed step, so a re-run skips finished tasks.
	 */
	public boolean shouldExecute(String lastSetupStepCompleted) {
		// Example: with "3" completed, task 3 is skipped and task 4 runs. A non-numeric value
		// throws NumberFormatException.
		return taskNumber > Integer.parseInt(lastSetupStepCompleted);
	}

	public String getTaskName() {
		return taskName;
	}
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}
	public String getTaskType() {
		return taskType;
	}
	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}
	public List<Tag> getInputTags() {
		return inputTags;
	}
	public void setInputTags(List<Tag> inputTags) {
		this.inputTags = inputTags;
	}
	public List<String> getTemplateTargets() {
		return templateTargets;
	}
	public void setTemplateTargets(List<String> templateTargets) {
		this.templateTargets = templateTargets;
	}
	public int getTaskNumber() {
		return taskNumber;
	}
	public void setTaskNumber(int taskNumber) {
		this.taskNumber = taskNumber;
	}

}
