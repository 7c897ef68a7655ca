/*
 * Exercises the sell commands on a shared test server: each test joins a player with a chosen
 * inventory, runs commands or clicks menu slots, then checks the chat lines, the items left and
 * the balance. Players start with $100, which every balance check builds on. One test changes the
 * global multiplier and sets it back before it ends, because the server is shared with the other
 * tests.
 */
package com.norsaria.modules.sell;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** /sell, /sellgui, /worth, /setworth and sell multipliers, as players run them. */
class SellTest extends ServerTest {

    /** Joins, lets the first-join kit arrive, then fills the inventory with the given stacks. */
    private static Player join(String name, ItemStack... items) {
        Player player = server.joinEmpty(name);
        // A null entry leaves its slot empty, as the second stack in the first test does.
        for (int i = 0; i < items.length; i++) player.getInventory().setItem(i, items[i]);
        return player;
    }

    @Test
    void sellHandAndAllPayForPricedItemsOnly() {
        Player ana = join("Ana", new ItemStack(Material.STICK, 5), null,
                new ItemStack(Material.COBBLESTONE, 64), new ItemStack(Material.IRON_INGOT, 2));
        // Slot 0 holds the sticks, which have no price, so selling the hand is refused.
        assertTrue(saw(server.run(ana, "sell hand"), "can't be sold."));
        List<String> all = server.run(ana, "sell all");
        // Worked total: 64 cobblestone at $0.1 make $6.4 and 2 iron ingots at $5 make $10, so 66
        // items bring $16.4; the sticks are skipped and stay.
        assertTrue(saw(all, "sold 66 items for $16.4 (x1)"), all.toString());
        assertTrue(saw(all, "64x Cobblestone $6.4"), all.toString());
        assertEquals(5, server.count(ana, Material.STICK));
        assertEquals(0, server.count(ana, Material.COBBLESTONE));
        assertTrue(saw(server.run(ana, "sell all"), "you have nothing to sell."));

        ana.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 3));
        List<String> hand = server.run(ana, "sell hand");
        assertTrue(saw(hand, "sold 3 items for $150 (x1)"), hand.toString());
        // The lifetime total adds this sale to the earlier one: 16.4 + 150 = 166.4.
        assertTrue(saw(hand, "+$150 (earned $166.4 in all)"), "action bar with the lifetime total");
        // 100 + 16.4 + 150 = 266.4; the tolerance absorbs floating-point rounding of the tenths.
        assertEquals(266.4, server.balance(ana), 1e-9);
        ana.getInventory().clear();
        assertTrue(saw(server.run(ana, "sell hand"), "you aren't holding anything."));
        assertTrue(saw(server.run(ana, "sell"), "usage: /sell"));
    }

    @Test
    void sellMenuSellsOnCloseAndGivesBackTheRest() {
        Player bo = join("Bo", new ItemStack(Material.GOLD_INGOT, 10), new ItemStack(Material.STICK, 4));
        server.run(bo, "sellgui");
        assertTrue(server.menu(bo).contains("Menu \"sell items\""), server.menu(bo));
        // Raw slots 81 and 82 lie past the menu's own slots; the test relies on them being hotbar
        // slots 0 and 1, which hold the gold and the sticks.
        server.click(bo, 81, ClickType.SHIFT_LEFT);
        server.click(bo, 82, ClickType.SHIFT_LEFT);
        server.tick(1);
        String menu = server.menu(bo);
        // Ten gold ingots at $8 give the $80 preview; the four sticks are counted as not sellable.
        assertTrue(menu.contains("49: GOLD_INGOT x1 \"total: $80\" [sellable items: 10 / not sellable: 4]"), menu);

        // Slot 51 confirms: only the gold is paid for, so the balance goes from 100 to 180 and the
        // sticks come back.
        List<String> sold = server.click(bo, 51, ClickType.LEFT);
        assertTrue(saw(sold, "sold 10 items for $80"), sold.toString());
        assertTrue(saw(sold, "4 items could not be sold and were given back."), sold.toString());
        assertEquals(180, server.balance(bo));
        assertEquals(4, server.count(bo, Material.STICK));

        bo.getInventory().setItem(0, new ItemStack(Material.GOLD_INGOT, 2));
        server.run(bo, "sellgui");
        server.click(bo, 81, ClickType.SHIFT_LEFT);
        // Slot 47 cancels, so both ingots return and the balance stays at $180.
        server.click(bo, 47, ClickType.LEFT);
        assertEquals(2, server.count(bo, Material.GOLD_INGOT), "cancel gives everything back");
        assertEquals(180, server.balance(bo));
    }

    @Test
    void worthAndSetWorth() throws Exception {
        Player cal = join("Cal", new ItemStack(Material.STICK, 10));
        cal.setOp(true);
        assertTrue(saw(server.run(cal, "worth diamond"), "Diamond sells for $50 each (x1)"));
        assertTrue(saw(server.run(cal, "worth bogus"), "no item called bogus."));
        assertTrue(saw(server.run(cal, "worth stick"), "Stick can't be sold."));
        // The console holds no item, so /worth without a name only prints its usage.
        assertTrue(saw(server.console("worth"), "usage:"), "the console must name an item");
        assertTrue(saw(server.console("worth oak_log"), "Oak Log sells for $1 each"));

        // A negative price is rejected with the usage hint.
        assertTrue(saw(server.run(cal, "setworth -1"), "hold an item and use /setworth"));
        assertTrue(saw(server.run(cal, "setworth 2.5"), "Stick now sells for $2.5."));
        // The new price is written to the module's yml file under the material's name.
        assertTrue(Files.readString(dir.resolve("plugins/NorsaRia/modules/sell.yml")).contains("STICK: 2.5"));
        List<String> worth = server.run(cal, "worth");
        // With 10 sticks in hand the worth line adds the held value: 10 x 2.5 = 25.
        assertTrue(saw(worth, "sells for $2.5 each, $25 for what you hold"), worth.toString());
        assertTrue(saw(server.run(cal, "sell hand"), "sold 10 items for $25"));
        assertEquals(125, server.balance(cal));

        cal.getInventory().setItemInMainHand(new ItemStack(Material.STICK));
        // A price of 0 removes the price instead of making the item free to sell.
        server.run(cal, "setworth 0");
        assertTrue(saw(server.run(cal, "worth stick"), "Stick can't be sold."), "0 removes the price");
        cal.setOp(false);
        assertTrue(saw(server.run(cal, "setworth 3"), "you don't have permission"));
    }

    @Test
    void multipliersScaleThePriceUpToTheShopsBuyPrice() {
        Player eli = join("Eli", new ItemStack(Material.IRON_INGOT, 10), new ItemStack(Material.COBBLESTONE, 10));
        // The number in the multiplier permission is the factor: iron's $5 doubles to $10, so 10
        // ingots bring $100.
        server.grant(eli, "core.sell.multiplier.2");
        assertTrue(saw(server.run(eli, "worth iron_ingot"), "$10 each (x2)"));
        assertTrue(saw(server.run(eli, "sell hand"), "sold 10 items for $100 (x2)"));

        // With both 2 and 50 granted, the x50 in the next message shows the larger factor is used.
        server.grant(eli, "core.sell.multiplier.50");
        // 0.1 x 50 = 5 per cobblestone, but the shop sells it for 1: nobody sells above that.
        List<String> sold = server.run(eli, "sell all");
        assertTrue(saw(sold, "sold 10 items for $10 (x50)"), sold.toString());

        SellModule sell = server.plugin().modules().get(SellModule.class);
        sell.config().set("global-multiplier", 0.5);
        // The global multiplier halves the permission factor to x25; 50 x 25 = 1250 is capped at
        // the shop's $120 buy price.
        assertTrue(saw(server.run(eli, "worth diamond"), "$120 each (x25)"), "50 x 25, capped at the shop's 120");
        sell.config().set("global-multiplier", 1.0);
        // 100 + 100 from the iron + 10 from the cobblestone = 210.
        assertEquals(210, server.balance(eli));
    }
}
