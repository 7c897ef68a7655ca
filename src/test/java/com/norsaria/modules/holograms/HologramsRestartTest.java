/*
 * Checks that holograms outlive a restart of the test server: one is made with two lines and a
 * scale, the server restarts, the saved YAML file is read back, and the world near the hologram is
 * looked at. The admin helper makes an op, lets 40 ticks pass and walks the op to 30.5 30.5, both
 * before and after the restart, so both looks are taken from the same spot.
 */
package com.norsaria.modules.holograms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Holograms are saved to data/holograms.yml and spawned again, once, when the server starts. */
class HologramsRestartTest {

    @TempDir
    Path dir;

    private static Player admin(TestServer on) {
        Player player = on.op("Ivy");
        on.tick(40);
        on.walk(player, 30.5, 30.5);
        return player;
    }

    @Test
    void hologramsAreSavedAndSpawnedAgainAfterARestart() {
        try (TestServer server = TestServer.start(dir)) {
            Player ivy = admin(server);
            server.run(ivy, "holo create keep <green>Kept");
            server.run(ivy, "holo addline keep #item:gold_ingot");
            server.run(ivy, "holo set keep scale 1.5");
            server.restart();
            YamlConfiguration saved = YamlConfiguration.loadConfiguration(
                    dir.resolve("plugins/NorsaRia/data/holograms.yml").toFile());
            // Lines are saved as written, with tags and line syntax unexpanded, and the scale is
            // saved as a number.
            assertEquals(List.of("<green>Kept", "#item:gold_ingot"), saved.getStringList("holograms.keep.lines"));
            assertEquals(1.5, saved.getDouble("holograms.keep.scale"));
            Player back = admin(server);
            String seen = server.look(back, 4);
            // The text line shows in lower case without its tag, and the item line shows as its
            // material.
            assertTrue(seen.contains(": kept") && seen.contains(": GOLD_INGOT"), seen);
            // Splitting on _DISPLAY gives one more piece than there are display entities, so 3
            // pieces mean exactly the text and the item display, with no copy left over from
            // before the restart.
            assertEquals(2, seen.split("_DISPLAY").length - 1, "spawned once, nothing left over: " + seen);
        }
    }
}
