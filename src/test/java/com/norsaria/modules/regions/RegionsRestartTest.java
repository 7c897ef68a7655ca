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

    @TempDir
    Path own;

    @Test
    void regionsAndFlagsComeBackFromRegionsYml() throws Exception {
        TestServer first = TestServer.start(own);
        TestServer again = null;
        try {
            Player op = first.op("Olga");
            first.tick(5);
            first.run(op, "rg pos1");
            op.teleport(op.getLocation().add(4, 0, 4));
            first.run(op, "rg pos2");
            first.run(op, "rg create home");
            first.run(op, "rg flag home pvp deny");
            first.run(op, "rg priority home 7");
            first.run(op, "rg global world sleep deny");
            Thread.sleep(300);
            YamlConfiguration saved = YamlConfiguration.loadConfiguration(
                    own.resolve("plugins/NorsaRia/data/regions.yml").toFile());
            assertEquals("deny", saved.getString("regions.home.flags.pvp"));
            assertEquals("deny", saved.getString("globals.world.flags.sleep"));

            // A hand edit is read by /core reload, not written over.
            saved.set("regions.home.priority", 9);
            saved.save(own.resolve("plugins/NorsaRia/data/regions.yml").toFile());
            first.console("core reload");
            assertEquals(9, first.plugin().modules().get(RegionsModule.class).region("home").priority());

            again = first.restart();
            RegionsModule regions = again.plugin().modules().get(RegionsModule.class);
            Region home = regions.region("HOME");
            assertEquals(9, home.priority());
            assertEquals("deny", home.flag(RegionFlag.PVP));
            assertEquals("deny", regions.manager().global("world").flag(RegionFlag.SLEEP));
            assertTrue(Files.readString(own.resolve("plugins/NorsaRia/data/regions.yml")).contains("name: home"));
        } finally {
            (again != null ? again : first).close();
        }
    }
}
