/*
 * Tests the kits module against its shipped kits (starter, warrior) and against kits created
 * during the tests. It drives the module through commands and through the menu helpers, which
 * render a menu as "slot: MATERIAL xN "name" [lore]" lines and click by slot number, so the
 * assertions pin exact slots. The module instance and its stored data are shared between tests.
 * Any test that creates a kit or changes a config key therefore deletes or restores it afterwards,
 * so the menus in other tests still show only the shipped kits.
 */
package com.norsaria.modules.kits;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /kit: the menu, claiming and its rules, previews and the admin subcommands, on the shipped kits. */
class KitsTest extends ServerTest {

    /**
     * Kept so tests can change config keys such as require-space and gui.kit-slots while the
     * server runs.
     */
    static KitsModule kits;

    @BeforeAll
    static void setUp() {
        kits = server.plugin().modules().get(KitsModule.class);
    }

    @Test
    void menuClaimsOnLeftClickAndPreviewsOnRightClick() {
        Player alex = server.joinEmpty("Alex");
        server.run(alex, "/kit");
        String menu = server.menu(alex);
        // Slot 4 holds the header book. For a fresh player it counts both shipped kits as ready to
        // claim.
        assertTrue(menu.contains("4: BOOK x1 \"kits\" [ready to claim: 2/2]"), menu);
        assertTrue(menu.contains("11: IRON_SWORD x1 \"warrior\""), menu);

        // Warrior costs $50, and the claim takes it from the economy balance, which is then 50.
        assertTrue(saw(server.click(alex, 11, ClickType.LEFT), "you claimed warrior. ($50)"));
        assertEquals(50, server.plugin().economy().balance(alex.getUniqueId()), 0.001);
        assertEquals(Material.IRON_HELMET, alex.getInventory().getHelmet().getType());
        // Lore lines are joined with " / ", so blank lore lines appear as "/  /". After a
        // once-per-player claim the lore ends with "already claimed".
        assertTrue(server.menu(alex).contains("11: IRON_SWORD x1 \"warrior\" [iron gear, once per player. /  / items: 4"
                + " / cooldown: once / cost: $50 /  / already claimed]"), server.menu(alex));

        // A right click on slot 10 (starter) opens its preview menu instead of claiming. Slot 14
        // of that preview claims the kit and closes the menu.
        server.click(alex, 10, ClickType.RIGHT);
        menu = server.menu(alex);
        assertTrue(menu.startsWith("Menu \"starter » preview\"") && menu.contains("1: BREAD x8"), menu);
        assertTrue(saw(server.click(alex, 14, ClickType.LEFT), "you claimed starter. (free)"));
        assertTrue(server.menu(alex).startsWith("No menu"));
        assertTrue(alex.getInventory().contains(Material.STONE_SWORD));
    }

    @Test
    void claimRulesCooldownOnceCostPermissionAndSpace() {
        Player bob = server.joinEmpty("Bob");
        assertTrue(saw(server.run(bob, "/kit starter"), "you claimed starter."));
        // Starter has a one-hour cooldown; warrior can be claimed only once per player.
        assertTrue(saw(server.run(bob, "/kit starter"), "you can claim starter again in 1h."));
        assertTrue(saw(server.run(bob, "/kit warrior"), "you claimed warrior."));
        assertTrue(saw(server.run(bob, "/kit warrior"), "you already claimed warrior; it is one per player."));
        assertTrue(saw(server.run(bob, "/kit nope"), "there is no kit nope."));

        Player boss = server.op("Boss");
        boss.getInventory().clear();
        // The admin holds a single diamond, so a kit created from this inventory has one item. The
        // free-space message later asks for exactly 1 slot.
        boss.getInventory().addItem(new ItemStack(Material.DIAMOND));
        server.run(boss, "/kit create vip");
        // A cost of 500 is refused before the permission check comes into play. The cost is then
        // zeroed so that the permission rule can be tested on its own.
        server.run(boss, "/kit set vip cost 500");
        assertTrue(saw(server.run(bob, "/kit vip"), "vip costs $500."));
        server.run(boss, "/kit set vip cost 0");
        server.run(boss, "/kit set vip permission core.kit.vip");
        assertTrue(saw(server.run(bob, "/kit vip"), "you may not claim vip."));
        server.run(boss, "/kit set vip permission none");

        kits.config().set("require-space", true);
        // Slots 0 to 35 cover the whole main inventory including the hotbar, so no slot is left
        // free.
        for (int slot = 0; slot < 36; slot++) bob.getInventory().setItem(slot, new ItemStack(Material.DIRT));
        assertTrue(saw(server.run(bob, "/kit vip"), "you need 1 free slots for this kit."));
        kits.config().set("require-space", false);
        // With require-space off, the claim still goes through and the item that does not fit is
        // dropped at the player's feet.
        assertTrue(saw(server.run(bob, "/kit vip"), "stacks did not fit and were dropped at your feet."));
        server.run(boss, "/kit delete vip");
    }

    @Test
    void adminCreatesSetsGivesResetsAndDeletes() {
        Player cara = server.joinEmpty("Cara");
        assertTrue(saw(server.run(cara, "/kit create mine"), "you don't have permission to do that."));
        List<String> help = server.run(cara, "/kit help");
        // For a non-admin the help lists only the player subcommands and hides create.
        assertTrue(saw(help, "/kit [kit] | preview <kit>") && !saw(help, "create"), help.toString());

        Player dora = server.op("Dora");
        dora.getInventory().clear();
        // Two stacks in the inventory become a kit of 2 items.
        dora.getInventory().addItem(new ItemStack(Material.DIAMOND_PICKAXE), new ItemStack(Material.TORCH, 32));
        assertTrue(saw(server.run(dora, "/kit create Bad!"), "is not a valid kit id"));
        assertTrue(saw(server.run(dora, "/kit create miner"), "kit miner created with 2 items from your inventory."));
        assertTrue(saw(server.run(dora, "/kit set miner cooldown 60"), "kit miner: cooldown is now 60."));
        assertTrue(saw(server.run(dora, "/kit set miner colour red"), "cannot set colour to red."));
        // Kits defined in kits.yml cannot be deleted by command.
        assertTrue(saw(server.run(dora, "/kit delete starter"), "kit starter is set in kits.yml; remove it there."));

        assertTrue(saw(server.run(dora, "/kit give Cara miner"), "gave miner to Cara."));
        assertTrue(cara.getInventory().contains(Material.DIAMOND_PICKAXE));
        assertTrue(saw(server.run(cara, "/kit miner"), "you claimed miner."));
        // A cooldown set as 60 is shown as 1m, so the value is read in seconds.
        assertTrue(saw(server.run(cara, "/kit miner"), "again in 1m"));
        assertTrue(saw(server.run(dora, "/kit reset Cara miner"), "reset miner for Cara."));
        assertTrue(saw(server.run(cara, "/kit miner"), "you claimed miner."));
        assertTrue(saw(server.run(dora, "/kit reset Nobody"), "no player named Nobody was found."));

        // Kits created by command are written to data/kits.yml under the plugin folder in the test
        // server's directory.
        assertTrue(Files.exists(dir.resolve("plugins/NorsaRia/data/kits.yml")));
        assertTrue(saw(server.run(dora, "/kit delete miner"), "kit miner deleted."));
        assertTrue(saw(server.run(cara, "/kit miner"), "there is no kit miner."));
    }

    @Test
    void kitsWithAFixedSlotShowAfterTheFreeSlotsRunOut() {
        Player eve = server.op("Eve");
        eve.getInventory().clear();
        eve.getInventory().addItem(new ItemStack(Material.COMPASS));
        server.run(eve, "/kit create late");
        server.run(eve, "/kit set late slot 20");
        // Only slot 10 is offered for kits that have no fixed slot. Starter takes it, warrior gets
        // no slot and is not shown, and "late" still appears at its fixed slot 20.
        kits.config().set("gui.kit-slots", List.of(10));
        try {
            server.run(eve, "/kit");
            String menu = server.menu(eve);
            assertTrue(menu.contains("10: STONE_SWORD x1 \"starter\""), menu);
            assertFalse(menu.contains("\"warrior\""), menu);
            assertTrue(menu.contains("20: COMPASS x1 \"late\""), menu);
        } finally {
            // Setting the key to null restores the default slot list for later tests.
            kits.config().set("gui.kit-slots", null);
            server.run(eve, "/kit delete late");
        }
    }
}
