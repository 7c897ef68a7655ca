/*
 * Exercises /setwarp, /warp and the warp browser on the server and folder that ServerTest
 * provides. It covers the name checks, the refusal for non-ops, the delayed teleport, and the
 * visit count and location written to warps.yml. It also shows a warp locked for a player whose
 * permission node is set false. join is shared with WarpsRestartTest.
 */
package com.norsaria.modules.warps;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;
import com.norsaria.TestServer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** /setwarp, /warp and the warp browser, as players and admins use them. */
class WarpsTest extends ServerTest {

    /**
     * Sets op at once, since an op may use /setwarp and the editor gesture while a non-op is
     * refused. It runs five ticks before returning the player.
     */
    static Player join(TestServer on, String name, boolean op) {
        Player player = on.join(name);
        player.setOp(op);
        on.tick(5);
        return player;
    }

    @Test
    void setWarpChecksTheNameAndWarpTeleportsCountingTheVisit() {
        Player ada = join(server, "Ada", true);
        server.walk(ada, 50.5, 7.5);
        assertTrue(saw(server.run(ada, "setwarp"), "usage: /setwarp name"));
        assertTrue(saw(server.run(ada, "setwarp admin"), "admin is not a valid warp name."));
        // A dot would split the key warps.<name>, since Bukkit's YAML paths use '.' as the
        // separator.
        assertTrue(saw(server.run(ada, "setwarp a.b"), "a.b is not a valid warp name."));
        assertTrue(saw(server.run(ada, "setwarp Arena"), "warp Arena set here."));
        // Arena is kept under the key arena, as the saved file shows below, so arena clashes with
        // it.
        assertTrue(saw(server.run(ada, "setwarp arena"), "a warp named arena already exists."));

        Player bo = join(server, "Bo", false);
        assertTrue(saw(server.run(bo, "setwarp mine"), "you don't have permission"));
        assertTrue(saw(server.run(bo, "warp nowhere"), "no warp named nowhere."));
        // The name matches in any case; 65 ticks pass before the position is checked, because the
        // teleport is not instant.
        server.run(bo, "warp ARENA");
        server.tick(65);
        assertEquals(50.5, bo.getLocation().getX());
        assertTrue(saw(server.seen(bo), "welcome to Arena."));
        // saveIfDirty writes the file now instead of leaving the write for later.
        server.plugin().modules().get(WarpsModule.class).storage().saveIfDirty();
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(
                dir.resolve("plugins/NorsaRia/data/warps.yml").toFile());
        assertEquals(1, saved.getInt("warps.arena.visits"));
        // Semicolon-separated: the world, x, y and z, then two zero angles; y of 65.0 is where
        // walk left the player.
        assertEquals("world;50.5;65.0;7.5;0.0;0.0", saved.getString("warps.arena.location"));
    }

    @Test
    void theBrowserTeleportsAndLocksWarpsWhoseNodeIsTakenAway() {
        Player cy = join(server, "Cy", true);
        server.walk(cy, -20.5, 0.5);
        server.run(cy, "setwarp Vault");
        server.walk(cy, 0.5, 0.5);

        Player di = join(server, "Di", false);
        // The attachment sets the lower-cased node for Vault to false, which locks that warp for
        // Di alone.
        di.addAttachment(server.plugin()).setPermission("core.warp.vault", false);
        server.run(di, "warp");
        String menu = server.menu(di);
        assertTrue(menu.contains("\"Vault\" [no description /  / you can't use this warp.]"), menu);
        assertFalse(menu.contains("shift-right-click to edit"), menu);
        // The slot is looked up by name because Vault was placed automatically.
        int vault = server.slot(di, "\"Vault\"");
        assertTrue(saw(server.click(di, vault, ClickType.LEFT), "you can't use the warp Vault."));
        assertTrue(saw(server.run(di, "warp vault"), "you can't use the warp Vault."));

        server.run(cy, "warp");
        assertTrue(server.menu(cy).contains("shift-right-click to edit"), server.menu(cy));
        server.click(cy, server.slot(cy, "\"Vault\""), ClickType.LEFT);
        // Cy is an op without the denial, so the click teleports after the same 65-tick wait.
        server.tick(65);
        assertEquals(-20.5, cy.getLocation().getX());
    }
}
