package com.appdynamics.cloud.modern.vault;

/**
 * The intersight-info secret. Gson binds the secret's keys to these fields by name.
 */
public class IntersightConfig {

	/**
	 * There are no setters. Gson fills these fields by reflection on their names.
	 */
	private String apiPublicKey;
	private String apiPrivateKey;

	public String getApiPublicKey() {
		return apiPublicKey;
	}
	public String getApiPrivateKey() {
		return apiPrivateKey;
	}

}
