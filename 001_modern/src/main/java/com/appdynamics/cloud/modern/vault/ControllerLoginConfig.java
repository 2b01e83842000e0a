package com.appdynamics.cloud.modern.vault;

/**
 * The controller-login-info secret. Gson binds the secret's keys to these fields by name.
 */
public class ControllerLoginConfig {

	private String controllerUsername;
	private String controllerPass;

	public String getControllerUsername() {
		return controllerUsername;
	}
	public String getControllerPass() {
		return controllerPass;
	}

}
