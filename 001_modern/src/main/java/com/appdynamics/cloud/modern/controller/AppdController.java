package com.appdynamics.cloud.modern.controller;

import com.appdynamics.cloud.modern.config.IControllerConfiguration;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * One logged-in session with the controller's REST API: basic authentication as username@account,
 * and the session and CSRF cookies the login hands back.
 */
public class AppdController {

	private final String baseUrl;
	private final String authHeader;
	private final CookieManager cookies = new CookieManager();
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
	protected final Gson gson = new Gson();

	public AppdController(IControllerConfiguration controllerConf) {
		this.baseUrl = (Boolean.TRUE.equals(controllerConf.getControllerSslEnabled()) ? "https" : "http")
				+ "://" + controllerConf.getControllerHostName() + ":" + controllerConf.getControllerPort();
		String user = controllerConf.getControllerUsername() + "@" + controllerConf.getControllerAccount();
		// The header carries Base64 of "username@account:password" and is sent on every request,
		// not only at login.
		this.authHeader = "Basic " + Base64.getEncoder().encodeToString((user + ":" + controllerConf.getControllerPass()).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Logs in; a refused login throws.
	 */
	public void login() throws Throwable {
		call("GET", "/controller/auth?action=login", null);
	}

	/**
	 * The business transactions of the app whose names are in btNames, read with its own session
	 * from the controller the settings name.
	 */
	public static List<BusinessTransaction> getFilteredListOfBizTxnsForApp(IControllerConfiguration controllerConf, ControllerTaskResults connResults, String appName, List<String> btNames) throws Throwable {
		AppdController controller = new AppdController(controllerConf);
		controller.login();
		List<BusinessTransaction> filtered = new ArrayList<BusinessTransaction>();
		// Uses its own session, so this works whether or not AppdControllerHelper.initSetup has
		// run. Names not found are simply absent from the result.
		JsonArray bts = controller.call("GET", "/controller/rest/applications/" + encode(appName) + "/business-transactions?output=JSON", null).getAsJsonArray();
		for (JsonElement bt : bts) {
			BusinessTransaction txn = controller.gson.fromJson(bt, BusinessTransaction.class);
			if (btNames.contains(txn.name)) {
				filtered.add(txn);
			}
		}
		return filtered;
	}

	/**
	 * Sends the request and returns the parsed JSON answer (JSON null when it has none); a status
	 * other than 2xx throws.
	 */
	public JsonElement call(String method, String path, Object body) throws Throwable {
		HttpResponse<String> resp = callForResponse(method, path, body);
		// Example: 201 and 204 pass, while 302 and 401 throw with the answer's body in the
		// message.
		if (resp.statusCode() / 100 != 2) {
			throw new Exception("Controller answered " + method + " " + path + " with HTTP " + resp.statusCode() + " " + resp.body());
		}
		// Callers that read an object from an empty answer get a Gson exception instead.
		return resp.body().isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(resp.body());
	}

	/**
	 * Sends the request and returns the answer, whatever its status.
	 */
	public HttpResponse<String> callForResponse(String method, String path, Object body) throws Throwable {
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(baseUrl + path))
				.header("Authorization", authHeader)
				.header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(gson.toJson(body)));
		// The CSRF token that login left in the cookie store is echoed back as a header on every
		// later request.
		for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
			if (cookie.getName().equals("X-CSRF-TOKEN")) {
				req.header("X-CSRF-TOKEN", cookie.getValue());
			}
		}
		return client.send(req.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static String encode(String pathSegment) {
		// URLEncoder writes a space as "+", which a path segment does not read as a space.
		// Example: "My App" becomes "My%20App".
		return URLEncoder.encode(pathSegment, StandardCharsets.UTF_8).replace("+", "%20");
	}

}
