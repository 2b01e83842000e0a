/*
 * Adapts the two vault entries read by initControllerConfig to IControllerConfiguration. Username
 * and password come from the login config, and every other setting comes from the controller
 * config. Each getter delegates on every call and nothing is cached here. Both constructor
 * arguments must be non-null, or the getters that use them throw NullPointerException.
 */
package com.appdynamics.cloud.modern.config;

import com.appdynamics.cloud.modern.vault.ControllerConfig;
import com.appdynamics.cloud.modern.vault.ControllerLoginConfig;

public class VaultControllerConfig implements IControllerConfiguration {

	private ControllerConfig controllerConfig;
	private ControllerLoginConfig controllerLoginConfig;
	
	public VaultControllerConfig(ControllerConfig cntrlrConfig, ControllerLoginConfig cntrlrLoginConfig) {
		this.controllerConfig = cntrlrConfig;
		this.controllerLoginConfig = cntrlrLoginConfig;
	}
	
	@Override
	public String getControllerAccessKey() {
		return controllerConfig.getControllerAccessKey();
	}

	@Override
	public String getControllerAccount() {
		return controllerConfig.getControllerAccount();
	}

	@Override
	public String getControllerHostName() {
		return controllerConfig.getControllerHostName();
	}

	@Override
	public Integer getControllerPort() {
		return controllerConfig.getControllerPort();
	}

	@Override
	public Boolean getControllerSslEnabled() {
		return controllerConfig.getControllerSslEnabled();
	}

	@Override
	public String getControllerUrlFull() {
		return controllerConfig.getControllerUrlFull();
	}

	/**
	 * Only this getter and getControllerPass read the login config.
	 */
	@Override
	public String getControllerUsername() {
		return controllerLoginConfig.getControllerUsername();
	}

	@Override
	public String getControllerPass() {
		return controllerLoginConfig.getControllerPass();
	}

	@Override
	public String getControllerGlobalAccount() {
		return controllerConfig.getControllerGlobalAccount();
	}

}
