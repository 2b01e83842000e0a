/*
 * Read-only view of controller connection and login settings. FileControllerConfig fills it from a
 * YAML file, VaultControllerConfig from vault entries, and getAccessKey falls back on its access
 * key.
 */
package com.appdynamics.cloud.modern.config;

public interface IControllerConfiguration {

	public String getControllerAccessKey();
	public String getControllerAccount();
	public String getControllerGlobalAccount();
	public String getControllerHostName();
	public Integer getControllerPort();
	public Boolean getControllerSslEnabled();
	public String getControllerUrlFull();
	public String getControllerUsername();
	public String getControllerPass();
	
}
