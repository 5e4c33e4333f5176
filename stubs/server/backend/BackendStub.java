// Stand-in for the SDK's backend (android.backend.example and android.service.example): an HTTPS
// server on 127.0.0.1:443 that keeps the users, events and crashes it receives and answers as the
// SDK expects. Its key store is the trust store that the build names (stubs/server/backend.p12).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStub {
	private static BackendStub running;
	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	private final Map<String, List<JSONObject>> received = new HashMap<String, List<JSONObject>>();

	/** Starts the server once; later calls return the running one. */
	public static synchronized BackendStub start() throws Exception {
		if (running != null)
			return running;
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		final BackendStub backend = new BackendStub();
		server.createContext("/", exchange -> backend.handle(exchange));
		server.start();
		running = backend;
		return backend;
	}

	/** The items stored from path (/events or /crashes) for that app_id. */
	public synchronized List<JSONObject> received(String path, String appId) {
		List<JSONObject> items = received.get(path + " " + appId);
		return items == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(items);
	}

	public synchronized JSONObject user(String uId) {
		return users.get(uId);
	}

	private void handle(HttpExchange exchange) throws IOException {
		JSONObject reply;
		try {
			reply = answer(exchange.getRequestURI().getPath(), readForm(exchange.getRequestBody()));
		} catch (JSONException e) {
			reply = status(400, "malformed JSON: " + e.getMessage());
		} catch (Exception e) {
			reply = status(500, e.toString());
		}
		byte[] body = reply.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized JSONObject answer(String path, Map<String, String> form) throws JSONException {
		String appId = form.get("app_id");
		if (appId == null || appId.isEmpty())
			return status(400, "app_id is required");
		if (path.equals("/users")) {
			String uId = "user-" + (users.size() + 1);
			JSONObject user = new JSONObject(form).put("uId", uId).put("custom_data", new JSONObject(form.get("custom_data")));
			users.put(uId, user);
			System.out.println("backend " + path + " created " + user);
			return status(200, "user created").put("data", new JSONObject().put("uId", uId).put("screens", new JSONArray()));
		}
		if (path.equals("/users_put")) {
			JSONObject user = users.get(form.get("uId"));
			if (user == null)
				return status(404, "unknown uId " + form.get("uId"));
			user.put("mId", form.get("mId")).put("custom_data", new JSONObject(form.get("custom_data")));
			System.out.println("backend " + path + " updated " + user);
			return status(200, "user updated");
		}
		if (path.equals("/events") || path.equals("/crashes")) {
			String data = form.get("data");
			if (data == null || data.isEmpty())
				return status(400, "data is required");
			JSONArray items = new JSONArray(data);
			String key = path + " " + appId;
			if (!received.containsKey(key))
				received.put(key, new ArrayList<JSONObject>());
			for (int i = 0; i < items.length(); i++)
				received.get(key).add(items.getJSONObject(i));
			System.out.println("backend " + path + " app_id " + appId + " stored " + items);
			return status(200, items.length() + " stored");
		}
		return status(404, "no such endpoint " + path);
	}

	private static JSONObject status(int code, String message) {
		try {
			return new JSONObject().put("status", new JSONObject().put("code", code).put("message", message));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; )
			body.write(buffer, 0, n);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}
}
