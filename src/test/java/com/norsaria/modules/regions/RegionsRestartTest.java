/*
 * Checks that regions survive a /core reload and a full restart of a test server built on its own
 * temporary folder. A region is given a flag and a priority, and a world-wide flag is set; then
 * data/regions.yml is read directly. The priority is changed by hand in the file, and both the
 * reload and the restart have to read that edit back instead of the value set by command.
 */
package com.norsaria.modules.regions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Regions are written to data/regions.yml as they change and read back by /core reload and the next start. */
class RegionsRestartTest {

    /**
     * A folder of its own, so the restart finds the same plugin data.
     */
    @TempDir
    Path own;

    @Test
    void regionsAndFlagsComeBackFromRegionsYml() throws Exception {
        try (TestServer server = TestServer.start(own)) {
            Player op = server.op("Olga");
            server.tick(5);
            server.run(op, "rg pos1");
            // Moving 4 blocks on x and z between pos1 and pos2 gives the region some extent.
            op.teleport(op.getLocation().add(4, 0, 4));
            server.run(op, "rg pos2");
            server.run(op, "rg create home");
            server.run(op, "rg flag home pvp deny");
            server.run(op, "rg priority home 7");
            server.run(op, "rg global world sleep deny");
            // Waits 300 ms before reading the file instead of relying on it being written by the
            // time the command returns.
            Thread.sleep(300);
            YamlConfiguration saved = YamlConfiguration.loadConfiguration(
                    own.resolve("plugins/NorsaRia/data/regions.yml").toFile());
            assertEquals("deny", saved.getString("regions.home.flags.pvp"));
            assertEquals("deny", saved.getString("globals.world.flags.sleep"));

            // A hand edit is read by /core reload, not written over.
            saved.set("regions.home.priority", 9);
            saved.save(own.resolve("plugins/NorsaRia/data/regions.yml").toFile());
            server.console("core reload");
            assertEquals(9, server.plugin().modules().get(RegionsModule.class).region("home").priority());

            server.restart();
            RegionsModule regions = server.plugin().modules().get(RegionsModule.class);
            // Looked up as HOME while the file keeps name: home, so lookups ignore case and the
            // stored name keeps its own.
            Region home = regions.region("HOME");
            assertEquals(9, home.priority());
            assertEquals("deny", home.flag(RegionFlag.PVP));
            assertEquals("deny", regions.manager().global("world").flag(RegionFlag.SLEEP));
            assertTrue(Files.readString(own.resolve("plugins/NorsaRia/data/regions.yml")).contains("name: home"));
        }
    }
}
