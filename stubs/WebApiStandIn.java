/*
 * Stand-in for the vendor's web API, which can't be had here: a small working server on
 * 127.0.0.1 that serves /login, /authorization, /terms, /report and /upload as the library
 * calls them. It runs in-process for the tests and the example.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebApiStandIn {
    private final HttpServer server;
    /** clientId → {secret, name} */
    private final Map<String, String[]> clients = new HashMap<>();
    /** "user client sc" for each user who accepted a client's terms for that sc. */
    private final Set<String> accepted = new HashSet<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** user → phone data id → the uploaded row */
    private final Map<String, Map<String, JSONObject>> rows = new HashMap<>();
    /** The terms text that a user accepts with OK. */
    public volatile String terms = "I agree that my blood pressure readings are stored and shared with this app.";

    /** Starts on 127.0.0.1 at this port (0: any free one). */
    public WebApiStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void addClient(String id, String secret, String name) {
        clients.put(id, new String[] { secret, name });
    }

    /** The address to put in the "Host" preference. */
    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The rows that this user uploaded, each once. */
    public synchronized List<JSONObject> rows(String user) {
        return new ArrayList<>(rows.getOrDefault(user, new HashMap<>()).values());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String reply;
        synchronized (this) {
            reply = answer(path, form);
        }
        System.out.println("[web API] " + path + " " + form.getOrDefault("username", "") + " -> " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(path.matches("/(login|authorization|terms|report|upload)") ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> form) {
        String[] client = clients.get(form.get("clientId"));
        boolean clientOk = client != null && client[0].equals(form.get("clientSecret"));
        String user = form.get("username");
        String grant = user + " " + form.get("clientId") + " " + form.get("sc");
        switch (path) {
            case "/login":
                if (!clientOk) {
                    return "{\"result\":5}";
                }
                return accepted.contains(grant) ? loggedIn(user) : "{\"result\":33}";
            case "/authorization":
                if (!clientOk) {
                    return "{\"result\":5}";
                }
                return "{\"title\":" + quote("Authorize " + client[1]) + ",\"message\":"
                        + quote(client[1] + " asks for your consent. ") + ",\"fields\":[{\"name\":\"Client\",\"value\":"
                        + quote(client[1]) + "},{\"name\":\"Access\",\"value\":"
                        + quote("your blood pressure measurements (" + form.get("clientId") + ")") + "}]}";
            case "/terms":
                return "{\"text\":" + quote(terms) + "}";
            case "/report":
                if (!clientOk) {
                    return "{\"result\":5}";
                }
                if (!terms.equals(form.get("text"))) {
                    return "{\"result\":6}";
                }
                accepted.add(grant);
                return loggedIn(user);
            case "/upload":
                return upload(user, form.get("accessToken"), form.get("records"));
            default:
                return "";
        }
    }

    private String loggedIn(String user) {
        String token = UUID.randomUUID().toString();
        tokens.put(user, token);
        return "{\"result\":1,\"accessToken\":" + quote(token) + ",\"refreshToken\":"
                + quote(UUID.randomUUID().toString()) + "}";
    }

    private String upload(String user, String token, String records) {
        if (token == null || !token.equals(tokens.get(user))) {
            return "{\"result\":5,\"saved\":0}";
        }
        Map<String, JSONObject> saved = rows.computeIfAbsent(user, u -> new LinkedHashMap<>());
        int count = 0;
        try {
            JSONArray uploaded = new JSONArray(records);
            for (int i = 0; i < uploaded.length(); i++) {
                JSONObject fields = uploaded.getJSONObject(i);
                if (saved.putIfAbsent(fields.getString("bpPhoneDataID"), fields) == null) {
                    count++;
                    System.out.println("[web API] saved for " + user + ": " + fields);
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return "{\"result\":1,\"saved\":" + count + "}";
    }

    /** A JSON string. */
    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
