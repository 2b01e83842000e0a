/*
 * STAND-IN, not the real monitoring controller (a whole server product): a plain HTTP server on
 * loopback that serves the REST calls the workshop utilities' controller client makes. It checks
 * basic authentication against the seed's user, keeps what is created in memory under new ids,
 * reads existing content (dashboards, business transactions, tiers and backends per application
 * name, default roles) from a seed JSON file, and logs every call and what it changed to stdout.
 *
 * Start: java -cp stubs/target/stubs.jar stubs.ControllerStandIn <port> <seed.json>
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ControllerStandIn {

	/** What the stand-in holds, one object of id to entity per kind: apps, users, roles ... */
	public final JsonObject store = new JsonObject();
	private final JsonObject seed;
	private final HttpServer server;
	private final List<Route> routes = new ArrayList<Route>();
	private long nextId = 1000;

	private interface Handler {
		Reply handle(Matcher path, String query, JsonElement body);
	}

	private static class Route {
		final String method;
		final Pattern path;
		final Handler handler;
		Route(String method, String path, Handler handler) {
			this.method = method;
			this.path = Pattern.compile(path);
			this.handler = handler;
		}
	}

	private static class Reply {
		final int status;
		final JsonElement body;
		final String log;
		Reply(int status, JsonElement body, String log) {
			this.status = status;
			this.body = body;
			this.log = log;
		}
	}

	public static void main(String[] args) throws Exception {
		new ControllerStandIn(Integer.parseInt(args[0]), args[1]);
	}

	public ControllerStandIn(int port, String seedFile) throws IOException {
		seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)).getAsJsonObject();
		for (String kind : new String[] {"ablRules", "iblAllocations", "apps", "users", "roles", "collectors", "dashboards", "healthRules", "backends"}) {
			store.add(kind, new JsonObject());
		}
		for (JsonElement role : seed.getAsJsonArray("roles")) {
			store.getAsJsonObject("roles").add(role.getAsJsonObject().get("id").getAsString(), role);
		}
		for (JsonElement dash : seed.getAsJsonArray("dashboards")) {
			store.getAsJsonObject("dashboards").add(dash.getAsJsonObject().get("id").getAsString(), dash);
		}
		addRoutes();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
		server.start();
		log("listening on 127.0.0.1:" + port);
	}

	public void stop() {
		server.stop(0);
	}

	private void addRoutes() {
		route("GET", "/controller/auth", (p, q, b) -> new Reply(200, JsonNull.INSTANCE, "logged in"));
		route("POST", "/controller/mds/v1/license/rules", (p, q, b) -> {
			String id = b.getAsJsonObject().get("id").getAsString();
			return create("ablRules", id, b.getAsJsonObject(), 200);
		});
		route("DELETE", "/controller/mds/v1/license/rules/([^/]+)", (p, q, b) -> delete("ablRules", p.group(1)));
		route("POST", "/controller/licensing/v1/account/([^/]+)/allocation", (p, q, b) -> {
			JsonObject alloc = b.getAsJsonObject();
			alloc.addProperty("accountId", p.group(1));
			alloc.addProperty("licenseKey", UUID.randomUUID().toString());
			return create("iblAllocations", newId(), alloc, 201);
		});
		route("DELETE", "/controller/licensing/v1/account/([^/]+)/allocation/([^/]+)", (p, q, b) -> delete("iblAllocations", p.group(2)));
		route("POST", "/controller/restui/allApplications/createApplication", (p, q, b) -> {
			JsonObject app = b.getAsJsonObject();
			app.addProperty("applicationType", q.replace("applicationType=", ""));
			if (q.contains("WEB")) {
				app.addProperty("eumKey", "EUM-" + UUID.randomUUID().toString().substring(0, 13).toUpperCase());
			}
			return create("apps", newId(), app, 200);
		});
		route("POST", "/controller/restui/allApplications/deleteApplication", (p, q, b) -> {
			// The application's health rules go with it.
			store.getAsJsonObject("healthRules").entrySet().removeIf(rule -> rule.getValue().getAsJsonObject().get("applicationId").getAsString().equals(b.getAsString()));
			return delete("apps", b.getAsString());
		});
		// Always answers in JSON, whatever the query, whereas the controller's REST API answers in
		// XML unless output=JSON is asked for.
		route("GET", "/controller/rest/applications", (p, q, b) -> new Reply(200, values("apps"), "listed applications"));
		route("POST", "/controller/restui/browserRUMConfig/saveBasicConfig/(\\d+)", (p, q, b) -> update("apps", p.group(1), "config", b));
		route("POST", "/controller/api/rbac/v1/users", (p, q, b) -> create("users", newId(), b.getAsJsonObject(), 201));
		route("DELETE", "/controller/api/rbac/v1/users/(\\d+)", (p, q, b) -> {
			// The user leaves every role it was in.
			for (JsonElement role : values("roles")) {
				if (role.getAsJsonObject().has("userIds")) {
					role.getAsJsonObject().getAsJsonArray("userIds").remove(new JsonPrimitive(Long.parseLong(p.group(1))));
				}
			}
			return delete("users", p.group(1));
		});
		route("POST", "/controller/api/rbac/v1/roles", (p, q, b) -> create("roles", newId(), b.getAsJsonObject(), 201));
		route("DELETE", "/controller/api/rbac/v1/roles/(\\d+)", (p, q, b) -> delete("roles", p.group(1)));
		route("PUT", "/controller/api/rbac/v1/roles/(\\d+)/users/(\\d+)", (p, q, b) -> {
			JsonObject role = store.getAsJsonObject("roles").getAsJsonObject(p.group(1));
			if (role == null || !store.getAsJsonObject("users").has(p.group(2))) {
				return new Reply(404, JsonNull.INSTANCE, "no such role or user");
			}
			if (!role.has("userIds")) {
				role.add("userIds", new JsonArray());
			}
			role.getAsJsonArray("userIds").add(Long.parseLong(p.group(2)));
			return new Reply(200, JsonNull.INSTANCE, "added user " + p.group(2) + " to role " + p.group(1));
		});
		route("POST", "/controller/rest/databases/collectors/create", (p, q, b) -> create("collectors", newId(), b.getAsJsonObject(), 201));
		route("DELETE", "/controller/rest/databases/collectors/(\\d+)", (p, q, b) -> delete("collectors", p.group(1)));
		route("GET", "/controller/CustomDashboardImportExportServlet", (p, q, b) -> {
			JsonObject dash = store.getAsJsonObject("dashboards").getAsJsonObject(q.replace("dashboardId=", ""));
			return dash == null ? new Reply(404, JsonNull.INSTANCE, "no such dashboard") : new Reply(200, dash.deepCopy(), "exported dashboard " + q);
		});
		route("POST", "/controller/CustomDashboardImportExportServlet", (p, q, b) -> create("dashboards", newId(), b.getAsJsonObject(), 200));
		route("POST", "/controller/restui/dashboards/deleteDashboards", (p, q, b) -> {
			for (JsonElement id : b.getAsJsonArray()) {
				delete("dashboards", id.getAsString());
			}
			return new Reply(204, JsonNull.INSTANCE, "deleted dashboards " + b);
		});
		route("POST", "/controller/alerting/rest/v1/applications/(\\d+)/health-rules", (p, q, b) -> {
			if (!store.getAsJsonObject("apps").has(p.group(1))) {
				return new Reply(404, JsonNull.INSTANCE, "no such application");
			}
			b.getAsJsonObject().addProperty("applicationId", Long.parseLong(p.group(1)));
			return create("healthRules", newId(), b.getAsJsonObject(), 201);
		});
		// Listings come from the seed file by application name and do not change as agents report,
		// unlike the controller, which lists what its agents have registered.
		route("GET", "/controller/rest/applications/([^/]+)/business-transactions", (p, q, b) -> new Reply(200, seeded("businessTransactions", p.group(1)), "listed business transactions"));
		route("GET", "/controller/rest/applications/([^/]+)/tiers", (p, q, b) -> new Reply(200, seeded("tiers", p.group(1)), "listed tiers"));
		route("GET", "/controller/rest/applications/([^/]+)/backends", (p, q, b) -> new Reply(200, seeded("backends", p.group(1)), "listed backends"));
		route("POST", "/controller/restui/backendUiService/ungroupBackends", (p, q, b) -> {
			for (JsonElement id : b.getAsJsonArray()) {
				JsonObject backend = store.getAsJsonObject("backends").getAsJsonObject(id.getAsString());
				if (backend == null) {
					return new Reply(404, JsonNull.INSTANCE, "no such backend " + id);
				}
				backend.addProperty("grouped", false);
			}
			return new Reply(200, JsonNull.INSTANCE, "ungrouped backends " + b);
		});
		route("POST", "/controller/restui/backendUiService/renameBackend", (p, q, b) -> {
			JsonObject rename = b.getAsJsonObject();
			return update("backends", rename.get("id").getAsString(), "name", rename.get("name"));
		});
	}

	private void route(String method, String path, Handler handler) {
		routes.add(new Route(method, path, handler));
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
		Reply reply = new Reply(404, JsonNull.INSTANCE, "no such path");
		try {
			String bodyText = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JsonElement body = bodyText.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(bodyText);
			if (!authorized(ex)) {
				reply = new Reply(401, JsonNull.INSTANCE, "refused the login");
			} else {
				for (Route route : routes) {
					Matcher m = route.path.matcher(java.net.URLDecoder.decode(path, StandardCharsets.UTF_8));
					if (route.method.equals(ex.getRequestMethod()) && m.matches()) {
						reply = route.handler.handle(m, query, body);
						break;
					}
				}
			}
		} catch (RuntimeException bad) {
			reply = new Reply(400, JsonNull.INSTANCE, "bad request: " + bad);
		}
		log(ex.getRequestMethod() + " " + path + (query.isEmpty() ? "" : "?" + query) + " -> " + reply.status + " " + reply.log);
		if (reply.status == 200 && path.equals("/controller/auth")) {
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID() + "; Path=/controller");
			ex.getResponseHeaders().add("Set-Cookie", "X-CSRF-TOKEN=" + UUID.randomUUID() + "; Path=/controller");
		}
		byte[] out = reply.body.isJsonNull() ? new byte[0] : new Gson().toJson(reply.body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/**
	 * Only the seed's single user is accepted, unlike the controller, which accepts any user of
	 * its account.
	 */
	private boolean authorized(HttpExchange ex) {
		JsonObject user = seed.getAsJsonObject("user");
		String expected = user.get("name").getAsString() + "@" + user.get("account").getAsString() + ":" + user.get("password").getAsString();
		return ("Basic " + Base64.getEncoder().encodeToString(expected.getBytes(StandardCharsets.UTF_8))).equals(ex.getRequestHeaders().getFirst("Authorization"));
	}

	private synchronized String newId() {
		return "" + (++nextId);
	}

	private Reply create(String kind, String id, JsonObject entity, int status) {
		if (store.getAsJsonObject(kind).has(id)) {
			return new Reply(409, JsonNull.INSTANCE, kind + " " + id + " exists already");
		}
		// Like the controller, names of license rules, applications, users and roles are unique.
		for (JsonElement other : values(kind)) {
			if (!kind.equals("dashboards") && entity.has("name") && entity.get("name").equals(other.getAsJsonObject().get("name"))) {
				return new Reply(409, JsonNull.INSTANCE, kind + " named " + entity.get("name") + " exists already");
			}
		}
		if (id.matches("\\d+")) {
			entity.addProperty("id", Long.parseLong(id));
		} else {
			entity.addProperty("id", id);
		}
		store.getAsJsonObject(kind).add(id, entity);
		return new Reply(status, entity, "created " + kind + " " + id + " " + entity);
	}

	private Reply delete(String kind, String id) {
		JsonElement gone = store.getAsJsonObject(kind).remove(id);
		return gone == null ? new Reply(404, JsonNull.INSTANCE, "no " + kind + " " + id) : new Reply(204, JsonNull.INSTANCE, "deleted " + kind + " " + id);
	}

	private Reply update(String kind, String id, String field, JsonElement value) {
		JsonObject entity = store.getAsJsonObject(kind).getAsJsonObject(id);
		if (entity == null) {
			return new Reply(404, JsonNull.INSTANCE, "no " + kind + " " + id);
		}
		entity.add(field, value);
		return new Reply(200, JsonNull.INSTANCE, "changed " + kind + " " + id + " " + field + " to " + value);
	}

	private JsonArray values(String kind) {
		JsonArray all = new JsonArray();
		for (String id : store.getAsJsonObject(kind).keySet()) {
			all.add(store.getAsJsonObject(kind).get(id));
		}
		return all;
	}

	/**
	 * The seed's entries of that kind for the application, given ids the first time they are read.
	 * Backends are kept in the store, so renames and ungrouping show in later listings.
	 */
	private synchronized JsonArray seeded(String kind, String appName) {
		JsonObject byApp = seed.getAsJsonObject(kind);
		if (byApp == null || !byApp.has(appName)) {
			return new JsonArray();
		}
		JsonArray entries = byApp.getAsJsonArray(appName);
		for (JsonElement entry : entries) {
			if (!entry.getAsJsonObject().has("id")) {
				entry.getAsJsonObject().addProperty("id", Long.parseLong(newId()));
				if (kind.equals("backends")) {
					store.getAsJsonObject("backends").add(entry.getAsJsonObject().get("id").getAsString(), entry);
				}
			}
		}
		return entries;
	}

	private static void log(String msg) {
		System.out.println("[controller stand-in] " + msg);
	}

}
