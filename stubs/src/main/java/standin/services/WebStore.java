// Stand-in for a web store's API: the shop side of the store module's webhook and polling, on 127.0.0.1.
package standin.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Customers' purchases ({@link #buy}) wait here until the server takes them: {@code GET <api>}
 * answers {@code {"orders": [...]}} with every order not yet reported, and
 * {@code POST <api>/delivered} with {@code {"ids": [...]}} reports deliveries. Requests and answers
 * carry {@code X-Signature}, the hex HMAC-SHA256 of the body keyed with the shared secret; a
 * request without a valid one gets 401. With a webhook address, each purchase is also POSTed
 * there, signed the same way; an order the webhook took (HTTP 200) is no longer offered.
 */
public final class WebStore implements AutoCloseable {

    private final HttpServer server;
    private final String secret;
    private final String webhook;
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private final Map<String, JsonObject> waiting = new LinkedHashMap<>();
    private final List<String> delivered = new ArrayList<>();
    /** Order ids count up from the start time in seconds, so a restarted store never repeats one. */
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() / 1000);

    /** Serves on 127.0.0.1 at {@code port} (0: any free port); {@code webhook} may be null. */
    public WebStore(int port, String secret, String webhook) throws IOException {
        this.secret = secret;
        this.webhook = webhook;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/orders", this::handle);
        server.start();
    }

    /** The address to set as the store module's {@code polling.api-url}. */
    public String api() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/orders";
    }

    /** Ids of the orders still offered to polling. */
    public synchronized List<String> waiting() {
        return List.copyOf(waiting.keySet());
    }

    /** Ids the server reported delivered, in order. */
    public synchronized List<String> delivered() {
        return List.copyOf(delivered);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** A customer buys {@code quantity} of a package for a player; answers the new order's id. */
    public String buy(String player, String packageId, int quantity) {
        JsonObject order = new JsonObject();
        JsonObject line = new JsonObject();
        line.addProperty("id", packageId);
        line.addProperty("quantity", quantity);
        JsonArray packages = new JsonArray();
        packages.add(line);
        String id;
        synchronized (this) {
            id = String.valueOf(NEXT.getAndIncrement());
            order.addProperty("id", id);
            order.addProperty("player", player);
            order.add("packages", packages);
            waiting.put(id, order);
        }
        System.out.println("[web store] Order " + id + ": " + player + " bought " + quantity + " x " + packageId + ".");
        if (webhook != null) {
            byte[] body = order.toString().getBytes(StandardCharsets.UTF_8);
            String result;
            try {
                HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(webhook))
                        .timeout(Duration.ofSeconds(10)).header("Content-Type", "application/json")
                        .header("X-Signature", sign(body)).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
                        HttpResponse.BodyHandlers.ofString());
                result = "HTTP " + response.statusCode() + " " + response.body();
                if (response.statusCode() == 200) {
                    synchronized (this) {
                        waiting.remove(id);
                    }
                }
            } catch (IOException e) {
                result = "not reachable (" + e + ")";
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                result = "interrupted";
            }
            System.out.println("[web store] Order " + id + " sent to " + webhook + ": " + result);
        }
        return id;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String signature = exchange.getRequestHeaders().getFirst("X-Signature");
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            JsonObject answer = new JsonObject();
            int status = 200;
            if (signature == null || !signature.equalsIgnoreCase(sign(body))) {
                status = 401;
                answer.addProperty("error", "bad signature");
            } else if (path.equals("/api/orders") && method.equals("GET")) {
                JsonArray orders = new JsonArray();
                synchronized (this) {
                    waiting.values().forEach(orders::add);
                }
                answer.add("orders", orders);
            } else if (path.equals("/api/orders/delivered") && method.equals("POST")) {
                for (JsonElement id : JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonArray("ids")) {
                    boolean known;
                    synchronized (this) {
                        known = waiting.remove(id.getAsString()) != null || delivered.contains(id.getAsString());
                        if (known && !delivered.contains(id.getAsString())) delivered.add(id.getAsString());
                    }
                    if (known) System.out.println("[web store] Order " + id.getAsString() + " reported delivered.");
                }
                answer.addProperty("ok", true);
            } else {
                status = 404;
                answer.addProperty("error", "not found");
            }
            String text = answer.toString();
            exchange.getResponseHeaders().set("X-Signature", sign(text.getBytes(StandardCharsets.UTF_8)));
            Outside.reply(exchange, status, text);
        }
    }

    private String sign(byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(body));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
