/*
 * Checks that NPCs outlast a server restart. One NPC is built with a name, a message action, a
 * villager type and an emerald stack in hand, and then the server restarts. The test reads the
 * saved YAML file directly, then looks at the world again and clicks the NPC to prove the saved
 * entry is spawned back with its gear and action. Each TestServer works in the JUnit temporary
 * directory, so the data file is found under that same directory after the restart.
 */
package com.norsaria.modules.npcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.TestServer;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** NPCs are saved to data/npcs.yml and stand again, with their gear, text and actions, after a restart. */
class NpcsRestartTest {

    /**
     * JUnit gives each test a fresh temporary folder, and TestServer.start keeps its server files
     * there, so the saved data can be read back from disk.
     */
    @TempDir
    Path dir;

    /**
     * Ops the player, lets 40 ticks pass and walks them to x 20.5, z 20.5. The NPC is created
     * where the player stands, so this spot is the location the saved file and the look check
     * expect.
     */
    private static Player admin(TestServer on) {
        Player player = on.op("Kay");
        on.tick(40);
        on.walk(player, 20.5, 20.5);
        return player;
    }

    @Test
    void npcsAreSavedAndSpawnedAgainAfterARestart() {
        // try-with-resources closes the server even when an assertion fails.
        try (TestServer server = TestServer.start(dir)) {
            Player kay = admin(server);
            server.run(kay, "npc create keeper");
            server.run(kay, "npc name keeper <aqua>Keeper");
            server.run(kay, "npc action add keeper [message] Still here, {player}");
            server.run(kay, "npc type keeper villager");
            // One three-emerald stack in the main hand is what npc equip copies. The same stack
            // must reappear in the respawned body's hand.
            kay.getInventory().setItemInMainHand(new ItemStack(Material.EMERALD, 3));
            server.run(kay, "npc equip keeper");
            // Everything above has to reach data/npcs.yml before this point, because the checks
            // that follow read only what survived the restart.
            server.restart();

            YamlConfiguration saved = YamlConfiguration.loadConfiguration(
                    dir.resolve("plugins/NorsaRia/data/npcs.yml").toFile());
            // The type is stored as the upper-case entity type name, so "npc type keeper villager"
            // saves as VILLAGER.
            assertEquals("VILLAGER", saved.getString("npcs.keeper.type"));
            // The location is one semicolon-joined string: world name, x 20.5, y 65.0, z 20.5,
            // then two angles that are both 0.0 here.
            assertEquals("world;20.5;65.0;20.5;0.0;0.0", saved.getString("npcs.keeper.location"));
            // The same admin walk is repeated after the restart, because the NPC is only checked
            // from nearby.
            Player back = admin(server);
            String seen = server.look(back, 4);
            assertTrue(seen.contains("VILLAGER 20.5 65.0 20.5") && seen.contains(": keeper"), seen);
            // After dropping one line of the look output, exactly two must remain: the villager
            // body and its single name text. A second body spawned on load would raise the count.
            assertEquals(2, seen.split("\n").length - 1, "one body, one text: " + seen);
            // Looks up the live entity through the module's storage under the id "keeper", the
            // same way the NPC tests do.
            LivingEntity body = server.plugin().modules().get(NpcModule.class).storage().get("keeper").entity;
            assertEquals(new ItemStack(Material.EMERALD, 3), body.getEquipment().getItem(org.bukkit.inventory.EquipmentSlot.HAND));
            // An interaction on the respawned body fires its saved [message] action, with {player}
            // filled in by the clicker's name.
            server.host.players.interact(back, body);
            // One tick passes so the action's message can arrive before the chat is read.
            server.tick(1);
            assertTrue(server.seen(back).stream().anyMatch(l -> l.contains("still here, kay")), server.seen(back).toString());
        }
    }
}
