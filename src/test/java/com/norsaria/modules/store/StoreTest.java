package com.norsaria.modules.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.TestServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.services.WebStore;

/** The store menu, orders through the webhook and through polling, delivery, and the admin commands. */
class StoreTest {

    static final String SECRET = "a-secret-of-the-test-store";

    @TempDir
    static Path dir;
    static WebStore polled;
    static WebStore website;
    static String webhook;
    static TestServer server;
    static Player admin;

    @BeforeAll
    static void start() throws IOException {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        webhook = "http://127.0.0.1:" + port + "/store";
        polled = new WebStore(0, SECRET, null);
        website = new WebStore(0, SECRET, webhook);
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(new InputStreamReader(
                StoreTest.class.getResourceAsStream("/modules/store.yml"), StandardCharsets.UTF_8));
        Map.<String, Object>of("secret", SECRET, "webhook.enabled", true, "webhook.host", "127.0.0.1",
                "webhook.port", port, "polling.enabled", true, "polling.api-url", polled.api(),
                "polling.interval-seconds", 5).forEach(yml::set);
        yml.save(dir.resolve("plugins/NorsaRia/modules/store.yml").toFile());
        server = TestServer.start(dir);
        admin = server.op("Admin");
    }

    @AfterAll
    static void stop() {
        server.close();
        polled.close();
        website.close();
    }

    static void until(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            server.tick(1);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    /** Runs an admin command and waits for its (asynchronous) answer containing the text. */
    static List<String> admin(String line, String answer) {
        int from = server.seen(admin).size();
        server.run(admin, line);
        until(() -> has(server.seen(admin).subList(from, server.seen(admin).size()), answer));
        return server.seen(admin).subList(from, server.seen(admin).size());
    }

    static int post(String body, String signature) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(webhook)).header("X-Signature", signature)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Test
    void menuShowsPackagesAndSendsTheirLinks() {
        Player ann = server.join("Ann");
        server.run(ann, "/store");
        String menu = server.menu(ann);
        assertTrue(menu.contains("10: GOLD_INGOT x1 \"1,000 coins\""), menu);
        assertTrue(menu.contains("12: DIAMOND x1 \"vip rank\""), menu);
        assertTrue(has(server.click(ann, 10, ClickType.LEFT), "1,000 coins for $2.99: click here"));
        server.run(ann, "/store");
        assertTrue(has(server.click(ann, 30, ClickType.LEFT), "visit our store: click here"));
        List<String> help = server.run(ann, "/store help");
        assertTrue(has(help, "/store link - the store's website") && !has(help, "pending"), help.toString());
        assertTrue(has(server.run(ann, "/store pending"), "you don't have permission"));
        assertTrue(has(server.console("store"), "/store link - the store's website"));
    }

    @Test
    void webhookOrdersAreDeliveredOnceAndMustBeSigned() throws Exception {
        Player bea = server.join("Bea");
        website.buy("Bea", "coins", 2);
        until(() -> has(server.seen(bea), "thank you for your purchase! you received 1,000 coins x2."));
        assertTrue(has(server.seen(bea), "balance: $2,100"), server.seen(bea).toString());
        assertTrue(has(server.seen(bea), "[Bea title] thank you! | you received 1,000 coins x2"));

        String order = "{\"id\":\"w-1\",\"player\":\"Bea\",\"packages\":[{\"id\":\"coins\"}]}";
        assertEquals(401, post(order, "00ff"));
        assertEquals(400, post("{\"id\":\"w-2\",\"player\":\"Bea\",\"packages\":[{\"id\":\"gems\"}]}",
                sign("{\"id\":\"w-2\",\"player\":\"Bea\",\"packages\":[{\"id\":\"gems\"}]}")));
        assertEquals(200, post(order, sign(order)));
        until(() -> has(server.seen(bea), "you received 1,000 coins."));
        assertEquals(200, post(order, sign(order)), "a repeated order is acknowledged");
        List<String> history = admin("/store history Bea", "w-1");
        assertTrue(has(history, "w-1 delivered - 1,000 coins (webhook"), history.toString());
        assertFalse(has(history, "w-2"));
        assertEquals(1, server.seen(bea).stream().filter(l -> l.contains("you received 1,000 coins.")).count());
    }

    @Test
    void polledOrdersAreDeliveredAndReported() {
        server.quit(server.join("Cid"));
        String coins = polled.buy("Cid", "coins", 1);
        String keys = polled.buy("Cid", "keys", 1);
        until(() -> polled.delivered().contains(coins));
        assertEquals(List.of(coins), polled.delivered(), "the keys wait until Cid is online");
        assertTrue(has(admin("/store pending", keys), keys + " Cid offline - 3 basic crate keys (poll"));
        Player cid = server.join("Cid");
        until(() -> polled.delivered().contains(keys));
        assertTrue(has(server.seen(cid), "you have 1 store order(s) waiting, delivering..."));
        assertTrue(has(server.seen(cid), "you received 3 basic keys."), server.seen(cid).toString());
        assertTrue(has(admin("/store status", "polling"), "polling: on (" + polled.api()));
    }

    @Test
    void testResendAndCancel() {
        Player dan = server.join("Dan");
        assertTrue(has(server.run(admin, "/store test Dan gems"), "no package gems. packages: coins, keys, vip"));
        assertTrue(has(server.run(admin, "/store test Dan coins 11"), "the quantity must be 1 to 10."));
        String id = admin("/store test Dan coins", "test order").stream().filter(l -> l.contains("test order"))
                .findFirst().orElseThrow().replaceAll(".*test order (\\S+) .*", "$1");
        until(() -> has(server.seen(dan), "balance: $1,100"));
        assertTrue(has(admin("/store resend " + id, "was already delivered"), "type /store resend " + id + " confirm"));
        admin("/store resend " + id + " confirm", "re-queued");
        until(() -> has(server.seen(dan), "balance: $2,100"));
        assertTrue(has(server.seen(dan), "balance: $2,100"), server.seen(dan).toString());
        assertTrue(has(admin("/store cancel " + id, "order"), "does not exist or is delivered already."));
        assertTrue(has(admin("/store resend nope", "no order"), "no order nope."));
        assertTrue(has(server.run(admin, "/store history"), "usage: /store history (player or uuid)"));

        server.quit(server.join("Eli"));
        String waiting = admin("/store test Eli keys", "test order").stream().filter(l -> l.contains("test order"))
                .findFirst().orElseThrow().replaceAll(".*test order (\\S+) .*", "$1");
        assertTrue(has(admin("/store cancel " + waiting, "cancelled"), "order " + waiting + " cancelled."));
        assertTrue(has(admin("/store history Eli", waiting), waiting + " cancelled"));
    }

    @Test
    void anOrderOfARemovedPackageFails() {
        server.quit(server.join("Fin"));
        String id = admin("/store test Fin vip", "test order").stream().filter(l -> l.contains("test order"))
                .findFirst().orElseThrow().replaceAll(".*test order (\\S+) .*", "$1");
        StoreModule store = server.plugin().modules().get(StoreModule.class);
        Object vip = store.config().get("packages.vip");
        store.config().set("packages.vip", null);
        store.saveConfig();
        try {
            admin("/store reload", "store reloaded");
            server.join("Fin");
            until(() -> has(admin("/store history Fin", id), "failed"));
            assertTrue(has(admin("/store history Fin", id), id + " failed - vip (test"), "unknown package 'vip'");
        } finally {
            store.config().set("packages.vip", vip);
            store.saveConfig();
            admin("/store reload", "store reloaded");
        }
    }

    @Test
    void aShortSecretKeepsBothTransportsOff() {
        StoreModule store = server.plugin().modules().get(StoreModule.class);
        store.config().set("secret", "too-short");
        store.saveConfig();
        try {
            List<String> status = admin("/store reload", "raw commands");
            assertTrue(has(status, "webhook: error (secret is shorter than 16 characters)"), status.toString());
            assertTrue(has(status, "polling: error (secret is shorter than 16 characters)"));
        } finally {
            store.config().set("secret", SECRET);
            store.saveConfig();
            assertTrue(has(admin("/store reload", "raw commands"), "webhook: on (127.0.0.1:"));
        }
    }

    static String sign(String body) throws Exception {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return java.util.HexFormat.of().formatHex(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
    }
}
