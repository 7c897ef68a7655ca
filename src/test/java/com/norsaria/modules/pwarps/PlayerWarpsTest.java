/*
 * Tests /pwarp against a shared test server: creation checks and cost, paid visits with refunds
 * and tax, the edit menu, ratings and the browser, staff commands and expiry. Before the server
 * starts, expiry is turned on with a one-day limit and a one-minute check. The expiry test relies
 * on those settings together with a forced old timestamp. Most money checks count from the $100
 * each player starts with, plus any eco give.
 */
package com.norsaria.modules.pwarps;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;
import com.norsaria.TestServer;

import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /pwarp: making, visiting, editing, rating, browsing and deleting player warps, staff commands and expiry. */
class PlayerWarpsTest extends ServerTest {

    /**
     * This runs before the server starts, so the pwarps settings are written before the module
     * reads them.
     */
    @BeforeAll
    @Override
    protected void start() throws Exception {
        // Expiry is off in the shipped file: this server sweeps every minute.
        TestServer.settings(dir, "pwarps", Map.of("expiry.enabled", true, "expiry.inactive-days", 1, "expiry.check-every-minutes", 1));
        // The server is only started after the expiry settings are written.
        super.start();
    }

    private static Player join(String name, double money) {
        Player player = server.join(name);
        server.tick(40); // the join module's spawn teleport is done
        // The eco give adds to the $100 a player starts with, so join("Cat", 5000) leaves 5100.
        if (money > 0) server.console("eco give " + name + " " + money);
        return player;
    }

    /**
     * Goes to the module's storage directly to read or change warp data outside commands.
     */
    private static PwarpStorage storage() {
        return server.plugin().modules().get(PlayerWarpsModule.class).storage();
    }

    /**
     * Every refused create is checked to leave the balance alone, and the first good create costs
     * $1,000.
     */
    @Test
    void createChecksNameLimitSpotAndProtectionBeforeItCharges() {
        Player bo = join("Bo", 0);
        server.walk(bo, 300.5, 300.5);
        // Bo claims the land around x 300.5, z 300.5. Ann later stands inside it to get the
        // protection refusal.
        server.run(bo, "claim");
        Player ann = join("Ann", 0);
        server.walk(ann, 200.5, 200.5);
        assertTrue(saw(server.run(ann, "pwarp set"), "usage: /pwarp set name"));
        assertTrue(saw(server.run(ann, "pwarp set help"), "help is not a valid warp name."));
        assertTrue(saw(server.run(ann, "pwarp set x"), "x is not a valid warp name."));
        assertTrue(saw(server.run(ann, "pwarp set MyAdmin"), "MyAdmin is not a valid warp name."));
        // Ann only has her starting $100, short of $1,000.
        assertTrue(saw(server.run(ann, "pwarp set annshop"), "that costs $1,000; you have $100."));

        server.console("eco give Ann 5000");
        // Lava in the block below Ann's feet makes the spot count as unsafe.
        ann.getWorld().getBlockAt(200, 64, 200).setType(Material.LAVA);
        assertTrue(saw(server.run(ann, "pwarp set annshop"), "it is next to lava"));
        ann.getWorld().getBlockAt(200, 64, 200).setType(Material.GRASS_BLOCK);
        server.walk(ann, 301.5, 301.5);
        assertTrue(saw(server.run(ann, "pwarp set annshop"), "this claim doesn't let you make a warp here."));
        // 5000 + 100 is untouched after two refusals.
        assertEquals(5100, server.balance(ann), "refused spots cost nothing");

        server.walk(ann, 200.5, 200.5);
        assertTrue(saw(server.run(ann, "pwarp set annshop"), "warp annshop made for $1,000. visit it with /pwarp annshop."));
        assertEquals(4100, server.balance(ann));
        // Names are unique regardless of case, so ANNSHOP clashes with annshop.
        assertTrue(saw(server.run(ann, "pwarp set ANNSHOP"), "a warp named ANNSHOP already exists."));
        assertTrue(saw(server.run(ann, "pwarp set annshop2"), "you already have 1 warps, your limit."));
        // The limit node raises Ann's cap from 1 warp to 2.
        server.grant(ann, "core.pwarps.limit.2");
        assertTrue(saw(server.run(ann, "pwarp set annshop2"), "warp annshop2 made"));
    }

    /**
     * The visit fee is paid when the command runs. It is paid back if the teleport is cancelled or
     * refused, and on arrival the owner gets the fee less tax.
     */
    @Test
    void visitsPayTheFeeUpFrontRefundItWhenCancelledAndPayTheOwnerOnArrival() {
        Player cat = join("Cat", 5000);
        server.walk(cat, 400.5, 400.5);
        server.run(cat, "pwarp set catfarm");
        server.run(cat, "pwarp edit catfarm");
        // Slot 16 in the edit menu asks for a new fee in chat.
        server.click(cat, 16, ClickType.LEFT);
        // The fee 20.999 is floored to the cent, giving 20.99.
        assertTrue(saw(server.chat(cat, "20.999"), "visiting catfarm now costs $20.99."));

        Player dan = join("Dan", 0);
        List<String> said = server.run(dan, "pwarp catfarm");
        assertTrue(saw(said, "you paid the fee of $20.99 to Cat."), said.toString());
        // Moving during the teleport delay cancels it and pays the fee back, leaving Dan at 100.
        server.walk(dan, 2.5, 2.5);
        assertTrue(saw(server.seen(dan), "teleport cancelled; your $20.99 was paid back."));
        assertEquals(100, server.balance(dan));

        server.run(dan, "pwarp catfarm");
        // 65 ticks covers the teleport delay.
        server.tick(65);
        assertEquals(400.5, dan.getLocation().getX());
        assertTrue(saw(server.seen(dan), "welcome to catfarm by Cat."));
        // 20.99 less 10% is 18.891, floored to 18.89.
        assertTrue(saw(server.seen(cat), "Dan visited catfarm; you got $18.89."), "the owner gets the fee less 10% tax");
        // 100 − 20.99 = 79.01.
        assertEquals(79.01, server.balance(dan), 0.001);
        assertTrue(saw(server.run(cat, "pwarp info catfarm"), "visits: 1"));

        // Locked while the visitor waits: the arrival is refused and the fee comes back.
        Player eli = join("Eli", 0);
        server.walk(eli, 7.5, 7.5);
        // The /back location is saved before the warp, to check that a refused arrival leaves it
        // alone.
        Location back = server.plugin().users().get(eli).backLocation();
        server.run(eli, "pwarp catfarm");
        server.run(cat, "pwarp edit catfarm");
        // Slot 14 toggles the lock. Locking while Eli waits makes the arrival check fail.
        assertTrue(saw(server.click(cat, 14, ClickType.LEFT), "catfarm is now locked."));
        server.tick(65);
        assertTrue(saw(server.seen(eli), "catfarm is locked by Cat."));
        assertTrue(saw(server.seen(eli), "your $20.99 was paid back."));
        assertEquals(100, server.balance(eli));
        assertFalse(eli.getLocation().getX() > 300);
        assertEquals(back, server.plugin().users().get(eli).backLocation(), "a refused teleport leaves /back alone");

        // Slot 14 again unlocks the warp, then the fee is set to 500 through slot 16 and chat.
        server.click(cat, 14, ClickType.LEFT);
        server.click(cat, 16, ClickType.LEFT);
        server.chat(cat, "500");
        // Eli has only 100, so a $500 fee is refused before any money moves.
        assertTrue(saw(server.run(eli, "pwarp catfarm"), "the fee of catfarm is $500; you can't pay it."));
    }

    @Test
    void theEditorChangesEveryPartAndDeleteAsksFirstAndRefundsHalf() {
        Player fay = join("Fay", 5000);
        server.grant(fay, "core.pwarps.limit.3");
        server.walk(fay, -200.5, 100.5);
        server.run(fay, "pwarp set fayplace");
        server.run(fay, "pwarp edit fayplace");
        assertTrue(server.menu(fay).contains("Menu \"edit fayplace\""), server.menu(fay));

        fay.getInventory().setItemInMainHand(null);
        // An empty hand is refused before the icon is changed.
        assertTrue(saw(server.click(fay, 10, ClickType.LEFT), "hold the item you want as the icon."));
        fay.getInventory().setItemInMainHand(new ItemStack(Material.EMERALD));
        assertTrue(saw(server.click(fay, 10, ClickType.LEFT), "icon of fayplace changed."));
        server.click(fay, 11, ClickType.LEFT);
        // "|" splits the description into lines. The menu at the end of this test shows an empty
        // third line kept from this input.
        assertTrue(saw(server.chat(fay, "Big farm | come by ||"), "description of fayplace set."));
        server.click(fay, 12, ClickType.LEFT);
        // Slot 12 opens a category chooser, and "shops" sits at slot 11.
        assertTrue(server.menu(fay).contains("11: EMERALD x1 \"shops\" [click to choose]"), server.menu(fay));
        assertTrue(saw(server.click(fay, 11, ClickType.LEFT), "category of fayplace changed."));
        server.click(fay, 15, ClickType.LEFT);
        // "list" is refused as a name, like "help" at creation.
        assertTrue(saw(server.chat(fay, "list"), "list is not a valid warp name."));
        server.click(fay, 15, ClickType.LEFT);
        List<String> renamed = server.chat(fay, "FayMarket");
        // Renaming costs $100 and keeps the new name's case.
        assertTrue(saw(renamed, "you paid $100.") && saw(renamed, "fayplace is now called FayMarket."), renamed.toString());
        server.walk(fay, -210.5, 100.5);
        // Slot 13 moves the warp to where Fay stands now and costs $250.
        List<String> moved = server.click(fay, 13, ClickType.LEFT);
        assertTrue(saw(moved, "you paid $250.") && saw(moved, "FayMarket moved to where you stand."), moved.toString());
        // 5100 − 1000 − 100 − 250 = 3750.
        assertEquals(5100 - 1000 - 100 - 250, server.balance(fay));

        String menu = server.menu(fay);
        assertTrue(menu.contains("4: EMERALD x1 \"FayMarket\" [Big farm / come by /  / owner: Fay / category: shops"), menu);
        // Lookups ignore case: faymarket finds FayMarket.
        assertTrue(saw(server.run(fay, "pwarp info faymarket"), "world: world"));
        // Fay stood at x -210.5, whose block x is the floor, -211.
        assertEquals(-211, storage().get("faymarket").location().getBlockX());

        Player gil = join("Gil", 0);
        assertTrue(saw(server.run(gil, "pwarp delete FayMarket"), "FayMarket is not your warp."));
        server.run(fay, "pwarp delete faymarket");
        assertTrue(server.menu(fay).contains("Menu \"delete FayMarket?\""), server.menu(fay));
        // Deleting pays back half of the $1,000 creation cost: $500.
        assertTrue(saw(server.click(fay, 11, ClickType.LEFT), "warp FayMarket deleted; $500 paid back."));
        assertNull(storage().get("faymarket"));
        assertTrue(saw(server.run(fay, "pwarp faymarket"), "no warp named faymarket."));
    }

    @Test
    void browserCardsVisitRateAndEditAndAStaleCardIsDropped() {
        Player hal = join("Hal", 5000);
        server.walk(hal, 150.5, -150.5);
        server.run(hal, "pwarp set halwarp");
        Player ivy = join("Ivy", 0);

        server.run(ivy, "pwarp search halwarp");
        // A new warp with no category set is listed under misc.
        assertTrue(server.menu(ivy).contains("\"misc\" [warps: 1 / click to show]"), server.menu(ivy));
        // The card's slot is saved and reused for later clicks after the page is reopened.
        int card = server.slot(ivy, "\"halwarp\"");
        server.click(ivy, card, ClickType.RIGHT);
        assertTrue(server.menu(ivy).contains("Menu \"rate halwarp\""), server.menu(ivy));
        // Slot 14 of the rating menu gives 4 stars.
        assertTrue(saw(server.click(ivy, 14, ClickType.LEFT), "you gave halwarp 4 stars."));
        assertTrue(server.menu(ivy).contains("rating: ★★★★★ (1)"), "back in the browser: " + server.menu(ivy));
        assertTrue(saw(server.run(ivy, "pwarp rate halwarp 9"), "give 1 to 5 stars."));
        // Rating again replaces the earlier rating, so info shows 5.0 from 1 rater, not an average
        // of two.
        assertTrue(saw(server.run(ivy, "pwarp rate halwarp 5"), "you now give halwarp 5 stars."));
        // Owners can't rate their own warps.
        assertTrue(saw(server.run(hal, "pwarp rate halwarp 3"), "you can't rate your own warp."));
        assertTrue(saw(server.run(ivy, "pwarp info halwarp"), "rating: 5.0 (1)"));

        // The sort button is the HOPPER line, and "▶" marks the current order.
        String sort = server.menu(ivy).lines().filter(l -> l.contains("HOPPER")).findFirst().orElseThrow();
        assertTrue(sort.contains("▶ most visited"), sort);
        // Slot 46 is the sort button. A right click goes back one step, from most visited to
        // newest.
        server.click(ivy, 46, ClickType.RIGHT);
        sort = server.menu(ivy).lines().filter(l -> l.contains("HOPPER")).findFirst().orElseThrow();
        assertTrue(sort.contains("▶ newest"), "a right click steps back: " + sort);

        server.run(hal, "pwarp mine");
        server.click(hal, server.slot(hal, "\"halwarp\""), ClickType.RIGHT);
        // On the owner's own card, a right click opens the editor instead of rating.
        assertTrue(server.menu(hal).contains("Menu \"edit halwarp\""), "an owner's right click edits");

        server.run(ivy, "pwarp search halwarp");
        server.click(ivy, card, ClickType.LEFT);
        // A left click on the card starts the visit, and 65 ticks covers the delay.
        server.tick(65);
        assertEquals(150.5, ivy.getLocation().getX());

        server.run(ivy, "pwarp search hal");
        // Ivy's browser is still open from the search when staff delete the warp.
        assertTrue(saw(server.console("pwarp admin delete halwarp"), "warp halwarp of Hal deleted."));
        assertTrue(saw(server.seen(hal), "staff deleted your warp halwarp."));
        // Clicking the stale card answers that the warp is gone.
        assertTrue(saw(server.click(ivy, card, ClickType.LEFT), "no warp named halwarp."));
        assertFalse(server.menu(ivy).contains("\"halwarp\""), "the page is drawn again without it");
    }

    @Test
    void staffCommandsNeedTheAdminNodeAndTheConsoleGetsHelp() {
        Player jo = join("Jo", 5000);
        server.walk(jo, -300.5, -300.5);
        server.run(jo, "pwarp set jospot");
        server.run(jo, "pwarp edit jospot");
        // Slot 14 locks jospot, which is how the admin list shows it as locked.
        server.click(jo, 14, ClickType.LEFT);
        assertTrue(saw(server.run(jo, "pwarp admin list Jo"), "you don't have permission to do that."));

        assertTrue(saw(server.console("pwarp"), "/pwarp set <name> make a warp here"));
        assertTrue(saw(server.console("pwarp mine"), "only players can do that."));
        assertTrue(saw(server.console("pwarp admin list"), "usage: /pwarp admin delete|tp|list warp|player"));
        List<String> list = server.console("pwarp admin list jo");
        // The player name is matched regardless of case: "jo" finds Jo.
        assertTrue(saw(list, "warps of Jo (1):") && saw(list, "- jospot (world, 0 visits, locked)"), list.toString());
        assertTrue(saw(server.console("pwarp admin tp jospot"), "only players can do that."));

        Player kim = server.op("Kim");
        server.tick(40);
        // Kim is an op, and tab completion offers locked warps to staff only.
        assertTrue(server.host.commands.complete(kim, "/pwarp ").contains("jospot"), "staff are offered locked warps");
        Player lou = join("Lou", 0);
        assertFalse(server.host.commands.complete(lou, "/pwarp ").contains("jospot"), "others are not");
        // Lou is not staff, so the locked warp refuses the visit.
        assertTrue(saw(server.run(lou, "pwarp jospot"), "jospot is locked by Jo."));
        server.run(kim, "pwarp admin tp jospot");
        // The admin tp ignores the lock and moves Kim with no delay.
        assertEquals(-300.5, kim.getLocation().getX(), "staff pass the lock at once");
    }

    @Test
    void expiryDeletesWarpsOfOwnersWhoAreOfflineAndInactive() {
        Player max = join("Max", 5000);
        Player ned = join("Ned", 5000);
        server.walk(max, 500.5, -500.5);
        server.run(max, "pwarp set maxwarp");
        server.walk(ned, 510.5, -500.5);
        server.run(ned, "pwarp set nedwarp");
        server.quit(max);
        // Two days ago in milliseconds (86,400,000 per day), past the one-day limit set in
        // start().
        long old = System.currentTimeMillis() - 2 * 86_400_000L;
        storage().get("maxwarp").ownerActive(old);
        storage().get("nedwarp").ownerActive(old);
        // 1200 ticks is 60 seconds at 20 ticks a second, one full one-minute check interval.
        server.tick(1200);
        assertNull(storage().get("maxwarp"), "offline for two days: gone");
        assertNotNull(storage().get("nedwarp"), "an owner who is online keeps the warp");

        server.quit(ned);
        // Quitting writes a fresh active time for the owner.
        assertTrue(storage().get("nedwarp").ownerActive() > old, "leaving stamps the owner as active");
    }
}
