/*
 * STAND-IN, not a real secrets vault: a small HTTP server on loopback with the vault calls the
 * workshop utilities make. POST /v1/auth/approle/login checks the role id and secret id and hands
 * out a token; GET /v1/<path>/<name> serves the secret of that name from a JSON file (an object of
 * secret name to secret) to requests that carry a token it gave.
 *
 * Start: java -cp stubs/target/stubs.jar stubs.VaultStandIn <port> <role-id> <secret-id> <secrets.json>
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class VaultStandIn {

	private final String roleId;
	private final String secretId;
	private final JsonObject secrets;
	/**
	 * Tokens never expire here, unlike Vault tokens, which carry a TTL.
	 */
	private final Set<String> tokens = new HashSet<String>();
	private final HttpServer server;

	public static void main(String[] args) throws Exception {
		new VaultStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3]);
	}

	public VaultStandIn(int port, String roleId, String secretId, String secretsFile) throws IOException {
		this.roleId = roleId;
		this.secretId = secretId;
		this.secrets = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(secretsFile)), StandardCharsets.UTF_8)).getAsJsonObject();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v1/", this::serve);
		server.start();
		System.out.println("[vault stand-in] listening on 127.0.0.1:" + port);
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int status = 404;
		JsonObject reply = new JsonObject();
		if (ex.getRequestMethod().equals("POST") && path.equals("/v1/auth/approle/login")) {
			JsonObject login = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			status = 400;
			if (login.has("role_id") && login.has("secret_id") && roleId.equals(login.get("role_id").getAsString()) && secretId.equals(login.get("secret_id").getAsString())) {
				String token = "s." + UUID.randomUUID();
				tokens.add(token);
				JsonObject auth = new JsonObject();
				auth.addProperty("client_token", token);
				reply.add("auth", auth);
				status = 200;
			}
		} else if (ex.getRequestMethod().equals("GET")) {
			// Only the last segment counts, so any mount serves the same secret; Vault resolves
			// the full path.
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (!tokens.contains(ex.getRequestHeaders().getFirst("X-Vault-Token"))) {
				status = 403;
			} else if (secrets.has(name)) {
				reply.add("data", secrets.get(name));
				status = 200;
			}
		}
		System.out.println("[vault stand-in] " + ex.getRequestMethod() + " " + path + " -> " + status);
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

}
