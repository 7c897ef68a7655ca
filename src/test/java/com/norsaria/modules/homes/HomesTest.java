/*
 * Drives the homes commands through a test server the way players would, checking the chat lines
 * each command returns and the text form of the open menu. Each test joins its own player through
 * join, which waits until HomeStorage reports that player's homes as loaded before any command
 * runs. Teleports are checked by ticking the server and reading the player's X coordinate.
 * Permission grants raise the home limit partway through a test, and an operator can open another
 * player's homes by name.
 */
package com.norsaria.modules.homes;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;
import com.norsaria.TestServer;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** /sethome, /home, /delhome, the homes menu and /homes <player>, as players run them. */
class HomesTest extends ServerTest {

    /** Joins and waits until the player's homes are loaded (the load runs off the main thread). */
    static Player join(TestServer on, String name) {
        Player player = on.join(name);
        HomeStorage storage = on.plugin().modules().get(HomesModule.class).storage();
        // isLoaded is keyed by UUID, so a player who rejoins is waited on again.
        on.until(() -> storage.isLoaded(player.getUniqueId()));
        on.tick(5);
        return player;
    }

    @Test
    void setHomeAsksBeforeMovingOneAndStopsAtTheLimit() {
        Player hana = join(server, "Hana");
        // A bare /sethome uses the name home, and the count shows the default limit of 3.
        assertTrue(saw(server.run(hana, "sethome"), "home home set. (1/3)"));

        server.walk(hana, 10.5, 4.5);
        // Setting an existing name somewhere else does not move it yet: it asks for the same
        // command again within 15 seconds and offers a clickable move button.
        List<String> ask = server.run(hana, "sethome home");
        assertTrue(saw(ask, "run the command again within 15s"), ask.toString());
        assertTrue(saw(ask, "[move it here]"), ask.toString());
        // The repeat is the confirmation, and the later /home lands at X 10.5, the new spot.
        assertTrue(saw(server.run(hana, "sethome home"), "home home moved here."));
        server.walk(hana, 0.5, 0.5);
        server.run(hana, "home home");
        // The teleport is not instant, so 65 ticks run before the position is read.
        server.tick(65);
        assertEquals(10.5, hana.getLocation().getX());

        server.walk(hana, 20.5, 4.5);
        // The confirm argument moves the home without asking first.
        assertTrue(saw(server.run(hana, "sethome home confirm"), "moved here"), "confirm moves at once");
        // A dot in the name is refused.
        assertTrue(saw(server.run(hana, "sethome Bad.Name"), "Bad.Name is not a valid home name"));
        server.run(hana, "sethome b");
        assertTrue(saw(server.run(hana, "sethome c"), "(3/3)"));
        assertTrue(saw(server.run(hana, "sethome d"), "limit of 3 homes"));
        // The limit comes from a core.homes.limit.N node, so with 4 granted the fourth home fits.
        server.grant(hana, "core.homes.limit.4");
        assertTrue(saw(server.run(hana, "sethome d"), "home d set. (4/4)"));
        server.grant(hana, "core.homes.limit.50");
        // Granting 50 raises the cap only to 5, so e reads (5/5) and f is refused.
        assertTrue(saw(server.run(hana, "sethome e"), "(5/5)"), "max-limit caps a larger grant");
        assertTrue(saw(server.run(hana, "sethome f"), "limit of 5 homes"));
    }

    @Test
    void homeTeleportsToTheOnlyHomeOpensTheMenuForMoreAndNamesThemWhenNotFound() {
        Player ivo = join(server, "Ivo");
        assertTrue(saw(server.run(ivo, "home"), "you have no homes"));
        server.walk(ivo, 30.5, 30.5);
        server.run(ivo, "sethome base");
        server.walk(ivo, 0.5, 0.5);
        // With exactly one home, a bare /home teleports to it; once there are two, it opens the
        // menu instead.
        server.run(ivo, "home");
        server.tick(65);
        assertEquals(30.5, ivo.getLocation().getX());
        assertTrue(saw(server.seen(ivo), "welcome to base."));

        server.run(ivo, "sethome mine");
        server.run(ivo, "home");
        assertTrue(server.menu(ivo).contains("Menu \"your homes (1/1)\""), server.menu(ivo));
        // An unknown name lists the existing homes in the error.
        assertTrue(saw(server.run(ivo, "home nope"), "no home named nope. your homes: base, mine"));

        assertTrue(saw(server.run(ivo, "delhome"), "usage: /delhome name"));
        // Names match regardless of case: MINE deletes mine.
        assertTrue(saw(server.run(ivo, "delhome MINE"), "home mine deleted."));
        assertTrue(saw(server.run(ivo, "delhome mine"), "no home named mine"));
    }

    @Test
    void theMenuTeleportsDeletesAfterConfirmSetsIconsAndFillsFreeSlots() {
        Player jo = join(server, "Jo");
        server.walk(jo, 40.5, 0.5);
        server.run(jo, "sethome a");
        server.walk(jo, 0.5, 0.5);
        server.run(jo, "sethome b");
        server.run(jo, "homes");
        String menu = server.menu(jo);
        // Slot 4 is the header book and homes start at slot 10, so a and b sit in 10 and 11. Slot
        // 12 is the free third place and 13 the first slot past the limit of 3.
        assertTrue(menu.contains("4: BOOK x1 \"homes (2/3)\""), menu);
        assertTrue(menu.contains("12: LIME_STAINED_GLASS_PANE x1 \"free slot #3\""), menu);
        assertTrue(menu.contains("13: GRAY_STAINED_GLASS_PANE x1 \"locked slot #4\""), menu);

        // With an empty hand, shift-left fails with a hint instead of setting an icon.
        jo.getInventory().setItemInMainHand(new ItemStack(Material.AIR)); // the starter kit's sword
        assertTrue(saw(server.click(jo, 10, ClickType.SHIFT_LEFT), "hold the item you want as the icon"));
        jo.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 5));
        // The menu shows one diamond as the icon, while the hand still holds all 5.
        assertTrue(saw(server.click(jo, 10, ClickType.SHIFT_LEFT), "the icon of a is now Diamond."));
        assertTrue(server.menu(jo).contains("10: DIAMOND x1 \"a \""), server.menu(jo));
        assertEquals(5, jo.getInventory().getItemInMainHand().getAmount());

        // Right-click asks before deleting. In the question menu, slot 15 cancels and slot 11
        // confirms.
        server.click(jo, 11, ClickType.RIGHT);
        assertTrue(server.menu(jo).contains("Menu \"delete b?\""), server.menu(jo));
        server.click(jo, 15, ClickType.LEFT);
        // b comes back with its default icon, a red bed.
        assertTrue(server.menu(jo).contains("11: RED_BED x1 \"b \""), "cancel goes back with b kept");
        server.click(jo, 11, ClickType.RIGHT);
        assertTrue(saw(server.click(jo, 11, ClickType.LEFT), "home b deleted."));
        assertFalse(server.menu(jo).contains("\"b \""), server.menu(jo));

        // With b gone, slot 11 is a free slot, and clicking it runs /sethome home2.
        assertTrue(saw(server.click(jo, 11, ClickType.LEFT), "home home2 set. (2/3)"), "free slot runs /sethome home2");
        server.run(jo, "homes");
        server.click(jo, 10, ClickType.LEFT);
        server.tick(65);
        // Left-click on a home teleports to it; a was set at X 40.5.
        assertEquals(40.5, jo.getLocation().getX());
    }

    @Test
    void adminsViewAndDeleteOtherPlayersHomesOthersSeeTheirOwn() {
        Player kai = join(server, "Kai");
        server.run(kai, "sethome one");
        server.run(kai, "sethome two");
        // Kai leaves, so the later admin view reads the homes of a player who is offline.
        server.quit(kai);

        Player lea = join(server, "Lea");
        server.run(lea, "sethome mine");
        server.run(lea, "homes Kai");
        // Lea lacks core.homes.admin, so the name is ignored and her own menu opens.
        assertTrue(server.menu(lea).contains("Menu \"your homes"), "without core.homes.admin the name is ignored");

        Player mod = join(server, "Mod");
        mod.setOp(true);
        server.run(mod, "homes Kai");
        // The reply comes after the command returns, so await waits for it.
        assertTrue(server.await(mod, "viewing Kai's 2 homes."));
        String menu = server.menu(mod);
        assertTrue(menu.contains("Menu \"Kai's homes (1/1)\"") && menu.contains("\"two \""), menu);
        // Deleting from another player's menu uses the same right-click then left-click
        // confirmation.
        server.click(mod, 11, ClickType.RIGHT);
        assertTrue(saw(server.click(mod, 11, ClickType.LEFT), "deleted Kai's home two."));

        server.run(mod, "homes Nobody");
        assertTrue(server.await(mod, "no player named Nobody was found."));

        kai = join(server, "Kai");
        // When Kai rejoins, his homes no longer include two.
        assertTrue(saw(server.run(kai, "home two"), "no home named two. your homes: one"));
    }

    @Test
    void blockedWorldsRefuseSetHomeUnlessBypassed() {
        World event = server.host.worlds.create("event_world", World.Environment.NORMAL);
        Player max = join(server, "Max");
        max.teleport(new Location(event, 3, 65, 3));
        // The new event_world is one where homes are blocked; the bypass node then lets the same
        // command through.
        assertTrue(saw(server.run(max, "sethome"), "you can't set homes in event_world."));
        server.grant(max, "core.homes.bypass-worlds");
        assertTrue(saw(server.run(max, "sethome"), "home home set."));
    }
}
