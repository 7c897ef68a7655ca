/*
 * Tests /orders, the buy-order feature. An order holds its full cost from the owner's balance when
 * placed. Other players deliver items and are paid per item from that held money, and the owner
 * later collects the items or cancels for what is left. Helpers join a player with a set balance
 * and a filled hotbar, place an order through the command plus its confirm button at slot 11, and
 * deliver by shift-clicking hotbar slots into an order and pressing slot 51. Money checks follow
 * the held and paid sums step by step.
 */
package com.norsaria.modules.orders;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** /orders: creating (by arguments or menus and chat), delivering, collecting, cancelling, expiry and notices. */
class OrdersTest extends ServerTest {

    /** Joins with an empty inventory, the given stacks from the first hotbar slot on, and the balance. */
    private static Player join(String name, double money, ItemStack... items) {
        // Starts from an empty inventory, so counts and slot positions depend only on the stacks
        // given here.
        Player player = server.joinEmpty(name);
        // Item i goes into inventory slot i, so the first stack is hotbar slot 0, which deliver()
        // later refers to by index.
        for (int i = 0; i < items.length; i++) player.getInventory().setItem(i, items[i]);
        // The balance is set directly, not added, so every figure in a test starts from this sum.
        server.plugin().economy().set(player.getUniqueId(), money);
        return player;
    }

    /** Places an order through the command and its confirm menu. */
    private static List<String> order(Player owner, String args) {
        server.run(owner, "orders create " + args);
        // Slot 11 is the confirm button of the order menu, and money is only held once it is
        // clicked.
        return server.click(owner, 11, ClickType.LEFT);
    }

    /** Opens the browser, the owner's order for the item, moves the given hotbar slots in and confirms. */
    private static List<String> deliver(Player player, String owner, int... hotbar) {
        server.run(player, "orders");
        server.click(player, server.slot(player, "buyer: " + owner), ClickType.LEFT);
        // In this menu's raw numbering the hotbar starts at 81, after the top slots and the 27
        // main-inventory slots, so hotbar index i is slot 81 + i.
        for (int slot : hotbar) server.click(player, 81 + slot, ClickType.SHIFT_LEFT);
        // Slot 51 confirms the delivery and returns the chat lines it caused.
        return server.click(player, 51, ClickType.LEFT);
    }

    @Test
    void createByArgumentsChecksThemAndHoldsTheMoney() {
        Player ada = join("Ada", 100);
        assertTrue(saw(server.run(ada, "orders create bogus"), "no item called bogus."));
        assertTrue(saw(server.run(ada, "orders create bedrock 5 1"), "Bedrock can't be ordered."));
        // Amounts must be whole numbers from 1 to 100,000, so 1.5 is refused.
        assertTrue(saw(server.run(ada, "orders create diamond 1.5 1"), "1.5 is not an amount from 1 to 100,000."));
        assertTrue(saw(server.run(ada, "orders create diamond 5 0.01"), "0.01 is not a price from $0.1 to $1,000,000."));
        assertTrue(saw(server.run(ada, "orders foo"), "usage: /orders"));

        // The price 2.999 is floored to 2.99, so 10 × 2.99 = $29.9 is held.
        server.run(ada, "orders create diamond 10 2.999");
        assertTrue(server.menu(ada).contains("order 10x Diamond?"), server.menu(ada));
        assertTrue(server.menu(ada).contains("total held: $29.9"), "the price is floored to the cent");
        assertTrue(saw(server.click(ada, 11, ClickType.LEFT), "ordered 10x Diamond at $2.99 each; $29.9 is held for it."));
        // 100 − 29.9 leaves 70.1, compared with a small tolerance for floating point.
        assertEquals(70.1, server.balance(ada), 1e-9);
        // 100 coal at $1 costs $100, more than the 70.1 left, so the order is refused.
        assertTrue(saw(order(ada, "coal 100 1"), "that order costs $100; you have $70.1."));

        // The limit permission sets the cap at 1 active order, which Ada already has. The refused
        // order holds nothing, so the balance stays 70.1.
        server.grant(ada, "core.orders.limit.1");
        assertTrue(saw(order(ada, "coal 5 1"), "you already have 1 active orders."));
        assertEquals(70.1, server.balance(ada), 1e-9);
        Player jo = join("Jo", 100);
        // 10 × $0.29 = $2.9; a price of 0.29 is above the $0.1 minimum.
        assertTrue(saw(order(jo, "coal 10 0.29"), "ordered 10x Coal at $0.29 each; $2.9 is held for it."));
    }

    @Test
    void createThroughTheMenuAndChatPrompts() {
        Player ben = join("Ben", 500, new ItemStack(Material.OAK_LOG));
        server.run(ben, "orders create");
        // With no item given, the menu offers the item in Ben's hand (an oak log) at slot 11.
        assertTrue(server.menu(ben).contains("11: OAK_LOG x1 \"order Oak Log\""), server.menu(ben));
        assertTrue(saw(server.click(ben, 11, ClickType.LEFT), "how many oak log do you want? (1-100,000, or cancel)"));
        // A 0 is refused, and the test goes on by starting again with the item named.
        assertTrue(saw(server.chat(ben, "0"), "0 is not an amount"));
        server.run(ben, "orders create oak_log");
        // Naming the item skips the menu, so the first chat answer is the amount and the next is
        // the price.
        assertTrue(saw(server.chat(ben, "32"), "how much do you pay for one oak log?"));
        server.chat(ben, "2");
        assertTrue(saw(server.click(ben, 11, ClickType.LEFT), "ordered 32x Oak Log at $2 each; $64 is held for it."));

        server.run(ben, "orders create");
        // Slot 15 starts a search by chat text. A text that matches nothing returns an error, so
        // the button is pressed again.
        server.click(ben, 15, ClickType.LEFT);
        assertTrue(saw(server.chat(ben, "qqq"), "no item matches qqq."));
        server.click(ben, 15, ClickType.LEFT);
        server.chat(ben, "iron_");
        // A partial name opens a menu of matching items to choose from.
        assertTrue(server.menu(ben).contains("items matching iron_"), server.menu(ben));
        server.click(ben, server.slot(ben, "IRON_INGOT"), ClickType.LEFT);
        server.chat(ben, "10");
        server.chat(ben, "3");
        assertTrue(saw(server.click(ben, 11, ClickType.LEFT), "ordered 10x Iron Ingot"));
        // 500 − 64 for the oak logs − 30 for 10 iron at $3 leaves 406.
        assertEquals(406, server.balance(ben));
    }

    @Test
    void deliveringPaysPerItemReturnsTheRestAndTellsTheOwner() {
        Player cy = join("Cy", 100);
        Player dee = join("Dee", 0, new ItemStack(Material.EMERALD, 4), new ItemStack(Material.STICK, 2),
                new ItemStack(Material.EMERALD, 20));
        order(cy, "emerald 10 5");

        server.run(dee, "orders");
        server.click(dee, server.slot(dee, "buyer: Cy"), ClickType.LEFT);
        // Hotbar slot 0 holds 4 emeralds and slot 1 holds 2 sticks. Only the emeralds fit the
        // order.
        server.click(dee, 81, ClickType.SHIFT_LEFT);
        server.click(dee, 82, ClickType.SHIFT_LEFT);
        // The menu's summary line is redrawn a tick after the items are moved in.
        server.tick(1);
        assertTrue(server.menu(dee).contains("[pays $5 each / accepted: 4, given back: 2]"), server.menu(dee));
        List<String> done = server.click(dee, 51, ClickType.LEFT);
        // 4 accepted × $5 = $20 is paid to Dee from Cy's held money.
        assertTrue(saw(done, "delivered 4x Emerald and earned $20."), done.toString());
        assertTrue(saw(done, "2 items were given back."), done.toString());
        // The rejected sticks go back into Dee's inventory.
        assertEquals(2, server.count(dee, Material.STICK));
        assertTrue(saw(server.seen(cy), "Dee delivered 4x Emerald to your order (4/10)"));

        // Slot 2 holds 20 emeralds, but only 10 − 4 = 6 are still wanted. 6 × $5 = $30 is paid and
        // 14 come back.
        done = deliver(dee, "Cy", 2);
        assertTrue(saw(done, "delivered 6x Emerald and earned $30."), done.toString());
        assertEquals(14, server.count(dee, Material.EMERALD), "the 14 the order no longer wanted came back");
        // Dee earned 20 + 30 = 50 from a starting balance of 0.
        assertEquals(50, server.balance(dee));
        assertTrue(saw(server.seen(cy), "your order of Emerald is complete!"));

        server.run(dee, "orders");
        // Once all 10 are delivered, the order no longer shows in the browser.
        assertTrue(!server.menu(dee).contains("buyer: Cy"), "a filled order leaves the browser");
    }

    @Test
    void theOwnerCollectsAndCancelsForARefund() {
        Player eve = join("Eve", 100);
        Player fin = join("Fin", 0, new ItemStack(Material.REDSTONE, 3));
        order(eve, "redstone 10 2");
        // Fin delivers 3 redstone, and 3 × $2 = $6 of Eve's $20 held is paid out.
        deliver(fin, "Eve", 0);

        server.run(eve, "orders mine");
        int slot = server.slot(eve, "Redstone (active)");
        // Collecting moves the delivered items to the owner and empties the order's store.
        assertTrue(saw(server.click(eve, slot, ClickType.LEFT), "collected 3x Redstone."));
        assertEquals(3, server.count(eve, Material.REDSTONE));
        // A second collect finds nothing left.
        assertTrue(saw(server.click(eve, slot, ClickType.LEFT), "nothing to collect from this order yet."));
        // A shift right click opens the cancel confirmation instead of collecting.
        server.click(eve, slot, ClickType.SHIFT_RIGHT);
        // The refund is the held money not yet paid: 20 − 6 = 14.
        assertTrue(server.menu(eve).contains("refund: $14"), server.menu(eve));
        assertTrue(saw(server.click(eve, 11, ClickType.LEFT), "order cancelled; $14 was refunded."));
        // 100 − 20 held + 14 refunded = 94.
        assertEquals(94, server.balance(eve));
        assertTrue(server.menu(eve).contains("you have no orders"), server.menu(eve));
    }

    @Test
    void expiryRefundsAndAnOfflineOwnerIsToldOnJoin() {
        OrdersModule module = server.plugin().modules().get(OrdersModule.class);
        Player gus = join("Gus", 100);
        Player hal = join("Hal", 0, new ItemStack(Material.GOLD_INGOT, 5));
        order(gus, "gold_ingot 5 4");
        // A zero-hour duration makes the next order expire at the first check. The finally block
        // puts 72 back so later orders and tests get the normal length.
        module.config().set("settings.duration-hours", 0);
        try {
            order(gus, "coal 10 1");
        } finally {
            module.config().set("settings.duration-hours", 72);
        }
        // Gus goes offline before the delivery and the expiry, so both must be told to him on his
        // next join.
        server.quit(gus);
        deliver(hal, "Gus", 0);
        // Hal receives 5 × $4 = $20 even though the owner is offline.
        assertEquals(20, server.balance(hal));
        // 1300 ticks is just over a minute at 20 ticks a second, which gives the expiry check time
        // to run.
        server.tick(1300);

        gus = server.join("Gus");
        // await waits until the line arrives, because join notices can come after some ticks.
        assertTrue(server.await(gus, "while you were away, Hal delivered 5x Gold Ingot to your order (paid $20)."));
        assertTrue(saw(server.seen(gus), "your order of Coal ended while you were away; $10 was refunded."));
        assertTrue(saw(server.seen(gus), "5 ordered items wait for you in /orders mine."));
        // 100 − 20 − 10 held, plus the coal's 10 refunded, gives 80.
        assertEquals(80, server.balance(gus), "100 - 20 - 10 held, 10 refunded");

        Player ivy = join("Ivy", 50);
        module.config().set("settings.duration-hours", 0);
        try {
            order(ivy, "coal 10 2");
        } finally {
            module.config().set("settings.duration-hours", 72);
        }
        // Ivy is online at expiry, so she gets the notice without the "while you were away"
        // wording.
        server.tick(1300);
        assertTrue(saw(server.seen(ivy), "your order of Coal ended; $20 was refunded."));
        // The $20 held is all refunded, so Ivy is back at 50.
        assertEquals(50, server.balance(ivy));
    }
}
