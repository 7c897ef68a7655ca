package com.norsaria.modules.auction;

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

/** /ah: listing, browsing, searching, buying, cancelling, the collection bin, expiry and offline notices. */
class AuctionTest extends ServerTest {

    /** Joins with an empty inventory, the stack (if any) in hand, and the given balance. */
    private static Player join(String name, ItemStack hand, double money) {
        Player player = server.joinEmpty(name);
        player.getInventory().setItemInMainHand(hand);
        server.plugin().economy().set(player.getUniqueId(), money);
        return player;
    }

    /** Opens the browser filtered to one material, clicks its first listing and confirms. */
    private static List<String> buyFirst(Player buyer, String query) {
        server.run(buyer, "ah search " + query);
        server.click(buyer, 0, ClickType.LEFT);
        return server.click(buyer, 11, ClickType.LEFT);
    }

    @Test
    void sellChecksTheItemPriceAmountAndLimitThenListsAndBroadcasts() {
        Player ada = join("Ada", null, 100);
        Player ben = join("Ben", null, 100);
        assertTrue(saw(server.run(ada, "ah sell 100"), "hold the item you want to sell."));
        ada.getInventory().setItemInMainHand(new ItemStack(Material.BEDROCK));
        assertTrue(saw(server.run(ada, "ah sell 100"), "this item can't be sold on the auction house."));
        ada.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 10));
        assertTrue(saw(server.run(ada, "ah sell"), "usage: /ah sell"));
        assertTrue(saw(server.run(ada, "ah sell lots"), "lots is not a valid price."));
        assertTrue(saw(server.run(ada, "ah sell 5"), "the price must be at least $10."));
        assertTrue(saw(server.run(ada, "ah sell 100 11"), "11 is not an amount from 1 to 10."));

        assertTrue(saw(server.run(ada, "ah sell 100 4"), "listed 4x"));
        assertTrue(saw(server.seen(ben), "Ada listed 4x"));
        assertEquals(6, ada.getInventory().getItemInMainHand().getAmount());
        server.run(ben, "ah search diamond");
        String menu = server.menu(ben);
        assertTrue(menu.contains("0: DIAMOND x4 [ / seller: Ada / price: $100 ($25 each)"), menu);

        server.grant(ada, "core.auction.limit.1");
        assertTrue(saw(server.run(ada, "ah sell 100 1"), "you already have 1 listings."));
        assertEquals(6, ada.getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void buyingPaysTheSellerLessTaxAndOwnListingsAreCancelled() {
        Player cy = join("Cy", new ItemStack(Material.EMERALD, 8), 0);
        Player dee = join("Dee", null, 150);
        server.run(cy, "ah sell 200 2");
        assertTrue(saw(buyFirst(dee, "emerald"), "that costs $200; you have $150."));
        server.plugin().economy().set(dee.getUniqueId(), 250);
        List<String> bought = buyFirst(dee, "emerald");
        assertTrue(saw(bought, "bought 2x"), bought.toString());
        assertEquals(2, server.count(dee, Material.EMERALD));
        assertEquals(50, server.balance(dee));
        assertEquals(190, server.balance(cy), "5% tax kept back");
        assertTrue(saw(server.seen(cy), "Dee bought your 2x"));
        assertTrue(saw(server.seen(cy), "you earned $190."));

        server.run(cy, "ah sell 50 6");
        assertEquals(0, server.count(cy, Material.EMERALD));
        server.run(cy, "ah search emerald");
        assertTrue(server.menu(cy).contains("click to cancel"), server.menu(cy));
        server.click(cy, 0, ClickType.LEFT);
        assertTrue(server.menu(cy).contains("cancel this listing?"), server.menu(cy));
        assertTrue(saw(server.click(cy, 11, ClickType.LEFT), "your listing of 6x"));
        assertEquals(6, server.count(cy, Material.EMERALD));
        server.run(dee, "ah search emerald");
        assertTrue(server.menu(dee).contains("no listings"), server.menu(dee));
    }

    @Test
    void searchFiltersTheBrowserByName() {
        Player eve = join("Eve", new ItemStack(Material.NETHERITE_INGOT, 1), 0);
        server.run(eve, "ah sell 500");
        server.run(eve, "ah search nether");
        assertTrue(server.menu(eve).contains("0: NETHERITE_INGOT x1"), server.menu(eve));
        assertTrue(server.menu(eve).contains("now: nether"), server.menu(eve));
        server.run(eve, "ah search zzz");
        assertTrue(server.menu(eve).contains("no listings"), server.menu(eve));
        server.click(eve, 47, ClickType.RIGHT);
        assertTrue(server.menu(eve).contains("now: none"), "right-click clears the search");
        assertTrue(saw(server.run(eve, "ah search"), "usage: /ah search"));
    }

    @Test
    void aFullBuyerCollectsFromTheBin() {
        Player fin = join("Fin", new ItemStack(Material.GOLD_INGOT, 5), 0);
        Player gus = join("Gus", null, 500);
        server.run(fin, "ah sell 40");
        for (int slot = 0; slot < 36; slot++) gus.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        List<String> bought = buyFirst(gus, "gold");
        assertTrue(saw(bought, "your inventory is full: the item is waiting in /ah collect."), bought.toString());
        assertEquals(460, server.balance(gus));

        server.run(gus, "ah collect");
        String menu = server.menu(gus);
        assertTrue(menu.contains("0: GOLD_INGOT x5 [ / Bought / click to collect]"), menu);
        assertTrue(saw(server.click(gus, 0, ClickType.LEFT), "your inventory is full."));
        gus.getInventory().setItem(3, null);
        assertTrue(saw(server.click(gus, 0, ClickType.LEFT), "collected 5x"));
        assertEquals(5, server.count(gus, Material.GOLD_INGOT));
        assertTrue(server.menu(gus).contains("your collection bin is empty."), server.menu(gus));
    }

    @Test
    void expiredListingsGoToTheSellersBin() {
        AuctionModule module = server.plugin().modules().get(AuctionModule.class);
        Player hal = join("Hal", new ItemStack(Material.COAL, 16), 0);
        module.config().set("listing.duration-hours", 0);
        try {
            server.run(hal, "ah sell 10");
        } finally {
            module.config().set("listing.duration-hours", 48);
        }
        server.tick(600);
        assertTrue(saw(server.seen(hal), "your listing of 16x"));
        assertTrue(saw(server.seen(hal), "expired; collect it with /ah collect."));
        server.run(hal, "ah collect");
        assertTrue(server.menu(hal).contains("0: COAL x16 [ / Expired / click to collect]"), server.menu(hal));
        server.click(hal, 49, ClickType.LEFT);
        assertEquals(16, server.count(hal, Material.COAL));
    }

    @Test
    void anOfflineSellerIsToldOnJoinAndStaffRemoveToTheBin() {
        Player ivy = join("Ivy", new ItemStack(Material.LAPIS_LAZULI, 10), 0);
        Player jo = join("Jo", null, 100);
        server.run(ivy, "ah sell 20");
        ivy.getInventory().setItemInMainHand(new ItemStack(Material.REDSTONE, 10));
        server.run(ivy, "ah sell 30");
        server.quit(ivy);

        assertTrue(saw(buyFirst(jo, "lapis"), "bought 10x"));
        jo.setOp(true);
        server.run(jo, "ah search redstone");
        assertTrue(server.menu(jo).contains("shift-right-click to remove"), server.menu(jo));
        assertTrue(saw(server.click(jo, 0, ClickType.SHIFT_RIGHT), "listing removed"));
        assertEquals(80, server.balance(jo));

        ivy = server.join("Ivy");
        assertTrue(server.await(ivy, "while you were away, Jo bought your 10x"));
        assertTrue(saw(server.seen(ivy), "you earned $19."));
        assertTrue(saw(server.seen(ivy), "1 items wait for you in /ah collect."));
        assertEquals(19, server.balance(ivy));
    }
}
