package com.norsaria.modules.warps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /setwarp, /warp, the warp browser and the warp editor, as players and admins use them. */
class WarpsTest {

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

    private static void walk(TestServer on, Player player, double x, double z) {
        on.host.players.move(player, new Location(player.getWorld(), x, 65, z));
    }

    @Test
    void setWarpChecksTheNameAndWarpTeleportsCountingTheVisit() {
        Player ada = join(server, "Ada", true);
        walk(server, ada, 50.5, 7.5);
        assertTrue(saw(server.run(ada, "setwarp"), "usage: /setwarp name"));
        assertTrue(saw(server.run(ada, "setwarp admin"), "admin is not a valid warp name."));
        assertTrue(saw(server.run(ada, "setwarp a.b"), "a.b is not a valid warp name."));
        assertTrue(saw(server.run(ada, "setwarp Arena"), "warp Arena set here."));
        assertTrue(saw(server.run(ada, "setwarp arena"), "a warp named arena already exists."));

        Player bo = join(server, "Bo", false);
        assertTrue(saw(server.run(bo, "setwarp mine"), "you don't have permission"));
        assertTrue(saw(server.run(bo, "warp nowhere"), "no warp named nowhere."));
        server.run(bo, "warp ARENA");
        server.tick(65);
        assertEquals(50.5, bo.getLocation().getX());
        assertTrue(saw(server.seen(bo), "welcome to Arena."));
        server.plugin().modules().get(WarpsModule.class).storage().saveIfDirty();
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(
                dir.resolve("plugins/NorsaRia/data/warps.yml").toFile());
        assertEquals(1, saved.getInt("warps.arena.visits"));
        assertEquals("world;50.5;65.0;7.5;0.0;0.0", saved.getString("warps.arena.location"));
    }

    @Test
    void theBrowserTeleportsAndLocksWarpsWhoseNodeIsTakenAway() {
        Player cy = join(server, "Cy", true);
        walk(server, cy, -20.5, 0.5);
        server.run(cy, "setwarp Vault");
        walk(server, cy, 0.5, 0.5);

        Player di = join(server, "Di", false);
        di.addAttachment(server.plugin()).setPermission("core.warp.vault", false);
        server.run(di, "warp");
        String menu = server.menu(di);
        assertTrue(menu.contains("\"Vault\" [no description /  / you can't use this warp.]"), menu);
        assertFalse(menu.contains("shift-right-click to edit"), menu);
        int vault = slotOf(menu, "\"Vault\"");
        assertTrue(saw(server.click(di, vault, ClickType.LEFT), "you can't use the warp Vault."));
        assertTrue(saw(server.run(di, "warp vault"), "you can't use the warp Vault."));

        server.run(cy, "warp");
        assertTrue(server.menu(cy).contains("shift-right-click to edit"), server.menu(cy));
        server.click(cy, slotOf(server.menu(cy), "\"Vault\""), ClickType.LEFT);
        server.tick(65);
        assertEquals(-20.5, cy.getLocation().getX());
    }

    @Test
    void theEditorChangesIconDescriptionSlotPlaceAndNameThenDeletesAndAllIsSaved(@TempDir Path own) {
        TestServer first = TestServer.start(own);
        TestServer again = null;
        try {
            Player eve = join(first, "Eve", true);
            first.run(eve, "setwarp shop");
            first.run(eve, "setwarp mine");
            first.run(eve, "warp");
            first.click(eve, 11, ClickType.SHIFT_RIGHT); // shop, after mine
            assertTrue(first.menu(eve).contains("Menu \"edit shop\""), first.menu(eve));

            eve.getInventory().setItemInMainHand(new ItemStack(Material.EMERALD, 3));
            assertTrue(saw(first.click(eve, 10, ClickType.LEFT), "the icon of shop is now Emerald."));
            first.click(eve, 11, ClickType.LEFT);
            assertTrue(saw(first.chat(eve, "Buy here | Sell there"), "description of shop set."));
            first.click(eve, 12, ClickType.LEFT);
            assertTrue(saw(first.chat(eve, "45"), "the slot must be a number from 0 to 44, or auto."));
            first.click(eve, 12, ClickType.LEFT);
            assertTrue(saw(first.chat(eve, "20"), "shop now sits in slot 20."));
            walk(first, eve, 8.5, -3.5);
            assertTrue(saw(first.click(eve, 14, ClickType.LEFT), "shop moved to where you stand."));
            first.click(eve, 15, ClickType.LEFT);
            assertTrue(saw(first.chat(eve, "Mine"), "a warp named Mine already exists."));
            first.click(eve, 15, ClickType.LEFT);
            assertTrue(saw(first.chat(eve, "Market"), "shop is now called Market."));
            assertTrue(saw(first.run(eve, "warp shop"), "no warp named shop."));

            first.run(eve, "warp");
            String browser = first.menu(eve);
            assertTrue(browser.contains("20: EMERALD x1 \"Market\" [buy here / sell there /  / visits: 0"), browser);
            assertTrue(browser.contains("10: ENDER_PEARL x1 \"mine\""), browser);

            again = first.restart();
            eve = join(again, "Eve", true);
            again.run(eve, "warp");
            assertEquals(menuPart(browser), menuPart(again.menu(eve)), "the warps read back as saved");
            again.click(eve, 20, ClickType.SHIFT_RIGHT);
            again.click(eve, 16, ClickType.LEFT);
            assertTrue(again.menu(eve).contains("Menu \"delete market?\""), again.menu(eve));
            assertTrue(saw(again.click(eve, 11, ClickType.LEFT), "warp Market deleted."));
            assertFalse(again.menu(eve).contains("Market"), again.menu(eve));
            assertTrue(saw(again.run(eve, "warp market"), "no warp named market."));
        } finally {
            (again != null ? again : first).close();
        }
    }

    private static String menuPart(String described) {
        return described.substring(0, described.indexOf("Inventory of"));
    }

    /** The slot of the first menu line holding the text. */
    private static int slotOf(String menu, String text) {
        for (String line : menu.split("\n")) {
            if (line.contains(text)) return Integer.parseInt(line.trim().substring(0, line.trim().indexOf(':')));
        }
        throw new AssertionError(text + " not in " + menu);
    }
}
