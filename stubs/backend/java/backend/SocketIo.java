/*
 * handle takes the Engine.IO handshake, long-poll GETs and packet POSTs for each sid. sendCommand,
 * CONNECT replies and acks only queue text on a client's out queue. The client's next GET drains
 * that queue, joined by the record separator, or sends a ping after 25 s.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend's Socket.IO 4 side (Engine.IO 4 over HTTP long-polling, no upgrade offered) under /socket.io/ on the
 * REST port, as the app's socket.io-client 2.x reaches it. It sends remote_assistance_command_request to the
 * connected clients, keeps each remote_assistance_command_response by its remote_action_id and acknowledges
 * heartbeat.
 */
final class SocketIo {

    private static final String SEPARATOR = "\u001e";
    private static final long PING_INTERVAL = 25000;
    private static final long PING_TIMEOUT = 20000;
    /** Socket.IO packet: type, optional namespace, optional ack id, JSON data. */
    private static final Pattern PACKET = Pattern.compile("(\\d)(/[^,]*,)?(\\d*)(.*)", Pattern.DOTALL);

    private static final class Client {
        final BlockingQueue<String> out = new LinkedBlockingQueue<>();
        volatile boolean connected;
        volatile long lastSeen = System.currentTimeMillis();
    }

    private static final Map<String, Client> clients = new ConcurrentHashMap<>();
    private static final Map<String, JsonElement> answers = new ConcurrentHashMap<>();

    private SocketIo() {
    }

    static void reset() {
        clients.clear();
        answers.clear();
    }

    /** Sends the command to every client connected and heard from lately; returns how many. */
    static int sendCommand(String json) {
        long now = System.currentTimeMillis();
        // Clients are dropped only here, once unseen for 45 s. Unlike a Socket.IO server, nothing
        // closes a session whose pong is late.
        clients.values().removeIf(client -> now - client.lastSeen > PING_INTERVAL + PING_TIMEOUT);
        JsonArray event = new JsonArray();
        event.add("remote_assistance_command_request");
        event.add(JsonParser.parseString(json));
        int sent = 0;
        for (Client client : clients.values()) {
            if (client.connected) {
                client.out.add("42" + event);
                sent++;
            }
        }
        return sent;
    }

    static String lastAnswer(String actionId) {
        JsonElement answer = answers.get(actionId);
        return answer == null ? null : answer.toString();
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI());
        String sid = query.get("sid");
        if (!"4".equals(query.get("EIO")) || !"polling".equals(query.get("transport"))) {
            send(exchange, 400, "{\"code\":0,\"message\":\"Transport unknown\"}");
        } else if (sid == null) {
            sid = UUID.randomUUID().toString();
            clients.put(sid, new Client());
            send(exchange, 200, "0{\"sid\":\"" + sid + "\",\"upgrades\":[],\"pingInterval\":" + PING_INTERVAL
                    + ",\"pingTimeout\":" + PING_TIMEOUT + ",\"maxPayload\":1000000}");
        } else if (!clients.containsKey(sid)) {
            send(exchange, 400, "{\"code\":1,\"message\":\"Session ID unknown\"}");
        } else if (exchange.getRequestMethod().equals("GET")) {
            poll(exchange, clients.get(sid));
        } else {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String packet : body.split(SEPARATOR)) {
                receive(sid, clients.get(sid), packet);
            }
            send(exchange, 200, "ok");
        }
    }

    /** Waits for packets to send, or pings after the ping interval. */
    private static void poll(HttpExchange exchange, Client client) throws IOException {
        client.lastSeen = System.currentTimeMillis();
        String packet;
        try {
            packet = client.out.poll(PING_INTERVAL, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return;
        }
        StringBuilder payload = new StringBuilder(packet == null ? "2" : packet);
        while ((packet = client.out.poll()) != null) {
            payload.append(SEPARATOR).append(packet);
        }
        send(exchange, 200, payload.toString());
    }

    /** One Engine.IO packet: 1 close, 3 pong, 4 a Socket.IO packet. */
    private static void receive(String sid, Client client, String packet) {
        client.lastSeen = System.currentTimeMillis();
        if (packet.startsWith("1")) {
            clients.remove(sid);
        } else if (packet.startsWith("4")) {
            Matcher matcher = PACKET.matcher(packet.substring(1));
            if (!matcher.matches()) {
                return;
            }
            switch (matcher.group(1)) {
                case "0" -> {
                    client.connected = true;
                    // The CONNECT packet's namespace is ignored and the reply names none, unlike
                    // Socket.IO, which answers on the namespace asked for.
                    client.out.add("40{\"sid\":\"" + UUID.randomUUID() + "\"}");
                }
                case "1" -> client.connected = false;
                case "2" -> event(client, matcher.group(3), JsonParser.parseString(matcher.group(4)).getAsJsonArray());
                // Acks, errors and binary packets from the client are dropped, where a Socket.IO
                // server would process them.
                default -> {
                }
            }
        }
    }

    private static void event(Client client, String ackId, JsonArray event) {
        String name = event.get(0).getAsString();
        System.out.println("[backend] socket " + name + (event.size() > 1 ? " " + event.get(1) : ""));
        if (name.equals("remote_assistance_command_response")) {
            JsonElement answer = event.get(1);
            answers.put(answer.getAsJsonObject().get("remote_action_id").getAsString(), answer);
        }
        if (!ackId.isEmpty()) {
            client.out.add("43" + ackId + "[]");
        }
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String field : uri.getRawQuery().split("&")) {
                int equals = field.indexOf('=');
                if (equals > 0) {
                    query.put(field.substring(0, equals), field.substring(equals + 1));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
