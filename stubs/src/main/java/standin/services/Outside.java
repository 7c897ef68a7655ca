// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin.services;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The outside services the console starts for {@code --with Modrinth}, {@code --with WebStore}
 * and {@code --with Discord}, on fixed ports of 127.0.0.1. Each prints the settings that point
 * NorsaRia at it (set them in the module's yml before the start).
 */
public final class Outside {

    public static final int MODRINTH_PORT = 18443;
    public static final int STORE_PORT = 18080;
    public static final int DISCORD_PORT = 18081;
    /** The web store's shared secret (store.yml {@code secret}). */
    public static final String STORE_SECRET = "standin-web-store-secret";
    /** Where the web store sends orders: the store module's default webhook, on this machine. */
    public static final String STORE_WEBHOOK = "http://127.0.0.1:8765/store";

    private static final List<AutoCloseable> STARTED = new ArrayList<>();
    private static WebStore store;

    private Outside() {
    }

    /** Starts the service of that name (any case); false when there is none (a plug-in, then). */
    public static boolean start(String name) {
        try {
            switch (name.toLowerCase(Locale.ROOT)) {
                case "modrinth" -> {
                    Modrinth modrinth = new Modrinth(MODRINTH_PORT);
                    STARTED.add(modrinth);
                    System.out.println("[standin] Modrinth's API on " + modrinth.api() + " (installer.yml: api-url: "
                            + modrinth.api() + ", allowed-download-hosts: [127.0.0.1])");
                }
                case "webstore" -> {
                    store = new WebStore(STORE_PORT, STORE_SECRET, STORE_WEBHOOK);
                    STARTED.add(store);
                    System.out.println("[standin] Web store API on " + store.api() + ", sending orders to " + STORE_WEBHOOK
                            + " (store.yml: secret: " + STORE_SECRET + ", webhook.enabled: true, polling.enabled: true,"
                            + " polling.api-url: " + store.api() + ")");
                }
                case "discord" -> {
                    Discord discord = new Discord(DISCORD_PORT);
                    STARTED.add(discord);
                    System.out.println("[standin] Discord webhooks on " + discord.webhook("<id>")
                            + " (integrations.yml: discord.enabled: true, discord.default-url: " + discord.webhook("1") + ")");
                }
                default -> {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not start the stand-in " + name, e);
        }
    }

    /** The web store the console started. */
    public static WebStore store() {
        if (store == null) throw new IllegalArgumentException("No web store: start the console with --with WebStore.");
        return store;
    }

    /** Answers an HTTP request with a JSON body (what the stand-in services all answer with). */
    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void stopAll() {
        for (AutoCloseable service : STARTED) {
            try {
                service.close();
            } catch (Exception ignored) {
                // stopping anyway
            }
        }
        STARTED.clear();
    }
}
