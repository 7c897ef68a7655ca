/*
 * Covers arena and kit setup by command and menu, and what a module stop or a server restart keeps
 * or undoes. Each test starts its own TestServer in a JUnit temp directory inside
 * try-with-resources, so no server state carries over between tests and the server closes even
 * when a check fails. Besides replies and menus, the checks read the arena data file under that
 * directory and the duels_rollback table of the plugin's database.
 */
package com.norsaria.modules.duels;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Arena and kit setup, and what survives a module stop or a server restart. Each test has its own server. */
class DuelsSetupTest {

    /**
     * JUnit gives each test a new directory, which each test hands to TestServer.start for its
     * server files.
     */
    @TempDir
    Path dir;

    @Test
    void adminSetsUpAnArenaAndAKit() throws Exception {
        try (TestServer server = TestServer.start(dir)) {
            Duels duels = new Duels(server);
            Player admin = server.op("Admin");
            Player bob = server.joinEmpty("Bob");
            // Bob is no operator, so the reply mentions permission.
            assertTrue(saw(server.run(bob, "/duel arena create x"), "permission"));
            assertTrue(saw(server.run(admin, "/duel arena create a1"), "arena a1 created"));
            // Names are compared without case, so A1 clashes with a1.
            assertTrue(saw(server.run(admin, "/duel arena create A1"), "arena A1 already exists"));
            assertTrue(saw(server.run(admin, "/duel arena create a.b"), "invalid name a.b"));
            assertTrue(saw(duels.set(admin, "a1", "spawn1", 100, 65, 0), "arena a1: spawn1 = world, 100, 65, 0"));
            // With only spawn 1 set, a1 is not ready, so a challenge finds no arena.
            assertTrue(saw(server.run(admin, "/duel Bob"), "there is no arena ready for duels"));
            duels.set(admin, "a1", "spawn2", 110, 65, 0);
            duels.set(admin, "a1", "spectate", 105, 70, 5);
            assertTrue(saw(duels.set(admin, "a1", "region 1", 95, 60, -10), "arena a1: region = world, 95, 60, -10"));
            // Region corners are 1 or 2 only.
            assertTrue(saw(server.run(admin, "/duel arena a1 region 3"), "invalid value: 3"));
            assertTrue(saw(server.run(admin, "/duel arena a1 void-y low"), "invalid value: low"));
            // Setting spawn 2 is written to the data file at once, as world;110 with semicolons.
            assertTrue(Files.readString(dir.resolve("plugins/NorsaRia/data/duels-arenas.yml")).contains("spawn2: world;110"));

            // An allowlist of kits leaves the other kits without an arena.
            assertTrue(saw(server.run(admin, "/duel arena a1 kits sumo"), "arena a1: kits = sumo"));
            server.run(admin, "/duel Bob");
            server.click(admin, duels.slot(admin, "sword"), ClickType.LEFT);
            // The sword kit is a classic kit, and a1 now allows only sumo.
            duels.assertSaw(admin, "no arena can host sword (classic)");
            admin.closeInventory();
            // any removes the allowlist so every kit may use a1 again.
            server.run(admin, "/duel arena a1 kits any");

            // The arena list: right-click turns the arena off and on, left-click goes to spawn 1.
            server.run(admin, "/duel arena list");
            assertTrue(server.menu(admin).contains("status: ready"));
            // The menu is reopened by the click, now showing the arena disabled.
            server.click(admin, duels.slot(admin, "a1"), ClickType.RIGHT);
            assertTrue(server.menu(admin).contains("status: disabled"));
            // With a1 disabled there is no ready arena, even for a challenge sent by Bob.
            assertTrue(saw(server.run(bob, "/duel Admin"), "there is no arena ready for duels"));
            server.run(admin, "/duel arena list");
            // The list is opened again and a1 switched back on before the left-click.
            server.click(admin, duels.slot(admin, "a1"), ClickType.RIGHT);
            server.click(admin, duels.slot(admin, "a1"), ClickType.LEFT);
            // The teleport goes to the stored spawn 1 at x 100.0, not the block centre a fighter
            // gets.
            assertEquals(100.0, admin.getLocation().getX());
            assertTrue(duels.module.data().arena("a1").enabled());

            // A kit from the admin's inventory, then one of its rules.
            admin.getInventory().clear();
            admin.getInventory().setItem(0, new ItemStack(Material.STONE_AXE));
            admin.getInventory().setItem(1, new ItemStack(Material.COBBLESTONE, 32));
            // Both non-empty slots are saved, giving two items.
            assertTrue(saw(server.run(admin, "/duel kit save axe"), "kit axe saved with 2 item(s)"));
            assertTrue(saw(server.run(admin, "/duel kit axe rule break all"), "kit axe: break = all"));
            assertTrue(saw(server.run(admin, "/duel kit axe rule fly true"), "unknown rule fly"));
            assertTrue(saw(server.run(admin, "/duel kit axe rule build maybe"), "invalid value: maybe"));
            // Rules can only be set on saved kits, and sword is not one.
            assertTrue(saw(server.run(admin, "/duel kit sword rule build true"), "no saved kit sword"));
            assertTrue(saw(server.run(admin, "/duel kit save own"), "invalid name own"));
            assertEquals(DuelKit.BreakRule.ALL, duels.module.data().kit("axe").rules().breakRule);
            server.run(admin, "/duel kits");
            assertTrue(server.menu(admin).contains("\"axe\""));
            admin.closeInventory();
            assertTrue(saw(server.run(admin, "/duel kit delete axe"), "kit axe deleted"));
            assertNull(duels.module.data().kit("axe"));
            // After the delete the data file no longer names a1.
            assertTrue(saw(server.run(admin, "/duel arena delete a1"), "arena a1 deleted"));
            assertFalse(Files.readString(dir.resolve("plugins/NorsaRia/data/duels-arenas.yml")).contains("a1"));
        }
    }

    /**
     * Switching the module off mid-match cancels it without a winner and restores the fighters.
     */
    @Test
    void turningTheModuleOffEndsTheMatchAndRestores() {
        try (TestServer server = TestServer.start(dir)) {
            Duels duels = new Duels(server);
            Player admin = server.op("Admin");
            duels.arena(admin, "a1", 100);
            Player alex = server.joinEmpty("Alex");
            Player bob = server.joinEmpty("Bob");
            alex.getInventory().setItem(2, new ItemStack(Material.GOLD_INGOT, 3));
            alex.teleport(duels.at(20, 65, 20));
            duels.fight(alex, bob, "sword");

            // The core panel's duels button turns the module off, and a second click turns it back
            // on.
            server.run(admin, "/core panel");
            server.click(admin, duels.slot(admin, "duels"), ClickType.LEFT);
            assertFalse(duels.module.isEnabled());
            duels.assertSaw(alex, "the duel was cancelled");
            assertEquals(3, alex.getInventory().getItem(2).getAmount());
            assertEquals(20.0, alex.getLocation().getX());
            // A cancelled match announces no result.
            assertFalse(saw(server.seen(admin), "Bob won"));
            server.click(admin, duels.slot(admin, "duels"), ClickType.LEFT);
            assertTrue(duels.module.isEnabled());
            assertFalse(duels.module.inDuel(alex));
        }
    }

    /**
     * A quit during a fight and rollback rows left in the database are both handled on the next
     * start.
     */
    @Test
    void snapshotsAndArenaChangesSurviveARestart() {
        try (TestServer server = TestServer.start(dir)) {
            Duels duels = new Duels(server);
            Player admin = server.op("Admin");
            duels.arena(admin, "a1", 100);
            Player alex = server.joinEmpty("Alex");
            Player bob = server.joinEmpty("Bob");
            alex.teleport(duels.at(20, 65, 20));
            duels.fight(alex, bob, "sword");
            // Alex leaves mid-fight, so his saved inventory and place must outlast the restart.
            server.quit(alex);
            // Changes a crashed server left in the log: one in the world, one in a world that is not loaded.
            server.plugin().database().updateSync("INSERT INTO duels_rollback (arena, pos, data) VALUES (?, ?, ?), (?, ?, ?)",
                    "old", "world;105;70;5", "minecraft:air", "far", "gone;1;2;3", "minecraft:air");
            // Stone at the logged position; the restart must set it back to air.
            duels.at(105, 70, 5).getBlock().setType(Material.STONE);

            server.restart();
            // A new helper so that module points at the restarted server's module.
            duels = new Duels(server);
            assertEquals(Material.AIR, duels.at(105, 70, 5).getBlock().getType());
            // Only the row for the unloaded world is left in the table.
            assertEquals(java.util.List.of("far"), server.plugin().database().query("SELECT arena FROM duels_rollback", rs -> rs.getString(1)));
            assertTrue(duels.module.data().arena("a1").ready());
            // The rejoin after the restart still gets Alex's saved inventory and place at x 20
            // back.
            alex = server.join("Alex");
            duels.assertSaw(alex, "you left during a duel; your inventory and location were restored");
            server.tick(5);
            assertEquals(20.0, alex.getLocation().getX());
        }
    }
}
