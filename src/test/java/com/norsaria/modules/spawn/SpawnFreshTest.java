/*
 * Starts a private server in a temporary folder, so the spawn module begins with no spawn set,
 * unlike the shared server the other spawn tests use. It borrows SpawnTest's join and position
 * helpers and checks the fallback to the world spawn, the refusal once that fallback is off, and
 * what /setspawn stores.
 */
package com.norsaria.modules.spawn;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /spawn and /setspawn on a server of its own, whose spawn was never set. */
class SpawnFreshTest {

    /**
     * JUnit creates and removes this folder; the server's plugin files are written inside it.
     */
    @TempDir
    Path dir;

    @Test
    void spawnUsesTheMiddleOfTheWorldSpawnUntilSetSpawnSetsOne() {
        try (TestServer fresh = TestServer.start(dir)) {
            Player ann = SpawnTest.join(fresh, "Ann", true);
            fresh.walk(ann, 30.5, 65, 30.5);
            assertTrue(saw(fresh.run(ann, "spawn"), "teleporting to spawn..."));
            // Sixty-five ticks let the delayed teleport finish before the position is checked.
            fresh.tick(65);
            // The player lands in the middle of the world spawn's block, at 0.5, 0.5.
            SpawnTest.assertAt(0.5, 0.5, ann);
            assertTrue(saw(fresh.seen(ann), "welcome to spawn."));

            fresh.plugin().modules().get(SpawnModule.class).config().set("fallback-to-world-spawn", false);
            assertTrue(saw(fresh.run(ann, "spawn"), "the spawn has not been set."));

            assertTrue(saw(fresh.run(ann, "setspawn top"), "usage: /setspawn main or newbie"));
            fresh.walk(ann, 12.5, 65, -7.5);
            // The message floors the position to block coordinates, so -7.5 becomes -8.
            assertTrue(saw(fresh.run(ann, "setspawn"), "spawn set at world, 12, 65, -8."));
            Location world = ann.getWorld().getSpawnLocation();
            assertEquals(List.of(12.0, 65.0, -8.0), List.of(world.getX(), world.getY(), world.getZ()));
            // The stored value keeps the exact position plus yaw and pitch, separated by
            // semicolons.
            assertEquals("world;12.5;65.0;-7.5;0.0;0.0", YamlConfiguration.loadConfiguration(
                    dir.resolve("plugins/NorsaRia/data/spawn.yml").toFile()).getString("main"));
            fresh.walk(ann, 0.5, 65, 0.5);
            fresh.run(ann, "spawn");
            fresh.tick(65);
            SpawnTest.assertAt(12.5, -7.5, ann);
        }
    }
}
