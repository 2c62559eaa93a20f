package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the HTTP API (http://api.example:808/api.htm and
 * http://server.example:8889/pushOffline), written from the request classes of
 * com.pelnelor.sdk.push.request, on 127.0.0.1:PORT beside a PushStub whose state it shares: a cid
 * is a session the PushStub gave, and a cid's offline messages are the pushes it kept for it.
 * POST /api.htm answers by the JSON's "action": uidget gives one stable uid per tuid, tagset and
 * tagsetslot store the tags per cid, ReportOffLineTasks removes the reported task_ids from the
 * kept messages. GET /pushOffline?cid=C&row=N answers at most N of C's kept messages, oldest
 * first. resultCode 1000 is success; 1001 answers a cid that the PushStub never gave and a
 * request that its action cannot take. PushStub's main starts it on its second port.
 */
public class ApiStub implements HttpHandler {

	/** the uids given, by tuid */
	public final Map<String, Long> uids = new ConcurrentHashMap<String, Long>();
	/** the JSON arrays stored, by cid: tagset's tags and tagsetslot's tags_slot */
	public final Map<Long, String> tags = new ConcurrentHashMap<Long, String>();
	public final Map<Long, String> slots = new ConcurrentHashMap<Long, String>();
	private final PushStub push;
	private final HttpServer server;

	public ApiStub(PushStub push, int port) throws IOException {
		this.push = push;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api.htm", this);
		server.createContext("/pushOffline", this);
		server.start();
	}

	public final int getPort() {
		return server.getAddress().getPort();
	}

	public final void close() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		JSONObject answer = new JSONObject();
		try {
			answer.put("resultCode", 1001);
			if (exchange.getHttpContext().getPath().equals("/pushOffline")) {
				offline(exchange.getRequestURI().getRawQuery(), answer);
			} else {
				api(new JSONObject(read(exchange.getRequestBody())), answer);
			}
		} catch (Exception bad) {
			System.out.println("api: " + bad);
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private void api(JSONObject request, JSONObject answer) throws JSONException {
		long cid = request.optLong("cid", -1);
		String action = request.optString("action");
		if (!push.sessions.containsKey(cid)) {
			return;
		} else if (action.equals("uidget") && request.has("tuid")) {
			String tuid = request.getString("tuid");
			synchronized (uids) {
				if (!uids.containsKey(tuid)) {
					uids.put(tuid, uids.size() + 1L);
				}
			}
			answer.put("returnObject", new JSONObject().put("uid", uids.get(tuid)));
		} else if (action.equals("tagset")) {
			tags.put(cid, request.optString("tags", "[]"));
		} else if (action.equals("tagsetslot") && request.has("tags_slot")) {
			slots.put(cid, request.getString("tags_slot"));
		} else if (action.equals("ReportOffLineTasks")) {
			JSONArray ids = request.optJSONArray("task_ids");
			synchronized (push.offline) {
				Map<String, String> kept = push.offline.get(cid);
				for (int i = 0; kept != null && ids != null && i < ids.length(); i++) {
					kept.remove(ids.getString(i));
				}
			}
		} else {
			return;
		}
		answer.put("resultCode", 1000);
		System.out.println("api: " + action + " " + cid);
	}

	private void offline(String query, JSONObject answer) throws JSONException {
		long cid = -1;
		int row = 0;
		for (String pair : query.split("&")) {
			if (pair.startsWith("cid=")) {
				cid = Long.parseLong(pair.substring(4));
			} else if (pair.startsWith("row=")) {
				row = Integer.parseInt(pair.substring(4));
			}
		}
		if (!push.sessions.containsKey(cid)) {
			return;
		}
		JSONArray tasks = new JSONArray();
		synchronized (push.offline) {
			Map<String, String> kept = push.offline.get(cid);
			if (kept != null) {
				for (Map.Entry<String, String> message : kept.entrySet()) {
					if (tasks.length() == row) {
						break;
					}
					tasks.put(new JSONObject().put("guid", message.getKey()).put("content", message.getValue()).put("cid_", cid));
				}
			}
		}
		answer.put("offlineTask", tasks).put("resultCode", 1000);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			body.write(buf, 0, n);
		}
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}
}
