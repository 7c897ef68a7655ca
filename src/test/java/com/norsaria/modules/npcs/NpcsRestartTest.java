package com.norsaria.modules.npcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.TestServer;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** NPCs are saved to data/npcs.yml and stand again, with their gear, text and actions, after a restart. */
class NpcsRestartTest {

    @TempDir
    Path dir;

    private static Player admin(TestServer on) {
        Player player = on.op("Kay");
        on.tick(40);
        on.host.players.move(player, new Location(player.getWorld(), 20.5, 65, 20.5));
        return player;
    }

    @Test
    void npcsAreSavedAndSpawnedAgainAfterARestart() {
        TestServer first = TestServer.start(dir);
        TestServer again = null;
        try {
            Player kay = admin(first);
            first.run(kay, "npc create keeper");
            first.run(kay, "npc name keeper <aqua>Keeper");
            first.run(kay, "npc action add keeper [message] Still here, {player}");
            first.run(kay, "npc type keeper villager");
            kay.getInventory().setItemInMainHand(new ItemStack(Material.EMERALD, 3));
            first.run(kay, "npc equip keeper");
            again = first.restart();

            YamlConfiguration saved = YamlConfiguration.loadConfiguration(
                    dir.resolve("plugins/NorsaRia/data/npcs.yml").toFile());
            assertEquals("VILLAGER", saved.getString("npcs.keeper.type"));
            assertEquals("world;20.5;65.0;20.5;0.0;0.0", saved.getString("npcs.keeper.location"));
            Player back = admin(again);
            String seen = TestServer.plain(again.host.players.look(back, 4));
            assertTrue(seen.contains("VILLAGER 20.5 65.0 20.5") && seen.contains(": keeper"), seen);
            assertEquals(2, seen.split("\n").length - 1, "one body, one text: " + seen);
            LivingEntity body = again.plugin().modules().get(NpcModule.class).storage().get("keeper").entity;
            assertEquals(new ItemStack(Material.EMERALD, 3), body.getEquipment().getItem(org.bukkit.inventory.EquipmentSlot.HAND));
            again.host.players.interact(back, body);
            again.tick(1);
            assertTrue(again.seen(back).stream().anyMatch(l -> l.contains("still here, kay")), again.seen(back).toString());
        } finally {
            (again != null ? again : first).close();
        }
    }
}
