/*
 * Runs a small HTTP server that takes store orders pushed by the website. start() binds one
 * handler to the configured host, port and path. Each request then goes through four checks in
 * order: the method, a bounded body read, the signature over the raw bytes, and parsing into a
 * StoreOrder. Only then is the order stored, and module.onReceived fires only when the insert
 * reports a new order.
 */
package com.norsaria.modules.store;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The store's own HTTP endpoint: the website POSTs one order (the JSON of {@link OrderParser}) to
 * {@code http://<host>:<port><path>}, signed in the {@code X-Signature} header (see
 * {@link Signatures}). Answers: 200 {@code {"ok":true}} (also for an id already received), 400
 * bad order, 401 bad signature, 405 not a POST, 413 body over 64 KiB, 500 not stored.
 */
final class WebhookServer {

    /**
     * Limit on the request body, in bytes.
     */
    private static final int MAX_BODY = 64 * 1024;

    /** {@code webhook.host}, {@code webhook.port} and {@code webhook.path} of store.yml. */
    record Settings(String host, int port, String path) {

        static Settings load(ConfigurationSection section) {
            // A path without a leading slash gets one, so "store" becomes "/store".
            String path = section.getString("path", "/store");
            return new Settings(section.getString("host", "0.0.0.0"), section.getInt("port", 8765),
                    path.startsWith("/") ? path : "/" + path);
        }
    }

    private final StoreModule module;
    private final Settings settings;
    private final String secret;
    private HttpServer server;

    WebhookServer(StoreModule module, Settings settings, String secret) {
        this.module = module;
        this.settings = settings;
        this.secret = secret;
    }

    void start() throws IOException {
        // A backlog of 0 lets the system choose its default queue length.
        server = HttpServer.create(new InetSocketAddress(settings.host(), settings.port()), 0);
        server.createContext(settings.path(), this::handle);
        server.start();
    }

    void stop() {
        if (server != null) server.stop(0);
    }

    String address() {
        // Reads the port from the bound server, so it needs start() to have run first.
        return settings.host() + ":" + server.getAddress().getPort() + settings.path();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                reply(exchange, 405, "method not allowed");
                return;
            }
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                // Reading at most one byte past the limit tells an oversized body from one exactly
                // at 64 KiB without draining the rest.
                body = in.readNBytes(MAX_BODY + 1);
            }
            if (body.length > MAX_BODY) {
                reply(exchange, 413, "body too large");
                return;
            }
            // The signature is checked on the raw bytes before any decoding, so it covers exactly
            // what was sent.
            if (!Signatures.verify(secret, body, exchange.getRequestHeaders().getFirst(Signatures.HEADER))) {
                reply(exchange, 401, "bad signature");
                return;
            }
            StoreOrder order;
            try {
                order = OrderParser.parse(new String(body, StandardCharsets.UTF_8), "webhook", module.rules());
            } catch (IllegalArgumentException e) {
                module.log(Level.WARNING, "Webhook refused an order: " + e.getMessage());
                reply(exchange, 400, e.getMessage());
                return;
            }
            // A false insert is either a duplicate or a failed write. find tells them apart: an
            // order already stored gets 200 without a second onReceived. Both join calls block
            // this handler thread until storage answers.
            if (module.storage().insert(order).join()) {
                module.onReceived(order);
            } else if (module.storage().find(order.id()).join() == null) {
                reply(exchange, 500, "order not stored");
                return;
            }
            reply(exchange, 200, null);
        } finally {
            // The exchange is closed on every path, including when reply or storage throws.
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String error) throws IOException {
        JsonObject json = new JsonObject();
        // An error gives, for example, {"ok":false,"error":"bad signature"}.
        json.addProperty("ok", error == null);
        if (error != null) json.addProperty("error", error);
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
