package com.norsaria.modules.holograms;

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

/** Holograms are saved to data/holograms.yml and spawned again, once, when the server starts. */
class HologramsRestartTest {

    @TempDir
    Path dir;

    private static Player admin(TestServer on) {
        Player player = on.op("Ivy");
        on.tick(40);
        on.host.players.move(player, new Location(player.getWorld(), 30.5, 65, 30.5));
        return player;
    }

    @Test
    void hologramsAreSavedAndSpawnedAgainAfterARestart() {
        TestServer first = TestServer.start(dir);
        TestServer again = null;
        try {
            Player ivy = admin(first);
            first.run(ivy, "holo create keep <green>Kept");
            first.run(ivy, "holo addline keep #item:gold_ingot");
            first.run(ivy, "holo set keep scale 1.5");
            again = first.restart();
            YamlConfiguration saved = YamlConfiguration.loadConfiguration(
                    dir.resolve("plugins/NorsaRia/data/holograms.yml").toFile());
            assertEquals(List.of("<green>Kept", "#item:gold_ingot"), saved.getStringList("holograms.keep.lines"));
            assertEquals(1.5, saved.getDouble("holograms.keep.scale"));
            Player back = admin(again);
            String seen = TestServer.plain(again.host.players.look(back, 4));
            assertTrue(seen.contains(": kept") && seen.contains(": GOLD_INGOT"), seen);
            assertEquals(2, seen.split("_DISPLAY").length - 1, "spawned once, nothing left over: " + seen);
        } finally {
            (again != null ? again : first).close();
        }
    }
}
