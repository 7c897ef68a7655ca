/*
 * Walks players through the shop menus on the shared test server: a player joins empty with a set
 * balance, opens a category, clicks slots in the category and quantity menus or types an amount in
 * chat, and the test checks menu text, items and balance. The tests rely on fixed slot positions,
 * such as 40 for the buy button, 42 for the typed-amount button and 20 for the x8 preset. The
 * locked-category test edits and saves the config, reloads, and undoes both in a finally block so
 * later tests see the shipped categories.
 */
package com.norsaria.modules.shop;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** /shop: categories, buying through the quantity menu or a typed amount, selling and command products. */
class ShopTest extends ServerTest {

    /** Joins with an empty inventory and the given balance. */
    private static Player join(String name, double money) {
        Player player = server.joinEmpty(name);
        // The balance is set directly through the plugin's economy, replacing any starting money.
        server.plugin().economy().set(player.getUniqueId(), money);
        return player;
    }

    @Test
    void shopOpensItsCategoriesAndNamesUnknownOnes() {
        Player ava = join("Ava", 100);
        server.run(ava, "shop");
        String menu = server.menu(ava);
        assertTrue(menu.contains("Menu \"shop\" (45 slots)"), menu);
        assertTrue(menu.contains("20: GRASS_BLOCK x1 \"blocks\" [3 products]"), menu);
        assertTrue(menu.contains("22: DIAMOND x1 \"ores\""), menu);
        assertTrue(menu.contains("4: GOLD_INGOT x1 \"balance: $100\""), menu);
        server.click(ava, 22, ClickType.LEFT);
        menu = server.menu(ava);
        assertTrue(menu.contains("Menu \"shop: ores (1/1)\""), menu);
        // The stack price is 64 x $120 = $7,680; selling pays $40 each.
        assertTrue(menu.contains("12: DIAMOND x1 [ / buy: $120 ($7,680 a stack) / sell: $40"), menu);
        // Slot 45 is the back button of the category page.
        server.click(ava, 45, ClickType.LEFT);
        assertTrue(server.menu(ava).contains("Menu \"shop\""), "back to the categories");
        assertTrue(saw(server.run(ava, "shop nope"), "there is no shop category nope."));
    }

    @Test
    void buyingThroughTheQuantityMenu() {
        Player bea = join("Bea", 1000);
        server.run(bea, "shop ores");
        server.click(bea, 12, ClickType.LEFT);
        String menu = server.menu(bea);
        // One diamond at $120 leaves 1000 - 120 = 880.
        assertTrue(menu.contains("13: DIAMOND x1 [ / amount: 1 / each: $120 / total: $120 / balance after: $880]"), menu);
        // Slot 20 picks the 8 preset: 8 x $120 = $960.
        server.click(bea, 20, ClickType.LEFT);
        assertTrue(server.menu(bea).contains("40: LIME_STAINED_GLASS_PANE x1 \"buy 8 for $960\""), server.menu(bea));
        assertTrue(saw(server.click(bea, 40, ClickType.LEFT), "bought 8x"));
        assertEquals(8, server.count(bea, Material.DIAMOND));
        // 1000 - 960 = 40 is too little for a second batch, so the next click is refused and gives
        // no diamonds.
        assertEquals(40, server.balance(bea));
        assertTrue(saw(server.click(bea, 40, ClickType.LEFT), "that costs $960; you have $40."));
        assertEquals(8, server.count(bea, Material.DIAMOND));

        // All 36 inventory slots full of stone leave no room, so the purchase is refused and no
        // money is taken.
        for (int slot = 0; slot < 36; slot++) bea.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        server.run(bea, "shop blocks");
        server.click(bea, 10, ClickType.LEFT);
        assertTrue(saw(server.click(bea, 40, ClickType.LEFT), "your inventory is full."));
        assertEquals(40, server.balance(bea));
    }

    @Test
    void aTypedAmountIsBoughtAfterTheChatPrompt() {
        Player cat = join("Cat", 100);
        server.run(cat, "shop blocks");
        server.click(cat, 10, ClickType.LEFT);
        // The upper bound is 36 slots x 64 items = 2304.
        assertTrue(saw(server.click(cat, 42, ClickType.LEFT), "type how many you want to buy (1-2304)"));
        // An out-of-range amount is rejected with its bounds, and the prompt is opened again
        // before the next try.
        assertTrue(saw(server.chat(cat, "9999"), "9999 is not an amount from 1 to 2304."));
        server.click(cat, 42, ClickType.LEFT);
        server.chat(cat, "70");
        // Cobblestone costs $1, so 70 cost $70 and leave 100 - 70 = 30.
        assertTrue(server.menu(cat).contains("\"buy 70 for $70\""), server.menu(cat));
        server.click(cat, 40, ClickType.LEFT);
        assertEquals(70, server.count(cat, Material.COBBLESTONE));
        assertEquals(30, server.balance(cat));
    }

    @Test
    void rightClickSellsOneAndShiftRightSellsAll() {
        Player dov = join("Dov", 0);
        dov.getInventory().setItem(0, new ItemStack(Material.IRON_INGOT, 10));
        dov.getInventory().setItem(5, new ItemStack(Material.IRON_INGOT, 3));
        server.run(dov, "shop ores");
        // Right-click sells one ingot at $5; shift-right then sells the remaining 12 across both
        // slots for $60, giving 65.
        assertTrue(saw(server.click(dov, 11, ClickType.RIGHT), "sold 1x"));
        assertEquals(5, server.balance(dov));
        assertTrue(saw(server.click(dov, 11, ClickType.SHIFT_RIGHT), "sold 12x"));
        assertEquals(65, server.balance(dov));
        assertEquals(0, server.count(dov, Material.IRON_INGOT));
        assertTrue(saw(server.click(dov, 11, ClickType.RIGHT), "you have no"));
    }

    @Test
    void aCommandProductRunsItsCommandsForTheBuyer() {
        Player eda = join("Eda", 500);
        server.run(eda, "shop perks");
        server.click(eda, 10, ClickType.LEFT);
        String menu = server.menu(eda);
        // The quantity menu drops presets above the product's max-quantity of 10, so x8 remains
        // and x16 doesn't.
        assertTrue(menu.contains("\"x8\"") && !menu.contains("\"x16\""), "presets above max-quantity 10 are hidden");
        server.click(eda, 20, ClickType.LEFT);
        assertTrue(saw(server.click(eda, 40, ClickType.LEFT), "bought 8x experience level for $400."));
        // This product runs commands instead of giving items: 8 levels for 8 x $50 = $400, leaving
        // 100.
        assertEquals(8, eda.getLevel());
        assertEquals(100, server.balance(eda));
    }

    @Test
    void aLockedCategoryNeedsItsPermission() {
        ShopModule shop = server.plugin().modules().get(ShopModule.class);
        shop.config().set("categories.perks.permission", true);
        shop.saveConfig();
        // The test relies on this reload to apply the saved permission flag.
        server.console("core reload");
        try {
            Player fay = join("Fay", 500);
            assertTrue(saw(server.run(fay, "shop perks"), "you can't use this shop category."));
            server.run(fay, "shop");
            // Without the permission the perks icon is left out of the category menu.
            assertFalse(server.menu(fay).contains("24: EXPERIENCE_BOTTLE"), server.menu(fay));
            server.grant(fay, "core.shop.perks");
            server.run(fay, "shop perks");
            assertTrue(server.menu(fay).contains("shop: perks"), server.menu(fay));
        } finally {
            shop.config().set("categories.perks.permission", false);
            shop.saveConfig();
            server.console("core reload");
        }
    }
}
