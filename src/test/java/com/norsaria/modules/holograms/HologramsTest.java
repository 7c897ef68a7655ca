/*
 * Drives /holo through the shared test server as ops and the console, and checks both the replies
 * and the display entities that look reports near the player. Each test stands its op at its own
 * x, 100 blocks from the next, so one test's holograms stay out of another's look radius. In these
 * tests a new hologram's anchor is at y 66; a text line shows in lower case without tags, and an
 * item or head line shows as its material.
 */
package com.norsaria.modules.holograms;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;
import com.norsaria.module.Module;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** /holo: making, editing, moving, listing and deleting holograms, leaderboards, and what players see of them. */
class HologramsTest extends ServerTest {

    /** An op standing at x 0.5 z. */
    private static Player admin(String name, double x, double z) {
        Player player = server.op(name);
        server.tick(40);
        server.walk(player, x, z);
        return player;
    }

    @Test
    void createPlacesAHologramAboveThePlayerAndChecksTheId() {
        Player ada = admin("Ada", 100.5, 100.5);
        assertTrue(saw(server.run(ada, "holo foo"), "unknown subcommand. see /holo help."));
        assertTrue(saw(server.run(ada, "holo create"), "usage: /holo create <id> [text]"));
        // Ids must be 1 to 32 letters, digits, _ or -, and are stored in lower case, so AdaHello
        // becomes adahello and a second create of it is refused.
        assertTrue(saw(server.run(ada, "holo create Bad!"), "ids are 1 to 32 letters, digits, _ or -."));
        assertTrue(saw(server.run(ada, "holo create AdaHello"), "hologram adahello created."));
        assertTrue(server.look(ada, 4).contains("TEXT_DISPLAY 100.5 66.0 100.5: adahello"), server.look(ada, 4));
        assertTrue(saw(server.run(ada, "holo create adahello"), "a hologram named adahello already exists."));
        // Only players may create, and a player who joins without op lacks the permission.
        assertTrue(saw(server.console("holo create other"), "only players can use this command."));
        assertTrue(saw(server.run(server.join("Ben"), "holo create bens"), "you don't have permission"));
    }

    @Test
    void lineEditsFollowTheLineSyntaxAndShowInTheWorld() {
        Player cy = admin("Cy", 200.5, 100.5);
        // {id} in a line is filled in with the hologram's id, so the first line shows as top
        // board.
        server.run(cy, "holo create board <gold>Top {id}");
        server.run(cy, "holo addline board #item:diamond:glow");
        server.run(cy, "holo addline board #empty");
        assertTrue(saw(server.run(cy, "holo addline board <gray>Max <max_online>"), "line 4 added to board."));
        assertTrue(saw(server.run(cy, "holo insertline board 2 #head:Notch"), "line 2 inserted into board."));
        // Line numbers are checked against the current count, here 1 to 5.
        assertTrue(saw(server.run(cy, "holo setline board 9 x"), "9 is not a line number from 1 to 5."));
        // An unknown item still sets the line, and it is shown as a barrier.
        assertTrue(saw(server.run(cy, "holo setline board 5 #item:nonsense"), "line 5 of board set."));
        String seen = server.look(cy, 4);
        assertTrue(seen.contains(": top board") && seen.contains(": PLAYER_HEAD") && seen.contains(": DIAMOND")
                && seen.contains(": BARRIER"), seen);
        // <max_online> is filled in when shown, giving max 20 on the test server.
        server.run(cy, "holo setline board 5 <gray>Max <max_online>");
        assertTrue(server.look(cy, 4).contains(": max 20"), server.look(cy, 4));

        assertTrue(saw(server.run(cy, "holo removeline board 3"), "line 3 of board removed."));
        assertFalse(server.look(cy, 4).contains("DIAMOND"));
        List<String> info = server.run(cy, "holo info board");
        assertTrue(saw(info, "hologram board") && saw(info, "1. <gold>Top {id}") && saw(info, "3. #empty"), info.toString());
        // Each move offset must be a number from -100 to 100; 0 1 0 raises the anchor from y 66 to
        // 67, and the display follows.
        assertTrue(saw(server.run(cy, "holo move board 1 x 0"), "x is not a number from -100 to 100."));
        assertTrue(saw(server.run(cy, "holo move board 0 200 0"), "200 is not a number from -100 to 100."));
        assertTrue(saw(server.run(cy, "holo move board 0 1 0"), "board moved to world, 200, 67, 100."));
        assertTrue(server.look(cy, 4).contains("TEXT_DISPLAY 200.5 67.0 100.5: max 20"), server.look(cy, 4));
    }

    @Test
    void setChangesOnePropertyWithinItsRange() {
        Player di = admin("Di", 300.5, 100.5);
        server.run(di, "holo create sign");
        // Each property is checked against its own range or format, and an unknown property gets
        // the list of those that exist.
        assertTrue(saw(server.run(di, "holo set sign scale 20"), "20 is not a valid scale."));
        assertTrue(saw(server.run(di, "holo set sign colour red"), "properties: billboard, background"));
        assertTrue(saw(server.run(di, "holo set sign background #zz"), "#zz is not a valid background."));
        assertTrue(saw(server.run(di, "holo set sign scale 2"), "scale of sign is now 2."));
        assertTrue(saw(server.run(di, "holo set sign billboard FIXED"), "billboard of sign is now FIXED."));
        assertTrue(saw(server.run(di, "holo set sign shadow off"), "shadow of sign is now off."));
        // Tab completion offers the property names and then that property's values, in lower case.
        assertTrue(server.host.commands.complete(di, "/holo set sign ").contains("billboard"));
        assertTrue(server.host.commands.complete(di, "/holo set sign billboard ").contains("fixed"));
        List<String> info = server.run(di, "holo info sign");
        // info shows the values that were set, with FIXED in lower case and the scale as 2.0.
        assertTrue(saw(info, "look: fixed, center, background none, shadow false") && saw(info, "scale 2.0"), info.toString());
    }

    @Test
    void leaderboardsListTheTopPlayersAndRefuseLineEdits() {
        Player eve = admin("Eve", 400.5, 100.5);
        // A million added to Eve's starting 100 makes her top entry $1,000,100.
        server.console("eco give Eve 1000000");
        // An unknown type is refused with the types listed, and the size must be from 1 to 25.
        assertTrue(saw(server.run(eve, "holo lb rich nope"), "no leaderboard nope. types: balance, shards"));
        assertTrue(saw(server.run(eve, "holo lb rich balance 99"), "the size must be from 1 to 25."));
        assertTrue(saw(server.run(eve, "holo lb rich balance 3"), "leaderboard rich created: balance, top 3."));
        server.until(() -> server.look(eve, 6).contains("#1 ")); // the top list is read off the main thread
        String seen = server.look(eve, 6);
        assertTrue(seen.contains(": GOLD_INGOT") && seen.contains(": richest players")
                && seen.contains(": #1 Eve - $1,000,100"), seen);
        // A leaderboard's lines are generated, so line edits on it are refused.
        assertTrue(saw(server.run(eve, "holo addline rich more"), "rich is a leaderboard; its lines are made for it."));

        Module duels = server.plugin().modules().get("duels");
        // The duels module is turned off to see the leaderboard that needs it refused; finally
        // turns it back on even if the assertion fails, since the server is shared.
        server.plugin().modules().setEnabled(duels, false);
        try {
            assertTrue(saw(server.run(eve, "holo lb wins duels_wins"), "the duels_wins leaderboard needs the duels module."));
        } finally {
            server.plugin().modules().setEnabled(duels, true);
        }
        // none turns the hologram back into a plain one, and its leaderboard lines disappear.
        assertTrue(saw(server.run(eve, "holo lb rich none"), "rich is no longer a leaderboard."));
        assertFalse(server.look(eve, 6).contains("richest players"));
    }

    @Test
    void theListMenuTeleportsShowsInfoMovesAndDeletes() {
        Player fin = admin("Fin", 500.5, 100.5);
        server.run(fin, "holo create fins");
        // Fin walks 20 blocks away first, so that teleporting back and moving the hologram to his
        // spot can both be seen.
        server.walk(fin, 520.5, 100.5);
        server.run(fin, "holo list");
        // The slot of fins is found once and reused, because the clicks below leave the list menu
        // and it is opened again each time.
        int slot = server.slot(fin, "\"fins\"");
        // Right click prints info, left click teleports to the hologram, shift-left moves it to
        // Fin's current spot, 530, 66, 100, and shift-right asks before deleting.
        assertTrue(saw(server.click(fin, slot, ClickType.RIGHT), "hologram fins"));
        server.run(fin, "holo list");
        assertTrue(saw(server.click(fin, slot, ClickType.LEFT), "teleported to fins."));
        assertEquals(500.5, fin.getLocation().getX());
        assertEquals(65, fin.getLocation().getY(), "the anchor less the spawn offset");

        server.walk(fin, 530.5, 100.5);
        server.run(fin, "holo list");
        assertTrue(saw(server.click(fin, slot, ClickType.SHIFT_LEFT), "fins moved to world, 530, 66, 100."));
        server.run(fin, "holo list");
        server.click(fin, slot, ClickType.SHIFT_RIGHT);
        assertTrue(server.menu(fin).contains("Menu \"delete fins?\""), server.menu(fin));
        // Slot 15 cancels and goes back to the list, so the next shift-right works without
        // reopening it; slot 11 then confirms the delete.
        server.click(fin, 15, ClickType.LEFT);
        assertTrue(server.menu(fin).contains("\"fins\""), "cancel goes back to the list");
        server.click(fin, slot, ClickType.SHIFT_RIGHT);
        assertTrue(saw(server.click(fin, 11, ClickType.LEFT), "hologram fins deleted."));
        assertFalse(server.look(fin, 8).contains("TEXT_DISPLAY"));
    }

    @Test
    void copyClonesToThePlayerAndDeleteAsksPlayersButNotTheConsole() {
        Player gus = admin("Gus", 600.5, 100.5);
        server.run(gus, "holo create gusa <aqua>Shop");
        server.run(gus, "holo addline gusa #item:emerald");
        server.walk(gus, 610.5, 100.5);
        // copy places the new hologram at Gus's current spot, x 610.5, with both lines; a second
        // copy to the same id is refused.
        assertTrue(saw(server.run(gus, "holo copy gusa gusb"), "copied gusa to gusb."));
        assertTrue(saw(server.run(gus, "holo copy gusa gusb"), "a hologram named gusb already exists."));
        String seen = server.look(gus, 3);
        assertTrue(seen.contains("TEXT_DISPLAY 610.5") && seen.contains(": shop") && seen.contains(": EMERALD"), seen);

        // Deleting as a player opens a confirm menu, and cancelling keeps the copy; the console
        // deletes at once, and a second delete finds nothing.
        server.run(gus, "holo delete gusb");
        assertTrue(server.menu(gus).contains("Menu \"delete gusb?\""), server.menu(gus));
        server.click(gus, 15, ClickType.LEFT);
        assertTrue(server.look(gus, 3).contains(": shop"), "cancelled: still there");
        assertTrue(saw(server.console("holo delete gusb"), "hologram gusb deleted."));
        assertFalse(server.look(gus, 3).contains("TEXT_DISPLAY"));
        assertTrue(saw(server.console("holo delete gusb"), "no hologram named gusb."));
        assertTrue(saw(server.run(gus, "holo refresh"), "holograms refreshed."));
    }

    @Test
    void animationsStepOnlyWhileAPlayerIsInRange() {
        Player hal = admin("Hal", 700.5, 100.5);
        server.run(hal, "holo create blink #anim:1:one|two|three");
        // With range 8 the animation steps while Hal stands by it, so two ticks change what look
        // sees.
        server.run(hal, "holo set blink range 8");
        String near = server.look(hal, 3);
        server.tick(2);
        assertNotEquals(near, server.look(hal, 3), "frames step with a viewer near");

        // 50 blocks away is outside range 8, so across 20 ticks the frame stays the same, as seen
        // through a look radius of 60.
        server.walk(hal, 750.5, 100.5);
        String far = server.look(hal, 60);
        server.tick(20);
        assertEquals(far, server.look(hal, 60), "no viewer in range: nothing is animated");
    }

}
