// A small working replacement of the Arise REST API, which can't be had here: an HTTP server on
// 127.0.0.1 that keeps the apps' tags, the registered devices and the recorded events in memory.
package io.arise.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class AriseApi {
	/** One view or conversion that a device sent. */
	public record Event(String app, String tag, String type, String deviceId, long timestamp) {}

	private final String key;
	private final HttpServer server;
	private final Map<String, Map<String, List<String>>> tags = new ConcurrentHashMap<>();
	private final Set<String> devices = ConcurrentHashMap.newKeySet();
	private final List<Event> events = new CopyOnWriteArrayList<>();

	/**
	 * Starts the replacement on a free port of 127.0.0.1.
	 * @param key The User-Auth-Key that requests must carry
	 */
	public static AriseApi start(String key) throws IOException {
		return new AriseApi(key);
	}

	/** Binds and starts the server. */
	private AriseApi(String key) throws IOException {
		this.key = key;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** @return The base URL that the library's arise.baseUrl setting takes */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/apps/";
	}

	/** Gives an app a tag and its variations. */
	public void addTag(String app, String tag, String... variations) {
		tags.computeIfAbsent(app, a -> new ConcurrentHashMap<>()).put(tag, Arrays.asList(variations));
	}

	/** @return The registered devices, each as app/deviceId */
	public Set<String> devices() {
		return devices;
	}

	/** @return The recorded events, in order */
	public List<Event> events() {
		return events;
	}

	/** Stops the server. */
	public void stop() {
		server.stop(0);
	}

	/** Answers one request from the kept state. */
	private void handle(HttpExchange exchange) throws IOException {
		int status = 404;
		String body = "";
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.startsWith("/v2/apps/") ? path.substring(9).split("/") : new String[0];
		Map<String, List<String>> appTags = parts.length > 0 ? tags.getOrDefault(parts[0], Map.of()) : Map.of();
		try {
			if (!key.equals(exchange.getRequestHeaders().getFirst("User-Auth-Key"))) {
				status = 401;
			} else if (method.equals("PUT") && parts.length == 3 && parts[1].equals("devices")) {
				devices.add(parts[0] + "/" + parts[2]);
				status = 200;
			} else if (method.equals("GET") && parts.length == 4 && parts[1].equals("tags")
					&& parts[2].equals("device") && devices.contains(parts[0] + "/" + parts[3])) {
				JSONObject variations = new JSONObject();
				for (Map.Entry<String, List<String>> tag : appTags.entrySet()) {
					List<String> values = tag.getValue();
					variations.put(tag.getKey(), values.get(Math.floorMod(parts[3].hashCode(), values.size())));
				}
				body = variations.toString();
				status = 200;
			} else if (method.equals("POST") && parts.length == 4 && parts[1].equals("tags")
					&& appTags.containsKey(parts[2]) && (parts[3].equals("view") || parts[3].equals("conversion"))) {
				JSONObject event = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String deviceId = event.getString("device_id");
				if (devices.contains(parts[0] + "/" + deviceId)) {
					events.add(new Event(parts[0], parts[2], parts[3], deviceId, event.getLong("timestamp")));
					status = 200;
				}
			}
		} catch (Exception e) {
			status = 400;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
