package com.appdynamics.cloud.modern.vault;

/**
 * The controller-info secret. Gson binds the secret's keys to these fields by name.
 */
public class ControllerConfig {

	private String controllerAccessKey;
	private String controllerAccount;
	private String controllerGlobalAccount;
	private String controllerHostName;
	private Integer controllerPort;
	private Boolean controllerSslEnabled;
	private String controllerUrlFull;

	public String getControllerAccessKey() {
		return controllerAccessKey;
	}
	public String getControllerAccount() {
		return controllerAccount;
	}
	public String getControllerGlobalAccount() {
		return controllerGlobalAccount;
	}
	public String getControllerHostName() {
		return controllerHostName;
	}
	public Integer getControllerPort() {
		return controllerPort;
	}
	public Boolean getControllerSslEnabled() {
		return controllerSslEnabled;
	}
	public String getControllerUrlFull() {
		return controllerUrlFull;
	}

}
