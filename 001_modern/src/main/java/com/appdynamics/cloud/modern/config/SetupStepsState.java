/*
 * Bundles the setup configuration with the results of the shell, cloud and controller tasks in one
 * Serializable object. Every non-null field must itself be serializable for the whole state to
 * serialize.
 */
package com.appdynamics.cloud.modern.config;

import com.appdynamics.cloud.modern.cloud.CloudTaskResults;
import com.appdynamics.cloud.modern.controller.ControllerTaskResults;
import com.appdynamics.cloud.modern.shell.ShellTaskResults;

import java.io.Serializable;

public class SetupStepsState implements Serializable {

	public SetupConfig setupConfig;
	public ShellTaskResults shellTaskResults;
	public CloudTaskResults cloudTaskResults;
	public ControllerTaskResults controllerTaskResults;

	private static final long serialVersionUID = -5326146934884930906L;

}
