/*
 * Serves the app's REST calls from JSON held in memory since start(), so setData and the app's own
 * writes change later answers until the next start(). handle records each request's body and
 * headers before routing, so lastBody and lastHeader also see refused requests; socket.io and
 * speed-test requests are never recorded. Every v1 route except handshake, refresh and ping needs
 * a bearer matching a live session's id or access token. authorized() writes the 401 or 403
 * itself. renew() sets both expiries from the current handshake data's expires_in and
 * refresh_expires_in seconds, so setData before a handshake or refresh changes them.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Stand-in for the operator's device-management server (a server that commands other machines),
 * for local runs and tests. HTTP on 127.0.0.1:8765 (system property backend.port), NTP on UDP
 * 127.0.0.1:8123 (ntp.port). It answers the app's REST calls from the JSON files in
 * stubs/backend/data (backend.data) and from what the app sends, plus the IP-location lookup,
 * the speed-test endpoints and file downloads (data/files). A release cycle or lock that the app
 * sets is kept in the device data that v1/device and the bootstrap answer. Replies use the envelope
 * {"data": ..., "error": {"status": "401", ...}}. Tests run it in-process with start()/stop(),
 * change its answers with setData and read what the app sent with lastBody/lastHeader. Its Socket.IO side
 * (SocketIo, under /socket.io/ for a REST session's bearer token) sends remote commands with sendCommand and keeps
 * their answers for lastAnswer.
 */
public final class Backend {

    private static final Gson GSON = new Gson();

    /** GET path -> data file (name without .json) answered inside the envelope. */
    private static final Map<String, String> GETS = Map.ofEntries(
            Map.entry("v1/bootstrap", "bootstrap"),
            Map.entry("v1/configs", "configs"),
            Map.entry("v1/pairing", "pairing"),
            Map.entry("v1/apps", "apps"),
            Map.entry("v1/apps/configs", "appconfigs"),
            Map.entry("v1/apps/persistent", "persistent"),
            Map.entry("v1/release", "release"),
            Map.entry("v1/lock", "lock"),
            Map.entry("v1/debugging", "debugging"),
            Map.entry("v1/reboot", "reboot"),
            Map.entry("v1/roms", "roms"),
            Map.entry("v1/device", "device"),
            Map.entry("v1/permissions", "permissions"),
            Map.entry("v1/help", "help"),
            Map.entry("v1/selfupdate", "selfupdate"));

    /**
     * Write path -> data the body replaces, so later GETs answer what the app set (a registered
     * ROM is what v1/reboot reports until DELETE v1/rom/register clears it).
     */
    private static final Map<String, String> STORES = Map.of(
            "v1/release", "release",
            "v1/release/set", "release",
            "v1/lock", "lock",
            "v1/rom/register", "reboot");

    private static final Map<String, JsonElement> data = new ConcurrentHashMap<>();
    /** Every request to a path, in the order they came. */
    private static final Map<String, List<Request>> requests = new ConcurrentHashMap<>();
    private static final List<Session> sessions = new CopyOnWriteArrayList<>();

    private static HttpServer server;
    private static ExecutorService executor;
    private static Ntp ntp;

    private record Request(String body, Headers headers) {
    }

    /** One handshake: id stays, tokens and expiries renew on refresh. */
    private static final class Session {
        final String id = UUID.randomUUID().toString();
        volatile String accessToken;
        volatile String refreshToken;
        volatile long accessExpiry;
        volatile long refreshExpiry;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("[backend] serving " + dataDir().toAbsolutePath() + " on http://127.0.0.1:"
                + server.getAddress().getPort() + "/ and NTP on udp 127.0.0.1:" + Integer.getInteger("ntp.port", 8123));
    }

    /** Starts both servers with fresh data and no sessions; does nothing when already running. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        data.clear();
        requests.clear();
        sessions.clear();
        SocketIo.reset();
        try (Stream<Path> files = Files.list(dataDir())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = file.getFileName().toString();
                if (name.endsWith(".json")) {
                    data.put(name.substring(0, name.length() - 5), JsonParser.parseString(Files.readString(file)));
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.getInteger("backend.port", 8765)), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-http");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", Backend::handle);
        server.start();
        ntp = new Ntp(Integer.getInteger("ntp.port", 8123));
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            ntp.stop();
            server = null;
        }
    }

    /** Replaces a data file's content (name without .json) until the next start(). */
    public static void setData(String name, String json) {
        data.put(name, JsonParser.parseString(json));
    }

    /** The last request body sent to path (e.g. "v1/status"), or null if none came. */
    public static String lastBody(String path) {
        Request request = last(path);
        return request == null ? null : request.body();
    }

    /** Every request body sent to path, in the order they came. */
    public static List<String> bodies(String path) {
        return requests.getOrDefault(strip(path), List.of()).stream().map(Request::body).toList();
    }

    public static String lastHeader(String path, String name) {
        Request request = last(path);
        return request == null ? null : request.headers().getFirst(name);
    }

    private static Request last(String path) {
        List<Request> sent = requests.getOrDefault(strip(path), List.of());
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /** Sends a remote_assistance_command_request to the connected sockets; returns how many. */
    public static int sendCommand(String json) {
        return SocketIo.sendCommand(json);
    }

    /** The last remote_assistance_command_response to the action, or null if none came. */
    public static String lastAnswer(String actionId) {
        return SocketIo.lastAnswer(actionId);
    }

    private static String strip(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private static Path dataDir() {
        return Paths.get(System.getProperty("backend.data", "stubs/backend/data"));
    }

    private static void handle(HttpExchange exchange) {
        String method = exchange.getRequestMethod();
        String path = strip(exchange.getRequestURI().getPath());
        try {
            if (path.startsWith("socket.io/")) {
                if (authorized(exchange) != null) {
                    SocketIo.handle(exchange);
                }
                return;
            }
            if (path.startsWith("speedtest/")) {
                speedTest(exchange, path);
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.computeIfAbsent(path, key -> new CopyOnWriteArrayList<>())
                    .add(new Request(body, exchange.getRequestHeaders()));
            route(exchange, method, path, body);
            System.out.println("[backend] " + method + " /" + path + " -> " + exchange.getResponseCode());
        } catch (Exception e) {
            System.out.println("[backend] " + method + " /" + path + " failed: " + e);
        } finally {
            exchange.close();
        }
    }

    private static void route(HttpExchange exchange, String method, String path, String body) throws IOException {
        if (path.equals("v1/handshake") && method.equals("POST")) {
            handshake(exchange);
        } else if (path.equals("v1/refresh") && method.equals("POST")) {
            refresh(exchange, body);
        } else if (path.equals("v1/ping")) {
            send(exchange, 200, new JsonObject());
        } else if (path.equals("json")) {
            send(exchange, 200, data.get("location"));
        } else if (path.startsWith("files/")) {
            download(exchange, dataDir().resolve("files").resolve(path.substring(6)).normalize());
        } else if (path.startsWith("v1/") && authorized(exchange) != null) {
            if (method.equals("GET")) {
                get(exchange, path);
            } else if (path.equals("v1/push/set")) {
                // NotificationApi takes the PushyData back without the envelope.
                send(exchange, 200, JsonParser.parseString(body));
            } else {
                JsonElement sent = body.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(body);
                if (path.startsWith("v1/release")) {
                    // The chosen early access program's name comes back as the release cycle label.
                    for (JsonElement program : data.get("bootstrap").getAsJsonObject().getAsJsonObject("ui")
                            .getAsJsonArray("earlyPrograms")) {
                        if (program.getAsJsonObject().get("id").equals(sent.getAsJsonObject().get("releaseCycle"))) {
                            sent.getAsJsonObject().add("releaseCycleLabel", program.getAsJsonObject().get("name"));
                        }
                    }
                    setDevice("releaseCycle", sent.getAsJsonObject().get("releaseCycle"));
                    setDevice("releaseCycleLabel", sent.getAsJsonObject().get("releaseCycleLabel"));
                } else if (path.equals("v1/lock")) {
                    setDevice("locked", sent.getAsJsonObject().get("isLocked"));
                }
                if (STORES.containsKey(path)) {
                    data.put(STORES.get(path), sent);
                }
                send(exchange, 200, envelope(sent, null));
            }
        } else if (!path.startsWith("v1/")) {
            send(exchange, 404, envelope(null, error(404, "Not Found", "No route /" + path)));
        }
    }

    /** Keeps what the app set in the device data that v1/device and the bootstrap answer. */
    private static void setDevice(String field, JsonElement value) {
        data.get("device").getAsJsonObject().add(field, value);
        JsonObject device = data.get("bootstrap").getAsJsonObject().getAsJsonObject("device");
        if (device != null) {
            device.add(field, value);
        }
    }

    private static void get(HttpExchange exchange, String path) throws IOException {
        if (GETS.containsKey(path)) {
            send(exchange, 200, envelope(data.get(GETS.get(path)), null));
        } else if (path.equals("v1/configs/release")) {
            JsonObject configs = data.get("configs").deepCopy().getAsJsonObject();
            configs.add("releaseData", data.get("release"));
            send(exchange, 200, envelope(configs, null));
        } else if (path.startsWith("v1/roms/")) {
            String cascadeId = path.substring(8);
            JsonArray roms = new JsonArray();
            for (JsonElement rom : data.get("roms").getAsJsonObject().getAsJsonArray("roms")) {
                if (cascadeId.equals(rom.getAsJsonObject().get("id").getAsString())) {
                    roms.add(rom);
                }
            }
            JsonObject response = new JsonObject();
            response.add("roms", roms);
            send(exchange, 200, envelope(response, null));
        } else if (path.startsWith("v1/files/")) {
            JsonElement file = data.get("files").getAsJsonObject().get(path.substring(9));
            if (file == null) {
                send(exchange, 404, envelope(null, error(404, "Not Found", "No file " + path.substring(9))));
            } else {
                send(exchange, 200, envelope(file, null));
            }
        } else {
            send(exchange, 404, envelope(null, error(404, "Not Found", "No route /" + path)));
        }
    }

    /**
     * Handshake by the Mac-Address and Serial-Number headers. data/handshake.json holds the token
     * lifetimes and the lock terms; "authorized": false refuses every device with 401 and the
     * lock terms (lock, gracePeriod, timeout) in data.
     */
    private static void handshake(HttpExchange exchange) throws IOException {
        JsonObject terms = data.get("handshake").getAsJsonObject();
        String mac = exchange.getRequestHeaders().getFirst("Mac-Address");
        String serial = exchange.getRequestHeaders().getFirst("Serial-Number");
        if (mac == null || mac.isEmpty() || serial == null || serial.isEmpty()
                || !terms.get("authorized").getAsBoolean()) {
            JsonObject refused = new JsonObject();
            refused.add("lock", terms.get("lock"));
            refused.add("gracePeriod", terms.get("gracePeriod"));
            refused.add("timeout", terms.get("timeout"));
            send(exchange, 401, envelope(refused, error(401, "Unauthorized", "Device not authorized")));
            return;
        }
        Session session = new Session();
        sessions.add(session);
        send(exchange, 200, envelope(renew(session, terms), null));
    }

    /**
     * Renews a session found by the form field refresh_token (AuthApi) or else by the bearer
     * token (the session id or access token); 401 when unknown or its refresh time is over.
     */
    private static void refresh(HttpExchange exchange, String body) throws IOException {
        String refreshToken = null;
        for (String field : body.split("&")) {
            if (field.startsWith("refresh_token=")) {
                refreshToken = URLDecoder.decode(field.substring(14), StandardCharsets.UTF_8);
            }
        }
        Session session = null;
        for (Session candidate : sessions) {
            if (refreshToken != null ? refreshToken.equals(candidate.refreshToken) : matches(exchange, candidate)) {
                session = candidate;
            }
        }
        if (session == null || System.currentTimeMillis() >= session.refreshExpiry) {
            send(exchange, 401, envelope(null, error(401, "Unauthorized", "Refresh refused")));
            return;
        }
        send(exchange, 200, envelope(renew(session, data.get("handshake").getAsJsonObject()), null));
    }

    private static JsonObject renew(Session session, JsonObject terms) {
        long now = System.currentTimeMillis();
        session.accessToken = UUID.randomUUID().toString();
        session.refreshToken = UUID.randomUUID().toString();
        session.accessExpiry = now + terms.get("expires_in").getAsLong() * 1000;
        session.refreshExpiry = now + terms.get("refresh_expires_in").getAsLong() * 1000;
        JsonObject handshake = terms.deepCopy();
        handshake.remove("authorized");
        handshake.addProperty("id", session.id);
        handshake.addProperty("access_token", session.accessToken);
        handshake.addProperty("refresh_token", session.refreshToken);
        return handshake;
    }

    private static boolean matches(HttpExchange exchange, Session session) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        return token.equals(session.id) || token.equals(session.accessToken);
    }

    /** The caller's session; otherwise answers 401 (unknown token) or 403 (expired) and returns null. */
    private static Session authorized(HttpExchange exchange) throws IOException {
        for (Session session : sessions) {
            if (matches(exchange, session)) {
                if (System.currentTimeMillis() < session.accessExpiry) {
                    return session;
                }
                send(exchange, 403, envelope(null, error(403, "Forbidden", "Token expired")));
                return null;
            }
        }
        send(exchange, 401, envelope(null, error(401, "Unauthorized", "Unknown token")));
        return null;
    }

    /** Both error shapes the app reads: NewResponse's Error and ApiError. */
    private static JsonObject error(int status, String title, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", String.valueOf(status));
        error.addProperty("statusCode", String.valueOf(status));
        error.addProperty("code", String.valueOf(status));
        error.addProperty("title", title);
        error.addProperty("message", message);
        error.addProperty("additionalErrorInfo", message);
        return error;
    }

    private static JsonObject envelope(JsonElement content, JsonObject error) {
        JsonObject envelope = new JsonObject();
        envelope.add("data", content);
        envelope.add("error", error);
        return envelope;
    }

    private static void send(HttpExchange exchange, int code, JsonElement json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void download(HttpExchange exchange, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, envelope(null, error(404, "Not Found", "No file " + file.getFileName())));
            return;
        }
        String type = file.toString().endsWith(".apk") ? "application/vnd.android.package-archive"
                : Files.probeContentType(file);
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(200, Files.size(file));
        Files.copy(file, exchange.getResponseBody());
    }

    /** The speed-test server: garbage (download), empty (upload sink and ping) and getIP. */
    private static void speedTest(HttpExchange exchange, String path) throws IOException {
        switch (path) {
            case "speedtest/garbage" -> {
                String query = exchange.getRequestURI().getQuery();
                long mebibytes = query != null && query.startsWith("ckSize=") ? Long.parseLong(query.substring(7)) : 4;
                exchange.sendResponseHeaders(200, mebibytes << 20);
                // The chunk stays all zeros, unlike a speed-test server that sends random bytes.
                // Any compression on the path would therefore make the measured download faster.
                byte[] chunk = new byte[1 << 20];
                OutputStream out = exchange.getResponseBody();
                for (long i = 0; i < mebibytes; i++) {
                    out.write(chunk);
                }
            }
            case "speedtest/empty" -> {
                exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
                exchange.sendResponseHeaders(200, -1);
            }
            case "speedtest/getIP" -> {
                JsonObject ip = new JsonObject();
                ip.addProperty("processedString", "127.0.0.1 - localhost");
                ip.addProperty("rawIspInfo", "");
                send(exchange, 200, ip);
            }
            default -> send(exchange, 404, envelope(null, error(404, "Not Found", "No route /" + path)));
        }
    }
}
