/* Stand-in for the survey server (a server that cannot be had here), on 127.0.0.1. It answers the
 * endpoints the app calls and works out each reply from the request: sample ingest per station
 * token, remote commands and their results, licence requests (always left pending: it never issues
 * a licence, and refuses import events), app update metadata, package and push events, account
 * sessions, number sign-in and the login pages.
 * Run: java ... server.SurveyServerStandIn [port] [--station NAME=TOKEN] [--user NAME:PASSWORD]
 *          [--release FILE.apk VERSIONCODE VERSIONNAME] */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SurveyServerStandIn implements Closeable {
    final HttpServer http;
    public final Map<String, String> stationTokens = new ConcurrentHashMap<>();
    public final Map<String, Map<String, JSONObject>> samples = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> stationStates = new ConcurrentHashMap<>();
    final Map<String, Deque<JSONObject>> queuedCommands = new ConcurrentHashMap<>();
    final Map<String, String> deliveredCommands = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> commandResults = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> licenseRequests = new ConcurrentHashMap<>();
    public final Map<String, String> users = new ConcurrentHashMap<>();
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    final Map<String, Boolean> usedNumberTokens = new ConcurrentHashMap<>();
    final List<OutputStream> updateListeners = new CopyOnWriteArrayList<>();
    volatile JSONObject release;
    volatile byte[] releaseApk;
    final java.util.concurrent.ScheduledExecutorService keepAlive = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();

    public SurveyServerStandIn(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        // Push listeners get a comment line each second, as event streams keep their links alive.
        keepAlive.scheduleWithFixedDelay(() -> {
            for (OutputStream listener : updateListeners) {
                try { listener.write(": keep-alive\n\n".getBytes(StandardCharsets.UTF_8)); listener.flush(); }
                catch (IOException gone) { updateListeners.remove(listener); }
            }
        }, 1, 1, java.util.concurrent.TimeUnit.SECONDS);
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    // A command for the station, delivered once and valid for ttlMs.
    public String queueCommand(String station, JSONObject command, long ttlMs) throws Exception {
        String id = randomHex(8);
        queuedCommands.computeIfAbsent(station, key -> new ArrayDeque<>())
                .add(new JSONObject().put("id", id).put("station", station)
                        .put("expires", System.currentTimeMillis() + ttlMs).put("command", command));
        return id;
    }

    // Publishes a package: metadata comes from its bytes, and push listeners hear of it at once.
    public void publishRelease(byte[] apk, int versionCode, String versionName, String notes) throws Exception {
        releaseApk = apk;
        release = new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("size", apk.length).put("notes", notes).put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk)));
        for (OutputStream listener : updateListeners) {
            try { listener.write(("data: " + release + "\n\n").getBytes(StandardCharsets.UTF_8)); listener.flush(); }
            catch (IOException gone) { updateListeners.remove(listener); }
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            if (path.equals("/api/ingest") && method.equals("POST")) ingest(exchange);
            else if (path.equals("/api/station-commands")) stationCommands(exchange, query.get("station"));
            else if (path.equals("/api/station-command-result")) commandResult(exchange, query.get("station"));
            else if (path.startsWith("/api/license-requests")) licence(exchange, path.substring("/api/license-requests".length()), method);
            else if (path.startsWith("/api/app-update")) update(exchange, path.substring("/api/app-update".length()));
            else if (path.equals("/api/account")) account(exchange);
            else if (path.equals("/api/auth/number") && method.equals("POST")) numberLogin(exchange);
            else if (path.equals("/login")) loginPage(exchange, method);
            else if (path.equals("/logout")) {
                exchange.getResponseHeaders().add("Set-Cookie", "coverage_session=; Path=/; Max-Age=0");
                sessions.remove(cookie(exchange));
                redirect(exchange, "/login");
            } else if (path.equals("/")) {
                String user = sessions.get(cookie(exchange));
                if (user == null) redirect(exchange, "/login");
                else send(exchange, 200, "text/html", "<html><body><h1>" + user + "</h1><a href=\"/logout\">logout</a></body></html>");
            } else json(exchange, 404, new JSONObject().put("error", "not found"));
        } catch (Exception error) {
            try { json(exchange, 400, new JSONObject().put("error", String.valueOf(error.getMessage()))); } catch (Exception ignored) { }
        } finally {
            if (!exchange.getRequestURI().getPath().equals("/api/app-update/events")) exchange.close();
        }
    }

    boolean stationAuthorized(HttpExchange exchange, String station) {
        String token = station == null ? null : stationTokens.get(station);
        return token != null && ("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    void ingest(HttpExchange exchange) throws Exception {
        JSONObject body = new JSONObject(read(exchange));
        String station = body.getString("station");
        if (!stationAuthorized(exchange, station)) { json(exchange, 401, new JSONObject().put("error", "station token")); return; }
        stationStates.put(station, body.optJSONObject("state") == null ? new JSONObject() : body.getJSONObject("state"));
        Map<String, JSONObject> stored = samples.computeIfAbsent(station, key -> new ConcurrentHashMap<>());
        JSONArray rows = body.getJSONArray("samples"), accepted = new JSONArray();
        int inserted = 0, duplicates = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject sample = rows.getJSONObject(i);
            String id = sample.getString("sample_id");
            if (stored.putIfAbsent(id, sample) == null) inserted++; else duplicates++;
            accepted.put(id);
        }
        json(exchange, 200, new JSONObject().put("accepted", accepted).put("inserted", inserted).put("duplicates", duplicates));
    }

    void stationCommands(HttpExchange exchange, String station) throws Exception {
        if (!stationAuthorized(exchange, station)) { json(exchange, 401, new JSONObject()); return; }
        Deque<JSONObject> queue = queuedCommands.get(station);
        JSONObject command = queue == null ? null : queue.poll();
        if (command != null) deliveredCommands.put(command.getString("id"), station);
        json(exchange, 200, new JSONObject().put("server_now_ms", System.currentTimeMillis()).put("command", command == null ? JSONObject.NULL : command));
    }

    void commandResult(HttpExchange exchange, String station) throws Exception {
        if (!stationAuthorized(exchange, station)) { json(exchange, 401, new JSONObject()); return; }
        JSONObject body = new JSONObject(read(exchange));
        boolean known = station.equals(deliveredCommands.get(body.optString("id"))) && body.has("result");
        if (known) commandResults.put(body.getString("id"), body.getJSONObject("result"));
        json(exchange, 200, new JSONObject().put("accepted", known));
    }

    // Requests are kept and stay pending; nothing here can approve one or issue a licence.
    void licence(HttpExchange exchange, String rest, String method) throws Exception {
        if (rest.isEmpty() && method.equals("POST")) {
            JSONObject body = new JSONObject(read(exchange));
            String id = body.getString("requestId"), token = body.getString("requestToken");
            JSONObject existing = licenseRequests.get(id);
            if (existing != null && !existing.getString("requestToken").equals(token)) { json(exchange, 409, new JSONObject()); return; }
            if (existing == null) licenseRequests.put(id, body.put("status", "pending").put("receivedMs", System.currentTimeMillis()));
            json(exchange, 200, new JSONObject().put("requestId", id).put("status", "pending"));
            return;
        }
        String[] parts = rest.split("/");
        JSONObject request = parts.length > 1 ? licenseRequests.get(parts[1]) : null;
        if (request == null) { json(exchange, 404, new JSONObject()); return; }
        if (!("Bearer " + request.getString("requestToken")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            json(exchange, 401, new JSONObject()); return;
        }
        if (parts.length > 2) { json(exchange, 409, new JSONObject().put("error", "no licence was issued for this request")); return; }
        json(exchange, 200, new JSONObject().put("requestId", parts[1]).put("status", "pending"));
    }

    void update(HttpExchange exchange, String rest) throws Exception {
        JSONObject current = release;
        if (rest.equals("/events")) {
            exchange.getResponseHeaders().add("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            OutputStream output = exchange.getResponseBody();
            output.write(": stand-in\n\n".getBytes(StandardCharsets.UTF_8));
            if (current != null) output.write(("data: " + current + "\n\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
            updateListeners.add(output);
        } else if (current == null || rest.equals("/patch")) json(exchange, 404, new JSONObject());
        else if (rest.equals("/apk")) send(exchange, 200, "application/vnd.android.package-archive", releaseApk);
        else json(exchange, 200, current);
    }

    void account(HttpExchange exchange) throws Exception {
        String user = sessions.get(cookie(exchange));
        if (user == null) { json(exchange, 401, new JSONObject()); return; }
        json(exchange, 200, new JSONObject().put("username", user).put("display_name", user)
                .put("email", user + "@example.com").put("phone", "13800000000"));
    }

    // Accepts each token of the sign-in stand-in once and signs the device's user in.
    void numberLogin(HttpExchange exchange) throws Exception {
        JSONObject body = new JSONObject(read(exchange));
        String token = body.optString("token"), device = exchange.getRequestHeaders().getFirst("X-RSSI-Device-Id");
        if (!token.matches("na-[0-9a-f]{48}") || usedNumberTokens.putIfAbsent(token, true) != null || device == null) {
            json(exchange, 401, new JSONObject().put("ok", false)); return;
        }
        String user = "user-" + device.substring(0, 8).toLowerCase();
        json(exchange, 200, new JSONObject().put("ok", true).put("username", signIn(exchange, user)));
    }

    void loginPage(HttpExchange exchange, String method) throws Exception {
        if (method.equals("POST")) {
            Map<String, String> fields = form(read(exchange));
            String user = fields.get("username"), password = fields.get("password");
            if (user != null && password != null && password.equals(users.get(user))) { signIn(exchange, user); redirect(exchange, "/"); return; }
        }
        send(exchange, method.equals("POST") ? 401 : 200, "text/html", "<html><body><form method=\"post\" action=\"/login\">"
                + "<input name=\"username\"><input name=\"password\" type=\"password\"><button>login</button></form></body></html>");
    }

    String signIn(HttpExchange exchange, String user) {
        String session = randomHex(24);
        sessions.put(session, user);
        exchange.getResponseHeaders().add("Set-Cookie", "coverage_session=" + session + "; Path=/; HttpOnly; SameSite=Strict");
        return user;
    }

    static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) for (String part : header.split(";"))
            if (part.trim().startsWith("coverage_session=")) return part.trim().substring("coverage_session=".length());
        return "";
    }

    static Map<String, String> form(String text) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (text != null) for (String pair : text.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) values.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
        }
        return values;
    }

    static String read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = exchange.getRequestBody()) { input.transferTo(output); }
        return output.toString("UTF-8");
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        exchange.sendResponseHeaders(303, -1);
    }

    static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json", body.toString());
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    static String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return hex(value);
    }

    static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02x", b & 0xFF));
        return text.toString();
    }

    @Override public void close() { keepAlive.shutdownNow(); http.stop(0); }

    public static void main(String[] args) throws Exception {
        SurveyServerStandIn server = new SurveyServerStandIn(args.length > 0 && args[0].matches("\\d+") ? Integer.parseInt(args[0]) : 8080);
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--station")) { String[] pair = args[++i].split("=", 2); server.stationTokens.put(pair[0], pair[1]); }
            else if (args[i].equals("--user")) { String[] pair = args[++i].split(":", 2); server.users.put(pair[0], pair[1]); }
            else if (args[i].equals("--release"))
                server.publishRelease(Files.readAllBytes(Paths.get(args[++i])), Integer.parseInt(args[++i]), args[++i], "");
        }
        System.out.println("survey server stand-in on " + server.url());
        Thread.currentThread().join();
    }
}
