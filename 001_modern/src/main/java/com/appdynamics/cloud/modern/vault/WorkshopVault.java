package com.appdynamics.cloud.modern.vault;

import com.appdynamics.cloud.modern.config.VaultInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * Reads secrets from the vault's HTTP API: an app role login gives a token, and each secret is
 * read by name under the configured path with that token.
 */
public class WorkshopVault {

	private final VaultInfo vaultInfo;
	private final String vaultUrl;
	/**
	 * One client is reused for the login and for every secret read.
	 */
	private final HttpClient client = HttpClient.newHttpClient();
	private final Gson gson = new Gson();

	/**
	 * A null VaultInfo throws here, so WorkshopUtilsHelper.initVault hands back null for a setup
	 * file without one.
	 */
	public WorkshopVault(VaultInfo vaultInfo) {
		this.vaultInfo = vaultInfo;
		this.vaultUrl = vaultInfo.getVaultUrl();
	}

	/**
	 * With a null token this logs in first. A refused login or a missing secret throws.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getVaultSecret(String token, String secretName) throws Throwable {
		// With null, every call logs in again, since the fetched token is not returned.
		if (token == null) {
			token = login();
		}
		// With secretsPath "kv" and secretName "controller-info", this reads
		// vaultUrl/v1/kv/controller-info.
		HttpRequest req = HttpRequest.newBuilder(URI.create(vaultUrl + "/v1/" + vaultInfo.getSecretsPath() + "/" + secretName))
				.header("X-Vault-Token", token).GET().build();
		JsonObject body = send(req, "reading secret " + secretName);
		// Gson parses JSON numbers in a Map as Double.
		return gson.fromJson(body.get("data"), Map.class);
	}

	private String login() throws Throwable {
		JsonObject creds = new JsonObject();
		creds.addProperty("role_id", vaultInfo.getRoleId());
		creds.addProperty("secret_id", vaultInfo.getSecretId());
		HttpRequest req = HttpRequest.newBuilder(URI.create(vaultUrl + "/v1/auth/approle/login"))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(gson.toJson(creds))).build();
		// The token is taken from auth.client_token in the login response.
		return send(req, "logging in").getAsJsonObject("auth").get("client_token").getAsString();
	}

	private JsonObject send(HttpRequest req, String what) throws Throwable {
		HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
		// Any status other than 200 throws, including other 2xx codes.
		if (resp.statusCode() != 200) {
			throw new Exception("Vault refused " + what + ": HTTP " + resp.statusCode() + " " + resp.body());
		}
		return gson.fromJson(resp.body(), JsonObject.class);
	}

}
