/*
 * Tests the trade module: requests, the shared trade window, offers of items and money, the ready
 * and confirm steps, and everything that ends a trade. Clicks go to raw window slots, with the
 * player's hotbar starting at raw 81. Before the shared server starts, the overridden start writes
 * the trade settings, so the tests can click through ready and confirm and finish a trade within
 * one 20-tick wait. The helper open sends a request and has the other player accept it, which
 * leaves both in the trade window.
 */
package com.norsaria.modules.trade;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;
import com.norsaria.TestServer;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /trade requests, the trade window with items and money, ready and confirm, and what cancels a trade. */
class TradeTest extends ServerTest {

    /** Raw slots of the trade window (see trade.yml) and of the player's hotbar below it. */
    private static final int MONEY = 37, MONEY_PLUS = 38, READY = 39, HOTBAR = 81;

    @BeforeAll
    @Override
    protected void start() throws Exception {
        // Writes the trade settings into the test directory before super.start(), so they are in
        // place when the server loads. A ready delay of 0 and a one-second countdown let tests
        // click ready back to back and finish within tick(20).
        TestServer.settings(dir, "trade", Map.of("settings.ready-delay-ms", 0, "settings.countdown-seconds", 1));
        super.start();
    }

    private static void open(Player from, Player to) {
        server.run(from, "trade " + to.getName());
        // Accepting must answer "trading with" the sender, which proves the window opened.
        assertTrue(saw(server.run(to, "trade accept"), "trading with " + from.getName()));
    }

    @Test
    void bothOfferReadyAndConfirmThenItemsAndMoneyChangeHandsAndAreLogged() {
        Player ann = server.joinEmpty("Ann");
        Player ben = server.joinEmpty("Ben");
        ann.getInventory().setItem(2, new ItemStack(Material.DIAMOND, 5));
        assertTrue(saw(server.run(ann, "trade Ben"), "trade request sent to Ben. it lapses in 60s."));
        assertTrue(saw(server.seen(ben), "Ann wants to trade. [accept] [deny] (60s)"));
        open(ann, ben);

        // HOTBAR + 2 is the raw slot of hotbar slot 2, where the five diamonds lie, so this click
        // offers the whole stack. The offer shows at slot 5 in Ben's view.
        server.click(ann, HOTBAR + 2, ClickType.LEFT);
        assertTrue(server.menu(ben).contains("5: DIAMOND x5"), server.menu(ben));
        // One left click on the money button raises Ben's offer to $100, which Ann sees at slot
        // 42.
        server.click(ben, MONEY_PLUS, ClickType.LEFT);
        assertTrue(saw(server.seen(ann), "[Ann actionbar] Ben changed their offer."));
        assertTrue(server.menu(ann).contains("42: GOLD_INGOT x1 \"Ben's money: $100\""), server.menu(ann));

        // Each player clicks ready twice: the first pair marks both ready and the second pair
        // confirms. Only then does the one-second countdown start.
        server.click(ann, READY, ClickType.LEFT);
        assertTrue(saw(server.seen(ben), "[Ben actionbar] Ann is ready."));
        server.click(ben, READY, ClickType.LEFT);
        server.click(ann, READY, ClickType.LEFT);
        server.click(ben, READY, ClickType.LEFT);
        assertTrue(saw(server.seen(ann), "[Ann actionbar] trading in 1..."));
        server.tick(20);

        assertTrue(saw(server.seen(ann), "trade with Ben done. you got $100, gave 5x "), server.seen(ann).toString());
        assertTrue(saw(server.seen(ben), "trade with Ann done. you got 5x "));
        assertTrue(ben.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 5));
        assertFalse(ann.getInventory().contains(Material.DIAMOND));
        // Each player started with $100, so $100 moving from Ben to Ann leaves 200 and 0.
        assertEquals(200, server.balance(ann), 0.001);
        assertEquals(0, server.balance(ben), 0.001);

        // The lookup uses lowercase "ann" and still finds Ann's trades.
        List<String> logs = server.console("trade logs ann", "Ben gave");
        assertTrue(saw(logs, "trades of ann (page 1)"), logs.toString());
        assertTrue(saw(logs, "Ann gave 5x "), logs.toString());
        assertTrue(saw(logs, "Ben gave $100"), logs.toString());
        // A page that is not a number gets the usage line.
        assertTrue(saw(server.console("trade logs Ann x"), "usage: /trade logs player [page]"));
    }

    @Test
    void requestsAreDeniedWithdrawnRefusedAndTurnedOff() {
        Player cal = server.joinEmpty("Cal");
        Player dan = server.joinEmpty("Dan");
        Player eve = server.joinEmpty("Eve");
        assertTrue(saw(server.run(cal, "trade"), "usage: /trade player"));
        assertTrue(saw(server.run(cal, "trade accept"), "you have no trade requests."));
        assertTrue(saw(server.run(cal, "trade Cal"), "you can't trade with yourself."));
        assertTrue(saw(server.run(cal, "trade Nobody"), "no player named Nobody was found."));
        // The console gets its own refusal, since only players can trade.
        assertTrue(saw(server.console("trade Cal"), "only players can trade."));

        server.run(cal, "trade Dan");
        // A second request within five seconds of the first is refused.
        assertTrue(saw(server.run(cal, "trade Eve"), "wait 5s before sending another request."));
        assertTrue(saw(server.run(dan, "trade deny Eve"), "you have no trade request from Eve."));
        // A plain deny takes the one request Dan has, from Cal.
        assertTrue(saw(server.run(dan, "trade deny"), "you denied Cal's trade request."));
        assertTrue(saw(server.seen(cal), "Dan denied your trade request."));
        assertTrue(saw(server.run(cal, "trade cancel"), "you have no trade or request to cancel."));

        server.run(eve, "trade Cal");
        assertTrue(saw(server.run(eve, "trade cancel"), "withdrew 1 trade request(s)."));
        assertTrue(saw(server.seen(cal), "Eve withdrew their trade request."));

        assertTrue(saw(server.run(dan, "trade toggle"), "trade requests are now off."));
        Player fay = server.joinEmpty("Fay");
        assertTrue(saw(server.run(fay, "trade Dan"), "Dan is not taking trade requests."));
        assertTrue(saw(server.run(dan, "trade toggle"), "trade requests are now on."));
        assertTrue(saw(server.run(fay, "trade Dan"), "trade request sent to Dan."));
        // Fay's request is still open, so Dan asking Fay back opens the trade instead of sending a
        // new request.
        assertTrue(saw(server.run(dan, "trade Fay"), "trading with Fay."), "asking back accepts");
        server.run(dan, "trade cancel");
    }

    @Test
    void theOfferFollowsItsRules() {
        Player gus = server.joinEmpty("Gus");
        Player hal = server.joinEmpty("Hal");
        gus.getInventory().setItem(0, new ItemStack(Material.BEDROCK));
        gus.getInventory().setItem(1, new ItemStack(Material.IRON_INGOT, 10));
        open(gus, hal);

        // Ready with an empty offer is refused.
        assertTrue(saw(server.click(gus, READY, ClickType.LEFT), "offer something first."));
        assertTrue(saw(server.click(gus, HOTBAR, ClickType.LEFT), "this item can't be traded."));
        // Each right click on the iron stack offers one more ingot, so two clicks make x2. A left
        // click at 535 offers the whole stack of 10.
        server.click(gus, HOTBAR + 1, ClickType.RIGHT);
        server.click(gus, HOTBAR + 1, ClickType.RIGHT);
        assertTrue(server.menu(gus).contains("0: IRON_INGOT x2"), server.menu(gus));
        server.click(gus, HOTBAR + 1, ClickType.LEFT);
        assertTrue(server.menu(gus).contains("0: IRON_INGOT x10"), server.menu(gus));
        assertTrue(saw(server.click(gus, HOTBAR + 1, ClickType.LEFT), "all of that stack is already offered."));
        // A right click on offer slot 0 takes one ingot back, so Hal sees 9 at slot 5.
        server.click(gus, 0, ClickType.RIGHT);
        assertTrue(server.menu(hal).contains("5: IRON_INGOT x9"), server.menu(hal));

        server.click(gus, MONEY_PLUS, ClickType.LEFT);
        // After one click the offer equals Gus's whole balance of $100, so a shift click that
        // would add more is refused.
        assertTrue(saw(server.click(gus, MONEY_PLUS, ClickType.SHIFT_LEFT), "you can't offer more (balance $100)."));
        // The money slot asks for a typed amount in chat. "lots" is rejected, while 42.5 is taken
        // as offered, cents included.
        server.click(gus, MONEY, ClickType.LEFT);
        assertTrue(saw(server.seen(gus), "type the amount of money to offer"));
        assertTrue(saw(server.chat(gus, "lots"), "lots is not an amount."));
        server.click(gus, MONEY, ClickType.LEFT);
        server.chat(gus, "42.5");
        assertTrue(server.menu(hal).contains("Gus's money: $42.5"), server.menu(hal));

        server.click(gus, READY, ClickType.LEFT);
        server.click(hal, READY, ClickType.LEFT);
        server.click(gus, READY, ClickType.LEFT);
        server.click(hal, READY, ClickType.LEFT);
        // The offered iron is removed from Gus's inventory during the countdown. The trade must
        // reset ready instead of finishing, and Gus keeps his $100.
        gus.getInventory().setItem(1, null);
        server.tick(20);
        assertTrue(saw(server.seen(hal), "Gus changed their offer; ready was reset."), server.seen(hal).toString());
        assertFalse(saw(server.seen(hal), "done"));
        assertEquals(100, server.balance(gus), 0.001);
        server.run(hal, "trade cancel");
        assertTrue(saw(server.seen(gus), "Hal cancelled the trade."));
    }

    @Test
    void closingTheMenuWalkingAwayOrFightingEndsATrade() {
        Player ida = server.joinEmpty("Ida");
        Player jon = server.joinEmpty("Jon");
        open(ida, jon);
        server.host.items.close(ida);
        // The cancel messages are checked one tick after the window closes.
        server.tick(1);
        assertTrue(saw(server.seen(ida), "the trade was cancelled."));
        assertTrue(saw(server.seen(jon), "Ida cancelled the trade."));

        server.walk(jon, 40.5, 0.5);
        // Jon stands 40 blocks away, past the 20-block limit for starting a trade.
        assertTrue(saw(server.run(ida, "trade Jon"), "Jon is more than 20 blocks away."));
        server.grant(ida, "core.trade.bypass.distance");
        server.grant(jon, "core.trade.bypass.distance");
        open(jon, ida);
        // With both players holding the bypass, 40 ticks pass and the trade stays open even though
        // they are 40 blocks apart.
        server.tick(40);
        assertTrue(server.menu(ida).contains("trade with Jon"), "the bypass keeps a far trade open");
        server.run(jon, "trade cancel");

        Player kit = server.joinEmpty("Kit");
        Player lea = server.joinEmpty("Lea");
        open(kit, lea);
        server.walk(lea, 30.5, 0.5);
        // Lea moves 30 blocks away after the trade opened, and within 20 ticks the trade ends as
        // too far apart.
        server.tick(20);
        assertTrue(saw(server.seen(kit), "the trade with Lea was cancelled: too far apart."), server.seen(kit).toString());

        server.console("pvp remove Kit");
        server.console("pvp remove Lea");
        server.walk(lea, 1.5, 0.5);
        open(lea, kit);
        // A single hit between the traders ends the trade, and then blocks new trades both from
        // the fighter and with the fighter.
        server.host.players.attack(kit, lea);
        server.tick(20);
        assertTrue(saw(server.seen(lea), "the trade with Kit was cancelled: combat."), server.seen(lea).toString());
        assertTrue(saw(server.run(lea, "trade Kit"), "you can't trade in combat ("));
        assertTrue(saw(server.run(ida, "trade Lea"), "Lea is in combat."));
    }
}
