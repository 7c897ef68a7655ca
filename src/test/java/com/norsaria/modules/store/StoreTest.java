/*
 * Covers the store module end to end: the package menu, orders that arrive by signed webhook and
 * by polling, delivery to online and offline players, and the admin commands that test, resend,
 * cancel and list orders. One server is shared by every test. Its store settings point at two
 * WebStore instances: one the plugin polls, and one that posts to the plugin's webhook. Tests that
 * change the store config restore it and reload in a finally block, so later tests see the shipped
 * packages and secret.
 */
package com.norsaria.modules.store;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;
import com.norsaria.TestServer;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.services.WebStore;

/** The store menu, orders through the webhook and through polling, delivery, and the admin commands. */
class StoreTest extends ServerTest {

    /**
     * HMAC key shared by the plugin config, both WebStore instances and sign(). It has to be at
     * least 16 characters, or both transports stay off, as aShortSecretKeepsBothTransportsOff
     * shows.
     */
    static final String SECRET = "a-secret-of-the-test-store";

    /**
     * Store with no webhook target: the plugin fetches its orders from polled.api() and reports
     * them back as delivered.
     */
    static WebStore polled;
    /**
     * Store that pushes orders to the plugin by POSTing to the webhook URL.
     */
    static WebStore website;
    static String webhook;
    static Player admin;

    @BeforeAll
    @Override
    protected void start() throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port. The socket is closed right away so the
        // plugin's webhook listener can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        webhook = "http://127.0.0.1:" + port + "/store";
        polled = new WebStore(0, SECRET, null);
        website = new WebStore(0, SECRET, webhook);
        // Written before super.start() so the module reads these settings when it loads. Polling
        // every 5 seconds keeps the waits in polledOrdersAreDeliveredAndReported short.
        TestServer.settings(dir, "store", Map.of("secret", SECRET, "webhook.enabled", true, "webhook.host", "127.0.0.1",
                "webhook.port", port, "polling.enabled", true, "polling.api-url", polled.api(),
                "polling.interval-seconds", 5));
        super.start();
        admin = server.op("Admin");
    }

    @AfterAll
    @Override
    protected void stop() {
        // The server stops first, so no poll or webhook call is in flight when the WebStore
        // instances close.
        super.stop();
        polled.close();
        website.close();
    }

    /** Places a test order with /store test and answers its id. */
    static String testOrder(String args) {
        // Keeps only the reply line that mentions "test order". The regex then keeps the first
        // whitespace-free token after it, so a line like "... test order X1 for Dan ..." yields
        // "X1". orElseThrow fails the test if no such line came back.
        return server.run(admin, "/store test " + args, "test order").stream().filter(l -> l.contains("test order"))
                .findFirst().orElseThrow().replaceAll(".*test order (\\S+) .*", "$1");
    }

    /**
     * Sends the body with the given X-Signature header and throws the response body away. Only the
     * status code matters to the callers.
     */
    static int post(String body, String signature) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(webhook)).header("X-Signature", signature)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Test
    void menuShowsPackagesAndSendsTheirLinks() {
        Player ann = server.join("Ann");
        server.run(ann, "/store");
        String menu = server.menu(ann);
        // Slots 10 and 12 hold the coins and vip packages; their display names are quoted after
        // the item.
        assertTrue(menu.contains("10: GOLD_INGOT x1 \"1,000 coins\""), menu);
        assertTrue(menu.contains("12: DIAMOND x1 \"vip rank\""), menu);
        // Clicking a package sends its price and a link instead of buying in game.
        assertTrue(saw(server.click(ann, 10, ClickType.LEFT), "1,000 coins for $2.99: click here"));
        server.run(ann, "/store");
        assertTrue(saw(server.click(ann, 30, ClickType.LEFT), "visit our store: click here"));
        List<String> help = server.run(ann, "/store help");
        // A player without permission gets a help list without the admin-only pending entry.
        assertTrue(saw(help, "/store link - the store's website") && !saw(help, "pending"), help.toString());
        assertTrue(saw(server.run(ann, "/store pending"), "you don't have permission"));
        assertTrue(saw(server.console("store"), "/store link - the store's website"));
    }

    @Test
    void webhookOrdersAreDeliveredOnceAndMustBeSigned() throws Exception {
        Player bea = server.join("Bea");
        website.buy("Bea", "coins", 2);
        server.await(bea, "thank you for your purchase! you received 1,000 coins x2.");
        // $2,100 is a starting balance of 100 plus two 1,000-coin packages.
        assertTrue(saw(server.seen(bea), "balance: $2,100"), server.seen(bea).toString());
        assertTrue(saw(server.seen(bea), "[Bea title] thank you! | you received 1,000 coins x2"));

        String order = "{\"id\":\"w-1\",\"player\":\"Bea\",\"packages\":[{\"id\":\"coins\"}]}";
        // "00ff" is not the HMAC of the body, so the signature check rejects it with 401.
        assertEquals(401, post(order, "00ff"));
        assertEquals(400, post("{\"id\":\"w-2\",\"player\":\"Bea\",\"packages\":[{\"id\":\"gems\"}]}",
                sign("{\"id\":\"w-2\",\"player\":\"Bea\",\"packages\":[{\"id\":\"gems\"}]}")));
        // A new order id that is signed with sign(order) is accepted with 200.
        assertEquals(200, post(order, sign(order)));
        server.await(bea, "you received 1,000 coins.");
        assertEquals(200, post(order, sign(order)), "a repeated order is acknowledged");
        List<String> history = server.run(admin, "/store history Bea", "w-1");
        assertTrue(saw(history, "w-1 delivered - 1,000 coins (webhook"), history.toString());
        assertFalse(saw(history, "w-2"));
        assertEquals(1, server.seen(bea).stream().filter(l -> l.contains("you received 1,000 coins.")).count());
    }

    @Test
    void polledOrdersAreDeliveredAndReported() {
        // Cid joins and quits, so the server knows him but he is offline when the polled orders
        // arrive.
        server.quit(server.join("Cid"));
        String coins = polled.buy("Cid", "coins", 1);
        String keys = polled.buy("Cid", "keys", 1);
        server.until(() -> polled.delivered().contains(coins));
        // The coins order is delivered while Cid is offline, but the keys order is held. Only the
        // coins order has been reported back to the store so far.
        assertEquals(List.of(coins), polled.delivered(), "the keys wait until Cid is online");
        assertTrue(saw(server.run(admin, "/store pending", keys), keys + " Cid offline - 3 basic crate keys (poll"));
        Player cid = server.join("Cid");
        // Joining delivers the held order, and it is then reported as delivered.
        server.until(() -> polled.delivered().contains(keys));
        assertTrue(saw(server.seen(cid), "you have 1 store order(s) waiting, delivering..."));
        assertTrue(saw(server.seen(cid), "you received 3 basic keys."), server.seen(cid).toString());
        assertTrue(saw(server.run(admin, "/store status", "polling"), "polling: on (" + polled.api()));
    }

    @Test
    void testResendAndCancel() {
        Player dan = server.join("Dan");
        // An unknown package is refused with the list of known ones.
        assertTrue(saw(server.run(admin, "/store test Dan gems"), "no package gems. packages: coins, keys, vip"));
        // 11 is outside the allowed quantity range of 1 to 10.
        assertTrue(saw(server.run(admin, "/store test Dan coins 11"), "the quantity must be 1 to 10."));
        String id = testOrder("Dan coins");
        server.await(dan, "balance: $1,100");
        // Resending a delivered order first asks for confirmation and changes nothing.
        assertTrue(saw(server.run(admin, "/store resend " + id, "was already delivered"), "type /store resend " + id + " confirm"));
        server.run(admin, "/store resend " + id + " confirm", "re-queued");
        // With confirm the order runs again, so Dan's balance goes from 1,100 to 2,100.
        assertTrue(server.await(dan, "balance: $2,100"), server.seen(dan).toString());
        // Only orders that have not been delivered can be cancelled.
        assertTrue(saw(server.run(admin, "/store cancel " + id, "order"), "does not exist or is delivered already."));
        assertTrue(saw(server.run(admin, "/store resend nope", "no order"), "no order nope."));
        assertTrue(saw(server.run(admin, "/store history"), "usage: /store history (player or uuid)"));

        // Eli is offline, so his keys order waits undelivered and can still be cancelled.
        server.quit(server.join("Eli"));
        String waiting = testOrder("Eli keys");
        assertTrue(saw(server.run(admin, "/store cancel " + waiting, "cancelled"), "order " + waiting + " cancelled."));
        assertTrue(saw(server.run(admin, "/store history Eli", waiting), waiting + " cancelled"));
    }

    @Test
    void anOrderOfARemovedPackageFails() {
        // Fin is offline, so the vip order stays queued until he joins.
        server.quit(server.join("Fin"));
        String id = testOrder("Fin vip");
        StoreModule store = server.plugin().modules().get(StoreModule.class);
        // The vip section is kept here so the finally block can restore it exactly.
        Object vip = store.config().get("packages.vip");
        store.config().set("packages.vip", null);
        store.saveConfig();
        try {
            server.run(admin, "/store reload", "store reloaded");
            server.join("Fin");
            // The queued order is retried when Fin joins. The package is gone by then, so the
            // history marks it failed.
            server.until(() -> saw(server.run(admin, "/store history Fin", id), "failed"));
            assertTrue(saw(server.run(admin, "/store history Fin", id), id + " failed - vip (test"), "unknown package 'vip'");
        } finally {
            store.config().set("packages.vip", vip);
            store.saveConfig();
            server.run(admin, "/store reload", "store reloaded");
        }
    }

    @Test
    void aShortSecretKeepsBothTransportsOff() {
        StoreModule store = server.plugin().modules().get(StoreModule.class);
        // Nine characters, under the 16-character minimum, so reloading turns both the webhook and
        // polling off.
        store.config().set("secret", "too-short");
        store.saveConfig();
        try {
            List<String> status = server.run(admin, "/store reload", "raw commands");
            assertTrue(saw(status, "webhook: error (secret is shorter than 16 characters)"), status.toString());
            assertTrue(saw(status, "polling: error (secret is shorter than 16 characters)"));
        } finally {
            store.config().set("secret", SECRET);
            store.saveConfig();
            // Reloading with the full secret brings the webhook back on its configured host.
            assertTrue(saw(server.run(admin, "/store reload", "raw commands"), "webhook: on (127.0.0.1:"));
        }
    }

    static String sign(String body) throws Exception {
        // Computes the signature the plugin expects: HMAC-SHA256 of the UTF-8 body keyed with
        // SECRET, written as lowercase hex.
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return java.util.HexFormat.of().formatHex(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
    }
}
