/*
 * Drives the ranks module end to end on a test server through console and player commands, chat,
 * menu clicks and permission checks, using the shipped ranks.yml. Each test joins its own players,
 * acts through the server helpers and asserts on the lines a player or the console saw, so message
 * wording is part of what is checked. The editor test also reads ranks.yml from disk to confirm
 * that a created rank is written there.
 */
package com.norsaria.modules.ranks;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** /rank set, temporary ranks, /rank info and list, the rank editor and /tags, with the shipped ranks.yml. */
class RanksTest extends ServerTest {

    @Test
    void setGivesTheRankWithItsPrefixAndPermissionsAndResetTakesThemBack() {
        Player ann = server.join("Ann");
        Player ben = server.join("Ben");
        // A rank set with no duration is permanent; the console and the player each get their own
        // message, and the player also gets a title.
        assertTrue(saw(server.console("rank set Ann vip"), "Ann is now vip (permanent)."));
        assertTrue(saw(server.seen(ann), "you are now vip (permanent)."));
        assertTrue(saw(server.seen(ann), "[Ann title] vip | your new rank (permanent)"));
        // vip grants core.homes.limit.5, so this permission proves the rank's permissions were
        // attached and not only its name stored.
        assertTrue(ann.hasPermission("core.homes.limit.5"), "the rank's permission");
        server.chat(ann, "hello");
        // Ben sees Ann's chat line with the vip prefix before her name; on failure, everything Ben
        // saw is printed.
        assertTrue(saw(server.seen(ben), "vip Ann » hello"), server.seen(ben).toString());

        assertTrue(saw(server.console("rank remove Ann"), "Ann's rank was reset to member."));
        assertTrue(saw(server.seen(ann), "your rank was reset to member."));
        // Reset must take the rank's permissions back off the player as well as change the stored
        // rank.
        assertFalse(ann.hasPermission("core.homes.limit.5"));
        assertTrue(server.plugin().prefixes().prefix(ann).isEmpty(), "member has no prefix");
    }

    @Test
    void aTemporaryRankEndsBackOnTheRankBeforeAndOfflinePlayersGetTheirsOnJoin() throws Exception {
        Player bo = server.join("Bo");
        // Admin comes first so that the temporary vip has a rank other than the default member to
        // fall back to.
        server.console("rank set Bo admin");
        assertTrue(saw(server.console("rank set Bo vip 1s"), "Bo is now vip (1s)."));
        assertTrue(bo.hasPermission("core.homes.limit.5"));
        // Real time must pass the 1s end and 600 ticks must run before the ending message is
        // expected.
        Thread.sleep(1100);
        server.tick(600);
        assertTrue(saw(server.seen(bo), "your rank vip ended; you are admin again."), server.seen(bo).toString());
        List<String> info = server.console("rank info Bo");
        // The earlier rank comes back as permanent and does not keep the temporary rank's end.
        assertTrue(saw(info, "rank: admin (admin)") && saw(info, "ends: permanent"), info.toString());

        // A bad duration, an unknown rank, a missing rank argument and an unknown player are each
        // refused with their own message.
        assertTrue(saw(server.console("rank set Bo vip 5x"), "5x is not a duration"));
        assertTrue(saw(server.console("rank set Bo king"), "there is no rank king."));
        assertTrue(saw(server.console("rank set Bo"), "usage: /rank set player rank [1d12h|perm]"));
        assertTrue(saw(server.console("rank set Nobody vip", "no player"), "no player named Nobody was found."));

        // With Bo offline, the 1d rank is stored while he is away and has to be applied when he
        // joins again.
        server.quit(bo);
        assertTrue(saw(server.console("rank set Bo vip 1d", "now vip"), "Bo is now vip (1d)."));
        bo = server.join("Bo");
        assertTrue(bo.hasPermission("core.homes.limit.5"), "the row written while away is loaded on join");
        // Some time passes between the set and the info, so the 1d rank shows 23h 59m left instead
        // of a full day.
        assertTrue(saw(server.run(bo, "rank info"), "ends: 23h 59m"));
    }

    @Test
    void playersSeeHelpListAndTheirOwnInfoButNoAdminSubcommands() {
        Player cy = server.join("Cy");
        List<String> help = server.run(cy, "rank");
        // Without core.ranks.admin the help shows list but leaves out set.
        assertTrue(saw(help, "/rank list - every rank") && !saw(help, "/rank set"), help.toString());
        List<String> list = server.run(cy, "rank list");
        // The lines are joined and matched as one string: three ranks ordered by weight 100, 50,
        // 0, with member marked as the default.
        assertTrue(String.join("\n", list).matches("(?s).*ranks \\(3\\).*admin \\(admin, weight 100\\).*vip \\(vip, weight 50\\)"
                + ".*member \\(member, weight 0\\) -\\(default\\).*"), list.toString());
        assertTrue(saw(server.run(cy, "rank info"), "rank: member (member)"));
        assertTrue(saw(server.run(cy, "rank info Ann"), "you don't have permission"));
        assertTrue(saw(server.run(cy, "rank set Cy admin"), "you don't have permission"));
        assertFalse(cy.hasPermission("core.ranks.admin"));
    }

    @Test
    void theEditorBuildsANewRankThatCanBeGivenAndDeleted() throws Exception {
        Player dee = server.op("Dee");
        // Bad! fails the id rule and vip is already taken, so neither command opens the editor.
        assertTrue(saw(server.run(dee, "rank create Bad!"), "a rank id is 1 to 24 of a-z"));
        assertTrue(saw(server.run(dee, "rank create vip"), "the rank vip already exists."));
        server.run(dee, "rank create elite");
        assertTrue(server.menu(dee).contains("editing elite"), server.menu(dee));
        // The clicks below work the editor by slot number; only the result is asserted (weight 20,
        // prefix ELI, colour #22c55e, one permission), not what each slot does.
        server.click(dee, 30, ClickType.SHIFT_LEFT);
        server.click(dee, 20, ClickType.LEFT);
        // A prefix longer than 20 characters gets a chat refusal, so slot 20 is clicked again to
        // ask for a shorter one.
        assertTrue(saw(server.chat(dee, "<red>Elite Guard that is far too long"), "that is longer than 20 characters."));
        server.click(dee, 20, ClickType.LEFT);
        server.chat(dee, "<red>ELI");
        server.click(dee, 21, ClickType.LEFT);
        server.click(dee, 13, ClickType.LEFT);
        server.click(dee, 29, ClickType.LEFT);
        server.click(dee, 30, ClickType.LEFT);
        assertTrue(saw(server.chat(dee, "zz12"), "zz12 is not a colour like #a855f7."));
        server.click(dee, 31, ClickType.LEFT);
        server.chat(dee, "elite.fly");
        String menu = server.menu(dee);
        assertTrue(menu.contains("weight: 20") && menu.contains("now: ELI") && menu.contains("#22c55e")
                && menu.contains("permissions (1)"), menu);
        // Slot 48 saves the new rank.
        assertTrue(saw(server.click(dee, 48, ClickType.LEFT), "rank elite created."));

        assertTrue(saw(server.run(dee, "rank list"), "elite (elite, weight 20) eli"));
        String yml = Files.readString(dir.resolve("plugins/NorsaRia/modules/ranks.yml"));
        // The stored prefix is a MiniMessage gradient around bold ELI, not the <red>ELI typed in
        // chat.
        assertTrue(yml.contains("  elite:") && yml.contains("<gradient:#22c55e:#ec4899><b>ELI</b></gradient> "), yml);
        Player eve = server.join("Eve");
        server.console("rank set Eve elite");
        assertTrue(eve.hasPermission("elite.fly"), "the permission added in the editor");

        server.run(dee, "rank edit elite");
        // Deleting takes a shift-click; a plain click on slot 50 leaves the editor open.
        server.click(dee, 50, ClickType.LEFT);
        assertTrue(server.menu(dee).contains("editing elite"), "a plain click does not delete");
        assertTrue(saw(server.click(dee, 50, ClickType.SHIFT_LEFT), "rank elite deleted."));
        assertFalse(saw(server.run(dee, "rank list"), "elite"));
        // Deleting the rank Eve holds moves her back to the default rank and takes elite.fly away.
        assertFalse(eve.hasPermission("elite.fly"), "back on the default rank");
        assertTrue(saw(server.run(dee, "rank delete member"), "the default rank can't be deleted."));
        assertTrue(saw(server.run(dee, "rank edit elite"), "there is no rank elite."));
    }

    @Test
    void tagsCanBeChosenOnlyOnceUnlockedAndShowInChat() {
        Player fin = server.join("Fin");
        server.run(fin, "tags");
        String menu = server.menu(fin);
        // Fin starts with one of the two tags unlocked, friendly but not legend.
        assertTrue(menu.contains("4: NAME_TAG x1 \"your tag: none\" [unlocked: 1/2]"), menu);
        assertTrue(menu.contains("10: LIME_DYE x1 \"[friendly]\"") && menu.contains("11: GRAY_DYE x1 \"[legend]\""), menu);
        assertTrue(saw(server.click(fin, 11, ClickType.LEFT), "you haven't unlocked [legend]."));
        assertTrue(saw(server.click(fin, 10, ClickType.LEFT), "your tag is now [friendly]."));
        // The chosen tag appears after the name in chat.
        assertTrue(saw(server.chat(fin, "hi"), "Fin [friendly] » hi"));
        assertTrue(saw(server.click(fin, 45, ClickType.LEFT), "your tag was removed."));
        assertTrue(RanksModule.tagOf(fin).isEmpty());
        // The menu is opened again after the grant, and legend can then be chosen.
        server.grant(fin, "core.tag.legend");
        server.run(fin, "tags");
        assertTrue(saw(server.click(fin, 11, ClickType.LEFT), "your tag is now [legend]."));
    }
}
