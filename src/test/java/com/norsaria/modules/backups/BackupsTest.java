/*
 * Drives the backups module on a running test server with an operator named Admin. Players join,
 * change worlds, quit, die and wait, and the snapshots this leaves are read back from the
 * /restoreinv menu as text. The helpers list and click wrap each menu step in a wait, either on
 * the menu text or on messages newer than a recorded index, so each step goes on only once the
 * server has answered. Restores are checked from both sides: through the target's item counts and
 * messages, and through the marks left in the list afterwards. One test raises keep.manual and
 * resets it to 10 in a finally block.
 */
package com.norsaria.modules.backups;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Snapshots taken on their own and with /backup, the /restoreinv menus, restoring, copying and pruning. */
class BackupsTest extends ServerTest {

    /**
     * Operator created once for the whole class; every helper uses it to open and click the
     * restore menus.
     */
    static Player admin;

    @BeforeAll
    static void setUp() {
        admin = server.op("Admin");
    }

    /** The admin's /restoreinv list of the player, once it shows the text. */
    static String list(String player, String text) {
        // Closing first means a list left open by an earlier step cannot satisfy the wait below
        // before the new command is answered.
        admin.closeInventory();
        server.run(admin, "/restoreinv " + player);
        // Both the header naming the player and the caller's text must be present, so a menu that
        // is open but does not yet show the wanted entry keeps the wait going.
        server.until(() -> server.menu(admin).contains("backups of " + player) && server.menu(admin).contains(text));
        return server.menu(admin);
    }

    /** Clicks a slot of the admin's open menu and waits for the next menu or message containing the text. */
    static String click(int slot, String text) {
        // Count of messages the admin had seen before the click; only messages after this index
        // count as answers to it.
        int from = server.seen(admin).size();
        server.click(admin, slot, ClickType.LEFT);
        server.until(() -> server.menu(admin).contains(text) || saw(server.since(admin, from), text));
        // Returns the menu text followed by the new messages, so callers can search one string
        // whether the answer came as a menu or as chat.
        return server.menu(admin) + String.join("\n", server.since(admin, from));
    }

    /**
     * Joins the player and leaves exactly one stack in the first slot, so later counts and
     * previews show only these diamonds.
     */
    static Player withDiamonds(String name, int amount) {
        Player player = server.join(name);
        player.getInventory().clear();
        player.getInventory().setItem(0, new ItemStack(Material.DIAMOND, amount));
        return player;
    }

    @Test
    void snapshotsAreTakenOnWorldChangeQuitDeathAndTimer() {
        // Each step here should leave its own kind of entry: leaving for the nether, a quit, a
        // death in pvp, and two timer periods of 12000 ticks (ten minutes each at 20 ticks a
        // second). The move into event_arena should leave none.
        Player amy = withDiamonds("Amy", 5);
        World nether = server.host.worlds.create("world_nether", World.Environment.NETHER);
        amy.teleport(new Location(nether, 0, 65, 0));
        World event = server.host.worlds.create("event_arena", World.Environment.NORMAL);
        amy.teleport(new Location(event, 0, 65, 0));
        amy.teleport(new Location(server.host.worlds.main(), 0, 65, 0));
        server.quit(amy);
        amy = server.join("Amy");
        Player bob = server.join("Bob");
        // Both players turn pvp on so Bob's hit is allowed; at 1 health a single attack kills Amy
        // and gives the death entry its killer detail.
        server.run(amy, "/pvp enable confirm");
        server.run(bob, "/pvp enable confirm");
        amy.setHealth(1);
        server.host.players.attack(bob, amy);
        server.tick(12000);
        server.tick(12000);
        String menu = list("Amy", "death #");
        assertTrue(menu.contains("world change #") && menu.contains("quit #") && menu.contains("periodic #"), menu);
        assertTrue(menu.contains("detail: world → world_nether"), menu);
        assertFalse(menu.contains("event_arena"), "event_* worlds are ignored");
        assertTrue(menu.contains("detail: Amy was slain by Bob"), menu);
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of periodic entries; the second timer run finds the inventory unchanged.
        assertEquals(1, menu.split("periodic #", -1).length - 1, "an unchanged periodic snapshot is not kept twice");

        Player cy = server.join("Cy");
        // Cy quits with an empty inventory, which must produce no snapshot, so /restoreinv has
        // nothing to list.
        cy.getInventory().clear();
        server.quit(cy);
        assertTrue(saw(server.run(admin, "/restoreinv Cy", "no snapshots"), "Cy has no snapshots."), "an empty inventory is not kept");
        assertTrue(saw(server.run(admin, "/restoreinv Nobody", "no player"), "no player named Nobody was found."));
    }

    @Test
    void backupCommandSnapshotsOnlinePlayers() {
        server.join("Dee");
        // A bare /backup answers with its usage; an offline name is refused before any snapshot is
        // taken.
        assertTrue(saw(server.run(admin, "/backup"), "usage: /backup (player or *) [note]"));
        assertTrue(saw(server.run(admin, "/backup Zed"), "Zed is not online."));
        assertTrue(saw(server.run(admin, "/backup Dee before the event", "snapshot of Dee"), "took a snapshot of Dee."));
        assertTrue(list("Dee", "manual #").contains("detail: before the event"));
        // The expected count is read from the server at assert time, so it matches however many
        // players are online at that moment.
        assertTrue(saw(server.run(admin, "/backup *"), "took a snapshot of " + server.host.server.getOnlinePlayers().size() + " player(s)."));
    }

    @Test
    void overwriteRestoresTheSnapshotOnlyOnce() {
        // Seven diamonds are saved and then cleared, so any diamonds Eve has afterwards came from
        // the restore.
        Player eve = withDiamonds("Eve", 7);
        server.run(admin, "/backup Eve", "snapshot of Eve");
        eve.getInventory().clear();
        list("Eve", "manual #");
        // Slot 10 is the first entry; in the preview, the diamonds saved in inventory slot 0 show
        // at menu slot 27.
        String preview = click(10, "snapshot #");
        assertTrue(preview.contains("27: DIAMOND x7"), preview);
        // Slot 49 picks overwrite and slot 11 confirms it. The reply reports the mode and the
        // number of stacks dropped, zero here because the inventory was empty.
        click(49, "are you sure?");
        String done = click(11, "restored snapshot");
        assertTrue(done.contains("(overwrite, 0 stack(s) dropped)."), done);
        assertEquals(7, server.count(eve, Material.DIAMOND));
        assertTrue(saw(server.seen(eve), "Admin restored your inventory from a backup."));

        // After the restore, a 'before restore' entry exists, and slot 11 holds a writable-book
        // entry noting Admin's restore. Choosing overwrite on that entry again is refused.
        String menu = list("Eve", "before restore #");
        assertTrue(menu.contains("11: WRITABLE_BOOK") && menu.contains("restored by Admin"), menu);
        click(11, "snapshot #");
        assertTrue(click(49, "restored already").contains("was restored already."));
    }

    @Test
    void addGivesTheItemsOnTopAndCopyGoesToStaff() {
        // Add mode gives the saved 3 diamonds on top of the 3 Fay still holds, so she ends with 6.
        Player fay = withDiamonds("Fay", 3);
        server.run(admin, "/backup Fay", "snapshot of Fay");
        list("Fay", "manual #");
        click(10, "snapshot #");
        // Slot 50 selects add in the preview, where slot 49 selected overwrite.
        click(50, "are you sure?");
        assertTrue(click(11, "restored snapshot").contains("(add, 0 stack(s) dropped)."));
        assertEquals(6, server.count(fay, Material.DIAMOND));

        // The admin's inventory is cleared so the copy's 3 diamonds can be counted exactly; slot
        // 52 picks the copy that goes to the clicking staff member.
        admin.getInventory().clear();
        list("Fay", "manual #");
        click(10, "snapshot #");
        click(52, "are you sure?");
        assertTrue(click(11, "you got a copy").contains("you got a copy of snapshot"));
        assertEquals(3, server.count(admin, Material.DIAMOND));
    }

    @Test
    void onlyTheNewestSnapshotsOfACauseAreKept() {
        // keep.manual is lowered to 2 on the live module config, so after three manual backups
        // only the two newest, second and third, remain.
        BackupsModule backups = server.plugin().modules().get(BackupsModule.class);
        backups.config().set("keep.manual", 2);
        try {
            withDiamonds("Gus", 1);
            for (String note : List.of("first", "second", "third")) server.run(admin, "/backup Gus " + note, "snapshot of Gus");
            String menu = list("Gus", "detail: third");
            assertTrue(menu.contains("detail: second") && !menu.contains("detail: first"), menu);
        } finally {
            // Puts the limit back to 10 even when an assert fails, so later tests see the usual
            // value.
            backups.config().set("keep.manual", 10);
        }
    }
}
