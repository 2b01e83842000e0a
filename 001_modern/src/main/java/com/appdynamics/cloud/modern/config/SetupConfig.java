/*
 * Holds the whole setup file as one bean whose fields are filled through its setters.
 * ADWorkshopUtils reads the execution order to number and run tasks and the templates to write
 * files at the end. The object is also kept in the saved setup state, so on resume the restored
 * copy, with its tag results, replaces the one read from the file.
 */
package com.appdynamics.cloud.modern.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The setup file, bound by SnakeYAML through these setters.
 */
public class SetupConfig implements Serializable {

	private static final long serialVersionUID = -1452339287710655018L;

	private String cloudProvider;
	/**
	 * Directory where a saved setup state and the last completed step are looked up to decide
	 * whether to resume.
	 */
	private String setupProgressDirectory;
	/**
	 * When null, setup tells the processors not to create a teardown file.
	 */
	private String teardownFilePath;
	private VaultInfo vaultInfo;
	/**
	 * Each entry is a phase name or the name of shell tasks; the order here is both the run order
	 * and the numbering order.
	 */
	private List<String> taskExecutionOrder = new ArrayList<String>();
	private List<Template> templates = new ArrayList<Template>();
	/**
	 * Shell tasks run only when an execution-order entry equals their task name.
	 */
	private List<Task> shellTasks = new ArrayList<Task>();
	/**
	 * Lists start empty, so a section the file leaves out makes the setup loops run zero times.
	 */
	private List<Task> controllerInitTasks = new ArrayList<Task>();
	private List<Task> controllerTasks = new ArrayList<Task>();
	private List<Task> controllerFinalTasks = new ArrayList<Task>();

	public String getCloudProvider() {
		return cloudProvider;
	}
	public void setCloudProvider(String cloudProvider) {
		this.cloudProvider = cloudProvider;
	}
	public String getSetupProgressDirectory() {
		return setupProgressDirectory;
	}
	public void setSetupProgressDirectory(String setupProgressDirectory) {
		this.setupProgressDirectory = setupProgressDirectory;
	}
	public String getTeardownFilePath() {
		return teardownFilePath;
	}
	public void setTeardownFilePath(String teardownFilePath) {
		this.teardownFilePath = teardownFilePath;
	}
	public VaultInfo getVaultInfo() {
		return vaultInfo;
	}
	public void setVaultInfo(VaultInfo vaultInfo) {
		this.vaultInfo = vaultInfo;
	}
	public List<String> getTaskExecutionOrder() {
		return taskExecutionOrder;
	}
	public void setTaskExecutionOrder(List<String> taskExecutionOrder) {
		this.taskExecutionOrder = taskExecutionOrder;
	}
	public List<Template> getTemplates() {
		return templates;
	}
	public void setTemplates(List<Template> templates) {
		this.templates = templates;
	}
	public List<Task> getShellTasks() {
		return shellTasks;
	}
	public void setShellTasks(List<Task> shellTasks) {
		this.shellTasks = shellTasks;
	}
	public List<Task> getControllerInitTasks() {
		return controllerInitTasks;
	}
	public void setControllerInitTasks(List<Task> controllerInitTasks) {
		this.controllerInitTasks = controllerInitTasks;
	}
	public List<Task> getControllerTasks() {
		return controllerTasks;
	}
	public void setControllerTasks(List<Task> controllerTasks) {
		this.controllerTasks = controllerTasks;
	}
	public List<Task> getControllerFinalTasks() {
		return controllerFinalTasks;
	}
	public void setControllerFinalTasks(List<Task> controllerFinalTasks) {
		this.controllerFinalTasks = controllerFinalTasks;
	}

}
