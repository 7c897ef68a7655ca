/*
 * Tests the spawn commands and teleports on the shared test server. Players join through a helper
 * that sets op and waits five ticks, walk to fixed positions, and the tests compare their x and z
 * with the main spawn read from the module. Config changes a test makes are undone in a finally
 * block so later tests on the same server are unaffected.
 */
package com.norsaria.modules.spawn;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;
import com.norsaria.TestServer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** /spawn, /setspawn, the join and respawn teleports and the void rescue. */
class SpawnTest extends ServerTest {

    /**
     * Package-private so SpawnFreshTest can join players on its own server; the five ticks let
     * join handling, such as the first-join teleport, finish before the caller checks positions.
     */
    static Player join(TestServer on, String name, boolean op) {
        Player player = on.join(name);
        player.setOp(op);
        on.tick(5);
        return player;
    }

    private static Location mainSpawn() {
        // Reads the main spawn from the module on each call, since a test may move it with
        // /setspawn.
        return server.plugin().modules().get(SpawnModule.class).spawn("main");
    }

    /**
     * Only x and z are compared; the location's text is the failure message, so a failed check
     * shows the full position.
     */
    static void assertAt(double x, double z, Player player) {
        assertEquals(x, player.getLocation().getX(), 1e-9, player.getLocation().toString());
        assertEquals(z, player.getLocation().getZ(), 1e-9, player.getLocation().toString());
    }

    @Test
    void spawnOthersNeedsThePermissionAndAnOnlinePlayer() {
        Player ben = join(server, "Ben", false);
        Player cat = join(server, "Cat", true);
        assertTrue(saw(server.run(ben, "spawn Cat"), "you don't have permission to do that."));
        assertTrue(saw(server.run(cat, "spawn Zed"), "no player named Zed was found."));
        server.walk(ben, 70.5, 65, 70.5);
        assertTrue(saw(server.run(cat, "spawn Ben"), "sent Ben to spawn."));
        assertTrue(saw(server.seen(ben), "Cat sent you to spawn."));
        // No ticks run between the command and the check, so sending another player takes effect
        // at once.
        assertAt(mainSpawn().getX(), mainSpawn().getZ(), ben);

        assertTrue(saw(server.console("spawn"), "usage: /spawn player"));
        server.walk(ben, 70.5, 65, 70.5);
        assertTrue(saw(server.console("spawn Ben"), "sent Ben to spawn."));
        assertAt(mainSpawn().getX(), mainSpawn().getZ(), ben);
    }

    @Test
    void firstJoinsGoToTheNewbieSpawnLaterJoinsOnlyWhenTeleportOnJoinIsOn() {
        Player dee = join(server, "Dee", true);
        server.walk(dee, -40.5, 65, 3.5);
        // The newbie spawn is set at -40.5, 3.5; the message floors -40.5 to -41.
        assertTrue(saw(server.run(dee, "setspawn newbie"), "newbie spawn set at world, -41, 65, 3."));

        Player eli = join(server, "Eli", false);
        // Eli's first join lands on the newbie spawn.
        assertAt(-40.5, 3.5, eli);
        assertTrue(saw(server.seen(eli), "welcome to the server! this is spawn."));
        server.walk(eli, -20.5, 65, 3.5);
        server.quit(eli);
        eli = join(server, "Eli", false);
        // While teleport-on-join is off, a later join keeps the spot where Eli quit.
        assertAt(-20.5, 3.5, eli);

        server.plugin().modules().get(SpawnModule.class).config().set("teleport-on-join", true);
        try {
            server.quit(eli);
            eli = join(server, "Eli", false);
            // With teleport-on-join on, the rejoin goes to the main spawn, not the newbie one.
            assertAt(mainSpawn().getX(), mainSpawn().getZ(), eli);
        } finally {
            server.plugin().modules().get(SpawnModule.class).config().set("teleport-on-join", false);
        }
    }

    @Test
    void deathsRespawnAtTheSpawn() {
        Player fox = join(server, "Fox", true);
        Player gil = join(server, "Gil", false);
        server.walk(fox, 5.5, 65, 60.5);
        // Moves the main spawn to 5.5, 60.5 so the respawn position can be told apart from the old
        // spawn.
        server.run(fox, "setspawn");
        server.console("pvp remove Fox");
        server.console("pvp remove Gil");
        server.walk(gil, 9.5, 65, 40.5);
        fox.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        // Three diamond-sword hits are expected to kill Gil.
        for (int i = 0; i < 3; i++) server.host.players.attack(fox, gil);
        assertTrue(gil.isDead());
        server.host.players.respawn(gil);
        // A few ticks after respawning let the spawn teleport apply.
        server.tick(3);
        assertAt(5.5, 60.5, gil);
    }

    @Test
    void theVoidRescueSavesFallenPlayersButNotCombatTaggedOnesNorInOtherWorlds() {
        Player hal = join(server, "Hal", false);
        Location spawn = mainSpawn();
        server.walk(hal, 3.5, -80, 3.5);
        // At y -80 the rescue acts within six ticks and brings Hal back to the main spawn.
        server.tick(6);
        assertAt(spawn.getX(), spawn.getZ(), hal);
        assertTrue(saw(server.seen(hal), "you fell into the void; back to spawn you go."));

        // While combat-tagged Hal gets no rescue; the untag afterwards lets the world check run on
        // its own.
        server.plugin().combat().tag(hal, 30);
        server.walk(hal, 3.5, -80, 3.5);
        server.tick(6);
        assertEquals(-80, hal.getLocation().getY(), "a tagged player falls on");
        server.plugin().combat().untag(hal);

        World sky = server.host.worlds.create("sky", World.Environment.NORMAL);
        // The new sky world is not in void.worlds, so Hal is not rescued there and stays at y -80.
        hal.teleport(new Location(sky, 0.5, -80, 0.5));
        server.tick(6);
        assertEquals(sky, hal.getWorld());
        assertEquals(-80, hal.getLocation().getY(), "sky is not in void.worlds");
    }
}
