/*
 * Drives the warp editor as one op player, then restarts the server and checks that the warp
 * browser reads back the same. It sets two warps and opens the editor for shop. It then changes
 * the icon, description, slot, place and name, sending a refused input first for the slot and the
 * name. It records the browser's text, restarts, and compares that text with the browser after the
 * restart. Last, it deletes the renamed warp through a confirm menu.
 */
package com.norsaria.modules.warps;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.TestServer;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The warp editor's changes are saved to data/warps.yml and read back at the next start. */
class WarpsRestartTest {

    /**
     * JUnit makes this folder fresh for the test and hands it to TestServer.start, so the restart
     * below finds what this run wrote.
     */
    @TempDir
    Path dir;

    @Test
    void theEditorChangesIconDescriptionSlotPlaceAndNameThenDeletesAndAllIsSaved() {
        // try-with-resources closes the server even when an assertion fails part way.
        try (TestServer server = TestServer.start(dir)) {
            Player eve = WarpsTest.join(server, "Eve", true);
            server.run(eve, "setwarp shop");
            server.run(eve, "setwarp mine");
            server.run(eve, "warp");
            // The browser check below lists mine in slot 10, so shop is in slot 11;
            // shift-right-click is the gesture that opens the editor for an op.
            server.click(eve, 11, ClickType.SHIFT_RIGHT); // shop, after mine
            assertTrue(server.menu(eve).contains("Menu \"edit shop\""), server.menu(eve));

            // Three emeralds are held, but the browser later shows EMERALD x1, so the icon keeps
            // only the material.
            eve.getInventory().setItemInMainHand(new ItemStack(Material.EMERALD, 3));
            assertTrue(saw(server.click(eve, 10, ClickType.LEFT), "the icon of shop is now Emerald."));
            server.click(eve, 11, ClickType.LEFT);
            assertTrue(saw(server.chat(eve, "Buy here | Sell there"), "description of shop set."));
            server.click(eve, 12, ClickType.LEFT);
            // 45 is one past the last slot of the allowed range 0 to 44, so it must be refused
            // before 20 is accepted.
            assertTrue(saw(server.chat(eve, "45"), "the slot must be a number from 0 to 44, or auto."));
            server.click(eve, 12, ClickType.LEFT);
            assertTrue(saw(server.chat(eve, "20"), "shop now sits in slot 20."));
            // The player walks before the place click, so the warp moves to x 8.5, z -3.5.
            server.walk(eve, 8.5, -3.5);
            assertTrue(saw(server.click(eve, 14, ClickType.LEFT), "shop moved to where you stand."));
            server.click(eve, 15, ClickType.LEFT);
            // Mine is refused because mine exists, so names clash without regard to case.
            assertTrue(saw(server.chat(eve, "Mine"), "a warp named Mine already exists."));
            server.click(eve, 15, ClickType.LEFT);
            assertTrue(saw(server.chat(eve, "Market"), "shop is now called Market."));
            assertTrue(saw(server.run(eve, "warp shop"), "no warp named shop."));

            server.run(eve, "warp");
            String browser = server.menu(eve);
            // The description typed with a bar shows as two lines, "buy here" and "sell there",
            // then an empty line and a visit count of 0.
            assertTrue(browser.contains("20: EMERALD x1 \"Market\" [buy here / sell there /  / visits: 0"), browser);
            assertTrue(browser.contains("10: ENDER_PEARL x1 \"mine\""), browser);

            server.restart();
            // The restart drops the old player object, so Eve joins again and the variable is
            // replaced.
            eve = WarpsTest.join(server, "Eve", true);
            server.run(eve, "warp");
            // Only the menu part is compared, since the text after "Inventory of" can differ after
            // rejoining.
            assertEquals(menuPart(browser), menuPart(server.menu(eve)), "the warps read back as saved");
            // Market now sits in slot 20; 16 is the delete button in the editor.
            server.click(eve, 20, ClickType.SHIFT_RIGHT);
            server.click(eve, 16, ClickType.LEFT);
            assertTrue(server.menu(eve).contains("Menu \"delete market?\""), server.menu(eve));
            assertTrue(saw(server.click(eve, 11, ClickType.LEFT), "warp Market deleted."));
            assertFalse(server.menu(eve).contains("Market"), server.menu(eve));
            assertTrue(saw(server.run(eve, "warp market"), "no warp named market."));
        }
    }

    /**
     * indexOf gives -1 when the marker is missing, and substring then throws, failing the test.
     */
    private static String menuPart(String described) {
        return described.substring(0, described.indexOf("Inventory of"));
    }
}
