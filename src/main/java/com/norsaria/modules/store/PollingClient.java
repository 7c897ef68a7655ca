/*
 * Polls the store website for orders on an async Bukkit timer, checks each answer's HMAC
 * signature, and hands every order to OrderParser and then to the module's storage. An order
 * stored for the first time goes to module.onReceived. delivered sends a signed POST back to the
 * site and is also reused by poll to resend a report for an order already marked delivered. The
 * HTTP client exists only after start succeeds, so poll and delivered depend on it. lastSuccess
 * and lastError are volatile so other threads can read the polling status.
 */
package com.norsaria.modules.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.scheduler.BukkitTask;

/**
 * Fetches pending orders from the website every {@code interval-seconds}: {@code GET <api-url>}
 * answers {@code {"orders": [<order>, ...]}} (orders as in {@link OrderParser}). A delivery is
 * reported with {@code POST <api-url>/delivered} and body {@code {"ids": ["<id>"]}}. Every request
 * and every answer carries the {@code X-Signature} of its body (an empty body for the GET); an
 * answer without a valid one is refused.
 */
final class PollingClient {

    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    /** {@code polling.api-url} and {@code polling.interval-seconds} (at least 5) of store.yml. */
    record Settings(String apiUrl, int intervalSeconds) {

        static Settings load(ConfigurationSection section) {
            // A missing api-url becomes an empty string, which start then rejects. Intervals below
            // 5 are raised to 5, so 2 becomes 5.
            return new Settings(section.getString("api-url", "").trim(),
                    Math.max(5, section.getInt("interval-seconds", 30)));
        }
    }

    private final StoreModule module;
    private final Settings settings;
    private final String secret;
    private final String userAgent;
    private HttpClient client;
    private BukkitTask task;
    private volatile long lastSuccess;
    private volatile String lastError;

    PollingClient(StoreModule module, Settings settings, String secret) {
        this.module = module;
        this.settings = settings;
        this.secret = secret;
        this.userAgent = "NorsaRia/" + module.plugin().getPluginMeta().getVersion();
    }

    /** Starts polling; the reason it cannot, or null. */
    String start() {
        String url = settings.apiUrl();
        if (!url.startsWith("http://") && !url.startsWith("https://")) return "polling.api-url is not an http(s) address";
        try {
            // This call only validates the address: URI.create throws IllegalArgumentException for
            // malformed input.
            URI.create(url);
        } catch (IllegalArgumentException e) {
            return "polling.api-url is not a valid address";
        }
        client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        // 30 seconds gives 600 ticks. The first poll runs after 20 ticks, one second after start.
        long period = settings.intervalSeconds() * 20L;
        // The timer runs asynchronously because poll blocks on client.send and on joins of
        // database futures.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(module.plugin(), this::poll, 20L, period);
        return null;
    }

    void stop() {
        if (task != null) task.cancel();
        task = null;
    }

    long lastSuccess() {
        return lastSuccess;
    }

    String lastError() {
        return lastError;
    }

    String apiUrl() {
        return settings.apiUrl();
    }

    /** Tells the website the order was delivered (in the background). */
    void delivered(String id) {
        JsonArray ids = new JsonArray();
        ids.add(id);
        JsonObject body = new JsonObject();
        body.add("ids", ids);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // A slash is added only when missing, so an api-url ending in /api and one ending in /api/
        // both post to /api/delivered.
        String base = settings.apiUrl().endsWith("/") ? settings.apiUrl() : settings.apiUrl() + "/";
        // The same byte array is both signed and sent, so the signature covers exactly what goes
        // over the wire.
        client.sendAsync(request(base + "delivered", bytes).POST(HttpRequest.BodyPublishers.ofByteArray(bytes))
                        .header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.discarding())
                .whenComplete((response, error) -> {
                    // Any non-2xx status or exception is logged and recorded but not retried here.
                    // A later poll resends the report if the site still lists the order.
                    if (error != null || response.statusCode() / 100 != 2) {
                        lastError = "could not report order " + id + " delivered ("
                                + (error != null ? error.getMessage() : "HTTP " + response.statusCode()) + ")";
                        module.log(Level.WARNING, lastError);
                    }
                });
    }

    private void poll() {
        JsonArray orders;
        try {
            // The GET is signed over an empty body.
            HttpResponse<byte[]> response = client.send(request(settings.apiUrl(), new byte[0]).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) {
                fail("HTTP " + response.statusCode());
                return;
            }
            // The signature is checked on the raw bytes before any parsing. A missing header
            // yields null, which verify refuses.
            if (!Signatures.verify(secret, response.body(),
                    response.headers().firstValue(Signatures.HEADER).orElse(null))) {
                fail("the answer's signature does not match the secret");
                return;
            }
            // A non-object body throws and is reported through fail below. A missing orders member
            // gives null, which is treated as nothing to do.
            orders = JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("orders");
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the thread still sees the interruption, and
            // lastError is left unchanged.
            Thread.currentThread().interrupt();
            return;
        } catch (Exception e) {
            fail(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            return;
        }
        // Success is recorded before the orders are processed, so a refused order does not count
        // as a failed poll.
        lastSuccess = System.currentTimeMillis();
        lastError = null;
        if (orders == null) return;
        for (JsonElement element : orders) {
            StoreOrder order;
            try {
                if (!element.isJsonObject()) throw new IllegalArgumentException("an order is not an object");
                // Each order is parsed on its own, so one refused entry is logged and the rest
                // still go through.
                order = OrderParser.parse(element.getAsJsonObject(), "poll", module.rules());
            } catch (IllegalArgumentException e) {
                module.log(Level.WARNING, "Polling refused an order: " + e.getMessage());
                continue;
            }
            // insert returns false for an id already stored or a failed write. Only a true result
            // triggers onReceived, so a repeated order is not handled twice.
            if (module.storage().insert(order).join()) {
                module.onReceived(order);
            } else {
                // Known already: if it was delivered, the earlier report got lost, so send it again.
                StoreOrder known = module.storage().find(order.id()).join();
                // Only known orders with status "delivered" are reported again; pending, failed or
                // cancelled ones are left alone.
                if (known != null && "delivered".equals(known.status())) delivered(order.id());
            }
        }
    }

    private HttpRequest.Builder request(String url, byte[] body) {
        return HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
                .header("User-Agent", userAgent)
                .header(Signatures.HEADER, Signatures.sign(secret, body));
    }

    private void fail(String error) {
        // Identical consecutive errors are logged once. For example, three polls in a row
        // answering HTTP 500 produce one warning, until a successful poll resets lastError to
        // null.
        if (!error.equals(lastError)) module.log(Level.WARNING, "Store polling failed: " + error);
        lastError = error;
    }
}
