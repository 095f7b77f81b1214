// Stand-in for the app's backend API, which can't be had here: a small HTTP server on 127.0.0.1
// that does the work behind RestServiceFactory's three calls under /api/ and prints each request.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {
    /** Registered device tokens; a device's id is its index plus one. */
    public final List<String> tokens = new ArrayList<>();
    /** Whether each device's badge is cleared, by id. */
    public final Map<Integer, Boolean> badgeCleared = new HashMap<>();
    public volatile int requestsHandled;
    private final String latestRelease;
    private final HttpServer server;

    /** latestRelease is the JSON of the release that release-trackers/latest answers, or null. */
    public ApiServer(String latestRelease) throws IOException {
        this.latestRelease = latestRelease;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(5);
        JsonObject body = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        if (body == null) {
            body = new JsonObject();
        }
        String token = body.has("deviceToken") ? body.get("deviceToken").getAsString() : "";
        int status = 404;
        String answer = "";
        if (request.equals("POST notifications/create")) {
            status = 400;
            if (!token.isEmpty()) {
                if (!tokens.contains(token)) {
                    tokens.add(token);
                }
                status = 200;
                answer = "{\"id\":" + (tokens.indexOf(token) + 1) + "}";
            }
        } else if (request.equals("PUT notifications/badge")) {
            int id = body.has("id") ? body.get("id").getAsInt() : 0;
            if (id > 0 && id <= tokens.size() && tokens.get(id - 1).equals(token)) {
                status = 200;
                badgeCleared.put(id, "clearBadge=true".equals(exchange.getRequestURI().getQuery()));
            }
        } else if (request.equals("GET release-trackers/latest") && latestRelease != null) {
            status = 200;
            answer = latestRelease;
        }
        System.out.println("backend: " + request + " " + body + " -> " + status + " " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        requestsHandled++;
    }
}
