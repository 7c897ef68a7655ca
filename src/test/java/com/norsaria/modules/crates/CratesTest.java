/*
 * Tests the crates module on the example crate basic: keys, openings, animations, mass opening,
 * previews and the /crate admin commands. Each test puts its player at its own x (0, 4, 8 and so
 * on) with its own crate block, so tests do not share blocks or key state. player waits until the
 * player's keys have loaded before clearing the inventory. crate makes a chest the admin looks at
 * and turns into a crate. setUp makes basic open instantly so openings pay within a tick or two,
 * and tests that switch the animation switch it back to instant.
 */
package com.norsaria.modules.crates;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Stand;

/** Crate blocks, keys, openings and their animations, previews and the /crate commands, on the example crate. */
class CratesTest extends ServerTest {

    /**
     * An op, so it can run /crate set and /crate remove, which need permission.
     */
    static Player admin;

    @BeforeAll
    static void setUp() {
        admin = server.op("Admin");
        // The instant animation lets a single use pay out within a couple of ticks.
        server.console("/crate animation basic instant");
    }

    /** A player with an empty inventory, standing at x and looking south at the block at eye height. */
    private static Player player(String name, int x) {
        Player player = server.join(name);
        loaded(player);
        player.getInventory().clear();
        // The default yaw faces +z, so a player centred at (x+0.5, 65, 0.5) looks at the crate
        // that crate(x) puts at (x, 66, 2).
        player.teleport(new Location(player.getWorld(), x + 0.5, 65, 0.5));
        return player;
    }

    /** Lets ticks pass until the player's keys, read on another thread at join, have loaded. */
    static void loaded(Player player) {
        KeyStorage keys = server.plugin().modules().get(CratesModule.class).keys();
        // until fails the assertion, with the player's name as its message, if the keys never
        // load.
        assertTrue(server.until(() -> keys.loaded(player.getUniqueId())), player.getName());
    }

    /** The block at x the players there look at, made a crate of the example crate by the admin. */
    private static Block crate(int x) {
        Block block = admin.getWorld().getBlockAt(x, 66, 2);
        block.setType(Material.CHEST);
        // The admin stands on the player's spot so /crate set targets the block that player looks
        // at.
        admin.teleport(new Location(admin.getWorld(), x + 0.5, 65, 0.5));
        assertTrue(saw(server.run(admin, "/crate set basic"), "this block is now a basic."));
        return block;
    }

    @Test
    void physicalKeysGoFirstThenVirtualOnesThenTheCrateRefuses() {
        Player alex = player("Alex", 0);
        Block block = crate(0);
        server.console("/crate give Alex basic 1 physical");
        server.console("/crate give Alex basic 1 virtual");
        // Only the physical key is an inventory item (a tripwire hook); the virtual one is counted
        // apart from it.
        assertEquals(1, server.count(alex, Material.TRIPWIRE_HOOK));

        // The first use spends the physical key and leaves 1 virtual key.
        server.host.worlds.use(alex, block);
        server.tick(2);
        assertEquals(0, server.count(alex, Material.TRIPWIRE_HOOK));
        assertTrue(saw(server.seen(alex), "from basic!"));
        assertTrue(saw(server.run(alex, "/crate keys"), "basic: 1 virtual, 0 physical"));

        // The second use spends the last, virtual key, so the listing shows no keys.
        server.host.worlds.use(alex, block);
        server.tick(2);
        assertTrue(saw(server.run(alex, "/crate keys"), "keys of Alex:"));
        assertTrue(saw(server.seen(alex), " - no keys"));

        List<String> refused = server.run(alex, "/crate use basic");
        assertTrue(saw(refused, "you need a basic key to open this crate."), refused.toString());
        server.host.worlds.use(alex, block);
        // Using the crate without a key sets a velocity on the player, and the block stays a
        // chest.
        assertNotNull(Stand.of(alex).props().get("velocity"), "no key knocks the player back");
        assertEquals(Material.CHEST, block.getType());
    }

    @Test
    void everyAnimationPaysOutAndWorldScenesFallBackWithoutABlock() {
        Player bob = player("Bob", 4);
        Block block = crate(4);
        // Each animation type gets a fresh key and 700 ticks, and must pay exactly one win.
        for (AnimationType type : AnimationType.values()) {
            server.console("/crate animation basic " + type.name().toLowerCase());
            server.console("/crate give Bob basic 1 virtual");
            int from = server.seen(bob).size();
            server.host.worlds.use(bob, block);
            server.tick(700);
            List<String> seen = server.since(bob, from);
            assertEquals(1, seen.stream().filter(line -> line.contains("you won")).count(), type + ": " + seen);
        }
        // Without a crate block a world scene plays its menu fallback (meteor → cascade).
        server.console("/crate animation basic meteor");
        server.console("/crate give Bob basic 1 virtual");
        server.run(bob, "/crate use basic");
        server.tick(5);
        // The fallback opens a menu named after the crate, and closing it pays the win.
        assertTrue(server.menu(bob).startsWith("Menu \"basic\""), server.menu(bob));
        server.host.items.close(bob);
        assertTrue(saw(server.seen(bob), "you won"));
        server.console("/crate animation basic instant");
    }

    @Test
    void closingOrQuittingPaysOutOnceAndOneOpeningAtATime() {
        Player cara = player("Cara", 8);
        Block block = crate(8);
        server.console("/crate animation basic roulette");
        server.console("/crate give Cara basic 3 virtual");
        server.host.worlds.use(cara, block);
        // The roulette started by the block use is still running, so the command opening is
        // refused.
        assertTrue(saw(server.run(cara, "/crate use basic"), "you are already opening a crate."));
        server.host.items.close(cara);
        // Closing pays once, and 300 more ticks must not add a second win.
        server.tick(300);
        assertEquals(1, server.seen(cara).stream().filter(line -> line.contains("you won")).count());

        server.host.worlds.use(cara, block);
        // Quitting during the second opening pays it too, for 2 wins in all, and 3 keys − 2 leaves
        // 1 virtual key.
        server.quit(cara);
        server.console("/crate animation basic instant");
        assertEquals(2, server.seen(cara).stream().filter(line -> line.contains("you won")).count());
        assertTrue(saw(server.console("/crate keys Cara", "virtual"), "basic: 1 virtual"));
    }

    @Test
    void sneakingMassOpensUpToTheMaximum() {
        Player dan = player("Dan", 12);
        Block block = crate(12);
        server.console("/crate give Dan basic 3 physical");
        server.console("/crate give Dan basic 9 virtual");
        // Marks Dan as sneaking, which makes one use open as many crates as allowed.
        Stand.of(dan).props().put("sneaking", true);
        server.host.worlds.use(dan, block);
        server.tick(1);
        // 12 keys but a limit of 10: the 3 physical keys go first, then 7 virtual ones, leaving 2
        // virtual.
        assertTrue(saw(server.seen(dan), "you opened 10 basic crates."), server.seen(dan).toString());
        assertEquals(0, server.count(dan, Material.TRIPWIRE_HOOK));
        assertTrue(saw(server.run(dan, "/crate keys"), "basic: 2 virtual, 0 physical"));
    }

    @Test
    void virtualKeysOfOfflinePlayersWaitForTheirJoin() {
        Player eve = player("Eve", 16);
        server.quit(eve);
        // Virtual keys for an offline player are stored for their next join, while physical ones
        // are refused; giving 2 and taking 1 leaves 1, so exactly one use wins after the rejoin.
        assertTrue(saw(server.console("/crate give Eve basic 2 virtual"), "gave 2 virtual basic keys to Eve."));
        assertTrue(saw(server.console("/crate give Eve basic 1 physical"), "Eve must be online to get physical keys."));
        assertTrue(saw(server.console("/crate take Eve basic 1", "took"), "took 1 basic keys from Eve."));
        eve = server.join("Eve");
        loaded(eve);
        assertTrue(saw(server.run(eve, "/crate use basic"), "you won"));
        assertTrue(saw(server.run(eve, "/crate use basic"), "you need a basic key"));
    }

    @Test
    void adminCommandsAndTheirChecks() {
        Player finn = player("Finn", 20);
        assertTrue(saw(server.run(finn, "/crate give Finn basic"), "you don't have permission to do that."));
        // Without permission the name argument is ignored and Finn's own keys are listed.
        assertTrue(saw(server.run(finn, "/crate keys Admin"), "keys of Finn:"));
        List<String> help = server.run(finn, "/crate");
        assertTrue(saw(help, "/crate keys - your keys") && !saw(help, "giveall"), help.toString());

        // Amounts must be from 1 to 10000, so 0 is refused.
        assertTrue(saw(server.console("/crate give Finn basic 0"), "0 is not an amount from 1 to 10000."));
        assertTrue(saw(server.console("/crate give Finn nope"), "there is no crate nope."));
        assertTrue(saw(server.console("/crate keys Nobody"), "no player named Nobody was found."));
        assertTrue(saw(server.console("/crate open basic"), "usage: /crate open <crate> <player>"));
        assertTrue(saw(server.console("/crate open basic Finn"), "opened basic for Finn."));
        assertTrue(saw(server.seen(finn), "you won"));
        // giveall reports the online player count.
        assertTrue(saw(server.console("/crate giveall basic 2 virtual"), "to " + server.host.server.getOnlinePlayers().size() + " players."));
        assertTrue(saw(server.run(finn, "/crate keys"), "basic: 2 virtual"));
        // Asking to take 5 when only 2 are held takes the 2 that are there.
        assertTrue(saw(server.console("/crate take Finn basic 5"), "took 2 basic keys from Finn."));
        assertTrue(saw(server.console("/crate animation basic"), "basic opens with instant."));
        assertTrue(saw(server.console("/crate animation basic spin"), "no animation spin."));
        assertTrue(saw(server.console("/crate list"), "basic (basic): 3 rewards, INSTANT"));
    }

    @Test
    void cratePlacingAndRemovingByLookingAtBlocks() {
        Player gus = player("Gus", 24);
        Block block = crate(24);
        assertTrue(saw(server.console("/crate list"), " blocks"));
        // Breaking a crate block is refused, so the chest stays.
        server.host.worlds.breakBlock(gus, block);
        assertEquals(Material.CHEST, block.getType(), "crate blocks are not broken");

        server.console("/crate give Gus basic 1 physical");
        gus.getInventory().setHeldItemSlot(gus.getInventory().first(Material.TRIPWIRE_HOOK));
        // A key held in hand cannot be placed as a block.
        server.host.worlds.place(gus, gus.getWorld().getBlockAt(25, 65, 0), Material.TRIPWIRE_HOOK);
        assertEquals(Material.AIR, gus.getWorld().getBlockAt(25, 65, 0).getType(), "keys are not placed");

        // Yaw 180 faces north, away from the crate, so set and remove have no crate block in view.
        admin.teleport(new Location(admin.getWorld(), 24.5, 65, 0.5, 180, 0));
        assertTrue(saw(server.run(admin, "/crate set basic"), "look at a block within 6 blocks."));
        assertTrue(saw(server.run(admin, "/crate remove"), "that block is not a crate."));
        admin.teleport(new Location(admin.getWorld(), 24.5, 65, 0.5));
        assertTrue(saw(server.run(admin, "/crate remove"), "crate removed."));
        // The block is no longer a crate, so using it opens nothing.
        server.host.worlds.use(gus, block);
        assertFalse(saw(server.seen(gus), "you won"));
    }

    @Test
    void previewListsEveryRewardWithItsChance() {
        Player hana = player("Hana", 28);
        Block block = crate(28);
        assertTrue(saw(server.run(hana, "/crate preview"), "crates: basic"));
        assertTrue(saw(server.run(hana, "/crate preview nope"), "there is no crate nope."));
        server.run(hana, "/crate preview basic");
        String menu = server.menu(hana);
        assertTrue(menu.startsWith("Menu \"basic » rewards"), menu);
        // Each reward line shows its rarity and its chance to two decimals.
        assertTrue(menu.contains("DIAMOND x3 \"3 diamonds\" [ / rarity: legendary / chance: 10.00%]"), menu);
        server.host.items.close(hana);

        // Left-clicking a crate block opens the reward preview rather than an opening, so no win
        // is paid.
        server.host.events.call(new PlayerInteractEvent(hana, Action.LEFT_CLICK_BLOCK, null, block,
                EquipmentSlot.HAND));
        assertTrue(server.menu(hana).contains("IRON_INGOT x8 \"8 iron ingots\""), server.menu(hana));
        assertFalse(saw(server.seen(hana), "you won"));
    }
}
