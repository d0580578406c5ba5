// Stand-in for the app's HTTPS mobile backend, which can't be had here. Plain Java, no libraries:
// it serves one account's car conversations from a seed JSON file over HTTPS on a localhost port,
// with a self-signed certificate it makes with the JDK's keytool, and does the work for real.
// Run: java stubs/car-backend/com/midetia/stubs/CarBackend.java SEED [PORT] [DIR]
package com.midetia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CarBackend {
    private static final char[] PASSWORD = "car-backend".toCharArray();
    private final Map<String, Object> account;
    private final Map<String, List<Map<String, Object>>> conversations = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> sessions = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> receipts = new LinkedHashMap<>();
    private final HttpsServer server;
    public final String baseUrl;
    public final File trustStore;
    private int nextMessage = 1;

    @SuppressWarnings("unchecked")
    public CarBackend(File seed, int port, File directory) throws Exception {
        Map<String, Object> data = (Map<String, Object>) new Json(Files.readString(seed.toPath())).value();
        account = (Map<String, Object>) data.get("account");
        Map<String, Object> channels = (Map<String, Object>) data.get("channels");
        for (String channel : List.of("menshin", "business")) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Object item : (List<Object>) channels.get(channel)) list.add(seedConversation(channel, (Map<String, Object>) item));
            conversations.put(channel, list);
        }
        directory.mkdirs();
        File keys = new File(directory, "car-backend-keys.p12");
        trustStore = new File(directory, "car-backend-trust.p12");
        // The certificate is made once per directory, so clients that already trust it keep doing so.
        if (!keys.isFile() || !trustStore.isFile()) {
            keys.delete();
            trustStore.delete();
            File cert = new File(directory, "car-backend.crt");
            keytool("-genkeypair", "-alias", "car", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-keystore", keys.getPath(), "-storetype", "PKCS12");
            keytool("-exportcert", "-alias", "car", "-keystore", keys.getPath(), "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "car", "-file", cert.getPath(),
                    "-keystore", trustStore.getPath(), "-storetype", "PKCS12");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keys)) { store.load(input, PASSWORD); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v1/car/", this::handle);
        server.start();
        baseUrl = "https://localhost:" + server.getAddress().getPort();
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(List.of(args));
        command.addAll(List.of("-storepass", new String(PASSWORD)));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> seedConversation(String channel, Map<String, Object> seed) {
        Map<String, Object> conversation = new LinkedHashMap<>(seed);
        conversation.put("channel", channel);
        conversation.putIfAbsent("eligible", true);
        List<Map<String, Object>> messages = new ArrayList<>();
        long at = System.currentTimeMillis() - 60_000;
        for (Object item : (List<Object>) seed.getOrDefault("messages", List.of())) {
            Map<String, Object> message = new LinkedHashMap<>((Map<String, Object>) item);
            message.putIfAbsent("id", "msg-" + nextMessage++);
            message.putIfAbsent("kind", "text");
            message.putIfAbsent("direction", "incoming");
            message.putIfAbsent("status", "sent");
            message.putIfAbsent("read", false);
            message.putIfAbsent("receivedAt", at += 1_000);
            messages.add(message);
        }
        conversation.put("messages", messages);
        conversation.put("replies", new ArrayList<Map<String, Object>>());
        return conversation;
    }

    /** Mints a session for one channel, valid for an hour; this is what the car module's configure takes. */
    public synchronized Map<String, Object> newSession(String channel) {
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("channel", channel);
        session.put("baseUrl", baseUrl);
        session.put("token", "car_" + Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
        session.put("sessionId", "session-" + UUID.randomUUID());
        session.put("senderId", account.get("senderId"));
        session.put("sender", account.get("sender"));
        session.put("userId", account.get("userId"));
        session.put("displayName", account.get("displayName"));
        session.put("expiresAt", System.currentTimeMillis() + 3_600_000L);
        session.put("favouriteRecipientIds", new ArrayList<>());
        sessions.put((String) session.get("token"), new LinkedHashMap<>(session));
        return session;
    }

    public synchronized boolean revoked(String token) {
        return !sessions.containsKey(token);
    }

    public synchronized List<Map<String, Object>> conversations(String channel) {
        return conversations.get(channel);
    }

    /** A new incoming message from the conversation's peer, as a push would announce it. */
    public synchronized Map<String, Object> receive(String channel, String conversationId, String text) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("text", text);
        List<Object> seed = new ArrayList<>(List.of(message));
        Map<String, Object> conversation = find(channel, conversationId);
        Map<String, Object> fresh = seedConversation(channel, Map.of("messages", seed));
        @SuppressWarnings("unchecked")
        Map<String, Object> added = ((List<Map<String, Object>>) fresh.get("messages")).get(0);
        added.put("receivedAt", System.currentTimeMillis());
        messages(conversation).add(added);
        return added;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status;
        Object body;
        try {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            Map<String, Object> session = header == null ? null : sessions.get(header.replaceFirst("^Bearer ", ""));
            if (session == null || ((Number) session.get("expiresAt")).longValue() <= System.currentTimeMillis()) {
                status = 401;
                body = Map.of("error", "unauthorized");
            } else {
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Object[] answer = route(session, exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        request.isEmpty() ? Map.of() : new Json(request).value());
                status = (Integer) answer[0];
                body = answer[1];
            }
        } catch (RuntimeException error) {
            status = 400;
            body = Map.of("error", String.valueOf(error.getMessage()));
        }
        if (status == 204) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
        }
        exchange.close();
    }

    @SuppressWarnings("unchecked")
    private Object[] route(Map<String, Object> session, String method, String path, Object request) {
        String channel = (String) session.get("channel");
        Map<String, Object> input = (Map<String, Object>) request;
        if (method.equals("GET") && path.equals("/v1/car/inbox")) return new Object[] {200, inbox(session)};
        if (method.equals("DELETE") && path.equals("/v1/car/session")) {
            sessions.remove((String) session.get("token"));
            return new Object[] {204, null};
        }
        if (method.equals("GET") && path.startsWith("/v1/car/attempts/")) {
            Map<String, Object> receipt = receipts.get(path.substring("/v1/car/attempts/".length()));
            if (receipt == null || !channel.equals(receipt.get("channel"))) return new Object[] {404, Map.of("error", "unknown attempt")};
            return new Object[] {200, receipt(receipt)};
        }
        if (!method.equals("POST")) return new Object[] {404, Map.of("error", "not found")};
        Map<String, Object> conversation = find(channel, (String) input.get("conversationId"));
        if (conversation == null) return new Object[] {404, Map.of("error", "unknown conversation")};
        List<Object> ids = (List<Object>) input.getOrDefault("messageIds", List.of());
        int changed = 0;
        switch (path) {
            case "/v1/car/ack":
                for (Map<String, Object> message : messages(conversation)) {
                    if (ids.contains(message.get("id")) && "incoming".equals(message.get("direction"))
                            && List.of("accepted", "sent").contains(message.get("status"))) {
                        message.put("status", "delivered");
                        changed++;
                    }
                }
                return new Object[] {200, Map.of("acknowledged", changed)};
            case "/v1/car/read":
                for (Map<String, Object> message : messages(conversation)) {
                    if (ids.contains(message.get("id")) && "incoming".equals(message.get("direction"))) {
                        message.put("read", true);
                        message.put("status", "read");
                        changed++;
                    }
                }
                return new Object[] {200, Map.of("read", changed)};
            case "/v1/car/reply":
                return new Object[] {200, reply(session, conversation, input)};
            default:
                return new Object[] {404, Map.of("error", "not found")};
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> reply(Map<String, Object> session, Map<String, Object> conversation, Map<String, Object> input) {
        String attemptId = (String) input.get("attemptId");
        Map<String, Object> existing = receipts.get(attemptId);
        if (existing != null) return receipt(existing);
        String text = (String) input.get("text");
        if (!Boolean.TRUE.equals(input.get("confirmed")) || !session.get("sender").equals(input.get("confirmedSender"))
                || !Boolean.TRUE.equals(conversation.get("eligible")) || text == null || text.isBlank()) {
            throw new IllegalArgumentException("reply refused");
        }
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("attemptId", attemptId);
        record.put("channel", session.get("channel"));
        record.put("conversationId", conversation.get("id"));
        if ("menshin".equals(session.get("channel"))) {
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("id", "msg-" + nextMessage++);
            message.put("kind", "text");
            message.put("direction", "outgoing");
            message.put("senderId", account.get("userId"));
            message.put("recipientId", conversation.get("recipientId"));
            message.put("status", "sent");
            message.put("text", text);
            message.put("receivedAt", System.currentTimeMillis());
            message.put("read", true);
            messages(conversation).add(message);
            record.put("message", message);
        } else {
            Map<String, Object> stored = new LinkedHashMap<>();
            stored.put("attemptId", attemptId);
            stored.put("text", text);
            stored.put("status", "accepted");
            stored.put("createdAt", System.currentTimeMillis());
            ((List<Map<String, Object>>) conversation.get("replies")).add(stored);
            record.put("message", stored);
        }
        receipts.put(attemptId, record);
        return receipt(record);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> receipt(Map<String, Object> record) {
        Map<String, Object> conversation = find((String) record.get("channel"), (String) record.get("conversationId"));
        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("attemptId", record.get("attemptId"));
        receipt.put("senderId", account.get("senderId"));
        receipt.put("sender", account.get("sender"));
        receipt.put("channel", record.get("channel"));
        receipt.put("status", ((Map<String, Object>) record.get("message")).get("status"));
        receipt.put("conversationId", record.get("conversationId"));
        receipt.put("accountId", account.get("userId"));
        if (conversation.containsKey("recipientId")) receipt.put("recipientId", conversation.get("recipientId"));
        return receipt;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> messages(Map<String, Object> conversation) {
        return (List<Map<String, Object>>) conversation.get("messages");
    }

    private Map<String, Object> find(String channel, String id) {
        for (Map<String, Object> conversation : conversations.get(channel)) {
            if (conversation.get("id").equals(id)) return conversation;
        }
        return null;
    }

    private Map<String, Object> inbox(Map<String, Object> session) {
        Map<String, Object> inbox = new LinkedHashMap<>();
        for (String key : List.of("sessionId", "senderId", "sender", "userId", "channel", "expiresAt")) inbox.put(key, session.get(key));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> conversation : conversations.get((String) session.get("channel"))) {
            Map<String, Object> copy = new LinkedHashMap<>(conversation);
            List<Map<String, Object>> messages = new ArrayList<>();
            int unread = 0;
            for (Map<String, Object> message : messages(conversation)) {
                Map<String, Object> shown = new LinkedHashMap<>(message);
                if ("menshin".equals(session.get("channel")) && "incoming".equals(message.get("direction"))) {
                    shown.put("senderId", conversation.get("recipientId"));
                    shown.put("recipientId", account.get("userId"));
                }
                if ("incoming".equals(message.get("direction")) && !Boolean.TRUE.equals(message.get("read"))) unread++;
                messages.add(shown);
            }
            copy.put("messages", messages);
            copy.put("unreadCount", unread);
            list.add(copy);
        }
        inbox.put("conversations", list);
        return inbox;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: CarBackend SEED [PORT] [DIR]");
            System.exit(2);
        }
        CarBackend backend = new CarBackend(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8443,
                new File(args.length > 2 ? args[2] : "target/car-backend"));
        System.out.println("Car backend at " + backend.baseUrl + "; trust store " + backend.trustStore.getAbsolutePath()
                + " (password car-backend)");
        for (String channel : List.of("menshin", "business")) {
            System.out.println("session " + channel + ": " + Json.write(backend.newSession(channel)));
        }
        System.out.flush();
    }

    /** Just enough JSON for the seed, the requests and the answers. */
    static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            Object value = read();
            space();
            if (at != text.length()) throw new IllegalArgumentException("Trailing JSON.");
            return value;
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        private Object read() {
            space();
            char first = text.charAt(at);
            if (first == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                space();
                if (text.charAt(at) == '}') { at++; return map; }
                while (true) {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, read());
                    space();
                    if (text.charAt(at++) == '}') return map;
                }
            }
            if (first == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                space();
                if (text.charAt(at) == ']') { at++; return list; }
                while (true) {
                    list.add(read());
                    space();
                    if (text.charAt(at++) == ']') return list;
                }
            }
            if (first == '"') return string();
            if (text.startsWith("true", at)) { at += 4; return true; }
            if (text.startsWith("false", at)) { at += 5; return false; }
            if (text.startsWith("null", at)) { at += 4; return null; }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            if (number.isEmpty()) throw new IllegalArgumentException("Invalid JSON at " + start);
            if (number.matches("-?[0-9]+")) return Long.parseLong(number);
            double value = Double.parseDouble(number);
            return value == Math.rint(value) && Math.abs(value) < 1e15 ? (Object) (long) value : value;
        }

        private void expect(char wanted) {
            if (text.charAt(at++) != wanted) throw new IllegalArgumentException("Expected " + wanted);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char next = text.charAt(at++);
                if (next == '"') return out.toString();
                if (next != '\\') { out.append(next); continue; }
                char escaped = text.charAt(at++);
                switch (escaped) {
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                    default: out.append(escaped);
                }
            }
        }

        static String write(Object value) {
            if (value == null) return "null";
            if (value instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < ' ') out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                return out.append('"').toString();
            }
            if (value instanceof Map) {
                List<String> parts = new ArrayList<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    parts.add(write(String.valueOf(entry.getKey())) + ":" + write(entry.getValue()));
                }
                return "{" + String.join(",", parts) + "}";
            }
            if (value instanceof List) {
                List<String> parts = new ArrayList<>();
                for (Object item : (List<?>) value) parts.add(write(item));
                return "[" + String.join(",", parts) + "]";
            }
            return String.valueOf(value);
        }
    }
}
