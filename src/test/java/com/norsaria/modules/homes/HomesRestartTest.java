/*
 * Checks that a home, and the icon chosen for it in the homes menu, are still there after the test
 * server restarts over the same temporary folder.
 */
package com.norsaria.modules.homes;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.TestServer;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Homes and their icons are kept in the database across a restart. */
class HomesRestartTest {

    @TempDir
    Path dir;

    @Test
    void homesAndTheirIconsSurviveARestart() {
        try (TestServer server = TestServer.start(dir)) {
            Player ned = HomesTest.join(server, "Ned");
            ned.getInventory().setItemInMainHand(new ItemStack(Material.EMERALD));
            server.run(ned, "sethome Farm");
            server.run(ned, "homes");
            // Shift-left on slot 10, the first home, takes the held emerald as that home's icon.
            server.click(ned, 10, ClickType.SHIFT_LEFT);
            // The old player handle is useless after the restart, so Ned joins again and join
            // waits for his homes to load.
            server.restart();
            ned = HomesTest.join(server, "Ned");
            server.run(ned, "homes");
            assertTrue(server.menu(ned).contains("10: EMERALD x1 \"Farm \""), server.menu(ned));
        }
    }
}
