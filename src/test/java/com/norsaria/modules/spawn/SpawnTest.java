package com.norsaria.modules.spawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /spawn, /setspawn, the join and respawn teleports and the void rescue. */
class SpawnTest {

    @TempDir
    static Path dir;
    static TestServer server;

    @BeforeAll
    static void start() {
        server = TestServer.start(dir);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private static boolean saw(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    private static Player join(TestServer on, String name, boolean op) {
        Player player = on.join(name);
        player.setOp(op);
        on.tick(5);
        return player;
    }

    private static void walk(TestServer on, Player player, double x, double y, double z) {
        on.host.players.move(player, new Location(player.getWorld(), x, y, z));
    }

    private static Location mainSpawn(TestServer on) {
        return on.plugin().modules().get(SpawnModule.class).spawn("main");
    }

    private static void assertAt(double x, double z, Player player) {
        assertEquals(x, player.getLocation().getX(), 1e-9, player.getLocation().toString());
        assertEquals(z, player.getLocation().getZ(), 1e-9, player.getLocation().toString());
    }

    @Test
    void spawnUsesTheMiddleOfTheWorldSpawnUntilSetSpawnSetsOne(@TempDir Path own) {
        try (TestServer fresh = TestServer.start(own)) {
            Player ann = join(fresh, "Ann", true);
            walk(fresh, ann, 30.5, 65, 30.5);
            assertTrue(saw(fresh.run(ann, "spawn"), "teleporting to spawn..."));
            fresh.tick(65);
            assertAt(0.5, 0.5, ann);
            assertTrue(saw(fresh.seen(ann), "welcome to spawn."));

            fresh.plugin().modules().get(SpawnModule.class).config().set("fallback-to-world-spawn", false);
            assertTrue(saw(fresh.run(ann, "spawn"), "the spawn has not been set."));

            assertTrue(saw(fresh.run(ann, "setspawn top"), "usage: /setspawn main or newbie"));
            walk(fresh, ann, 12.5, 65, -7.5);
            assertTrue(saw(fresh.run(ann, "setspawn"), "spawn set at world, 12, 65, -8."));
            Location world = ann.getWorld().getSpawnLocation();
            assertEquals(List.of(12.0, 65.0, -8.0), List.of(world.getX(), world.getY(), world.getZ()));
            assertEquals("world;12.5;65.0;-7.5;0.0;0.0", YamlConfiguration.loadConfiguration(
                    own.resolve("plugins/NorsaRia/data/spawn.yml").toFile()).getString("main"));
            walk(fresh, ann, 0.5, 65, 0.5);
            fresh.run(ann, "spawn");
            fresh.tick(65);
            assertAt(12.5, -7.5, ann);
        }
    }

    @Test
    void spawnOthersNeedsThePermissionAndAnOnlinePlayer() {
        Player ben = join(server, "Ben", false);
        Player cat = join(server, "Cat", true);
        assertTrue(saw(server.run(ben, "spawn Cat"), "you don't have permission to do that."));
        assertTrue(saw(server.run(cat, "spawn Zed"), "no player named Zed was found."));
        walk(server, ben, 70.5, 65, 70.5);
        assertTrue(saw(server.run(cat, "spawn Ben"), "sent Ben to spawn."));
        assertTrue(saw(server.seen(ben), "Cat sent you to spawn."));
        assertAt(mainSpawn(server).getX(), mainSpawn(server).getZ(), ben);

        assertTrue(saw(server.console("spawn"), "usage: /spawn player"));
        walk(server, ben, 70.5, 65, 70.5);
        assertTrue(saw(server.console("spawn Ben"), "sent Ben to spawn."));
        assertAt(mainSpawn(server).getX(), mainSpawn(server).getZ(), ben);
    }

    @Test
    void firstJoinsGoToTheNewbieSpawnLaterJoinsOnlyWhenTeleportOnJoinIsOn() {
        Player dee = join(server, "Dee", true);
        walk(server, dee, -40.5, 65, 3.5);
        assertTrue(saw(server.run(dee, "setspawn newbie"), "newbie spawn set at world, -41, 65, 3."));

        Player eli = join(server, "Eli", false);
        assertAt(-40.5, 3.5, eli);
        assertTrue(saw(server.seen(eli), "welcome to the server! this is spawn."));
        walk(server, eli, -20.5, 65, 3.5);
        server.quit(eli);
        eli = join(server, "Eli", false);
        assertAt(-20.5, 3.5, eli);

        server.plugin().modules().get(SpawnModule.class).config().set("teleport-on-join", true);
        try {
            server.quit(eli);
            eli = join(server, "Eli", false);
            assertAt(mainSpawn(server).getX(), mainSpawn(server).getZ(), eli);
        } finally {
            server.plugin().modules().get(SpawnModule.class).config().set("teleport-on-join", false);
        }
    }

    @Test
    void deathsRespawnAtTheSpawn() {
        Player fox = join(server, "Fox", true);
        Player gil = join(server, "Gil", false);
        walk(server, fox, 5.5, 65, 60.5);
        server.run(fox, "setspawn");
        server.console("pvp remove Fox");
        server.console("pvp remove Gil");
        walk(server, gil, 9.5, 65, 40.5);
        fox.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        for (int i = 0; i < 3; i++) server.host.players.attack(fox, gil);
        assertTrue(gil.isDead());
        server.host.players.respawn(gil);
        server.tick(3);
        assertAt(5.5, 60.5, gil);
    }

    @Test
    void theVoidRescueSavesFallenPlayersButNotCombatTaggedOnesNorInOtherWorlds() {
        Player hal = join(server, "Hal", false);
        Location spawn = mainSpawn(server);
        walk(server, hal, 3.5, -80, 3.5);
        server.tick(6);
        assertAt(spawn.getX(), spawn.getZ(), hal);
        assertTrue(saw(server.seen(hal), "you fell into the void; back to spawn you go."));

        server.plugin().combat().tag(hal, 30);
        walk(server, hal, 3.5, -80, 3.5);
        server.tick(6);
        assertEquals(-80, hal.getLocation().getY(), "a tagged player falls on");
        server.plugin().combat().untag(hal);

        World sky = server.host.worlds.create("sky", World.Environment.NORMAL);
        hal.teleport(new Location(sky, 0.5, -80, 0.5));
        server.tick(6);
        assertEquals(sky, hal.getWorld());
        assertEquals(-80, hal.getLocation().getY(), "sky is not in void.worlds");
    }
}
