package com.appdynamics.cloud.modern.config;

import java.io.Serializable;

/**
 * Where the vault is and how to log in to it: its URL, the login's role id and secret id, and the
 * path the secrets live under.
 */
public class VaultInfo implements Serializable {

	/**
	 * Part of the serialized SetupConfig, so a resumed run carries these login values in its saved
	 * state.
	 */
	private static final long serialVersionUID = 4630911437795311627L;

	private String vaultUrl;
	private String roleId;
	private String secretId;
	private String secretsPath;

	public String getVaultUrl() {
		return vaultUrl;
	}
	public void setVaultUrl(String vaultUrl) {
		this.vaultUrl = vaultUrl;
	}
	public String getRoleId() {
		return roleId;
	}
	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}
	public String getSecretId() {
		return secretId;
	}
	public void setSecretId(String secretId) {
		this.secretId = secretId;
	}
	public String getSecretsPath() {
		return secretsPath;
	}
	public void setSecretsPath(String secretsPath) {
		this.secretsPath = secretsPath;
	}

}
