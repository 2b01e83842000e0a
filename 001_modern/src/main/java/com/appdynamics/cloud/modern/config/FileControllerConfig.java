/*
 * Holds controller connection and login settings loaded from a YAML file. initControllerConfig
 * builds it through SnakeYAML, which uses the no-argument constructor and then calls each setter
 * whose name matches a key in the file. Keys absent from the file leave their field null,
 * including the boxed port and SSL flag, so callers that unbox those must check for null first.
 * The getters satisfy IControllerConfiguration and add no validation or defaults.
 */
package com.appdynamics.cloud.modern.config;

public class FileControllerConfig implements IControllerConfiguration {

	private String controllerAccessKey;
	private String controllerAccount;
	private String controllerGlobalAccount;
	private String controllerHostName;
	private Integer controllerPort;
	private Boolean controllerSslEnabled;
	/**
	 * Stored separately from host name, port and SSL flag; nothing here derives one from the
	 * others or checks that they agree.
	 */
	private String controllerUrlFull;
	private String controllerUsername;
	private String controllerPass;
	
	public String getControllerAccessKey() {
		return controllerAccessKey;
	}
	public void setControllerAccessKey(String controllerAccessKey) {
		this.controllerAccessKey = controllerAccessKey;
	}
	public String getControllerAccount() {
		return controllerAccount;
	}
	public void setControllerAccount(String controllerAccount) {
		this.controllerAccount = controllerAccount;
	}
	public String getControllerHostName() {
		return controllerHostName;
	}
	public void setControllerHostName(String controllerHostName) {
		this.controllerHostName = controllerHostName;
	}
	public Integer getControllerPort() {
		return controllerPort;
	}
	public void setControllerPort(Integer controllerPort) {
		this.controllerPort = controllerPort;
	}
	public Boolean getControllerSslEnabled() {
		return controllerSslEnabled;
	}
	public void setControllerSslEnabled(Boolean controllerSslEnabled) {
		this.controllerSslEnabled = controllerSslEnabled;
	}
	public String getControllerUrlFull() {
		return controllerUrlFull;
	}
	public void setControllerUrlFull(String controllerUrlFull) {
		this.controllerUrlFull = controllerUrlFull;
	}
	public String getControllerUsername() {
		return controllerUsername;
	}
	public void setControllerUsername(String controllerUsername) {
		this.controllerUsername = controllerUsername;
	}
	public String getControllerPass() {
		return controllerPass;
	}
	public void setControllerPass(String controllerPass) {
		this.controllerPass = controllerPass;
	}
	public String getControllerGlobalAccount() {
		return controllerGlobalAccount;
	}
	public void setControllerGlobalAccount(String controllerGlobalAccount) {
		this.controllerGlobalAccount = controllerGlobalAccount;
	}
	

}
