/*
 * Tests the moderation commands, run by op players against players joined for each test. Every
 * test uses fresh names, so bans, mutes and warnings stored by other tests do not collide with its
 * own. Commands go through server.run without a leading slash. Replies that arrive later are
 * checked with server.await or server.until, while immediate ones are checked in the returned
 * lines. Ban effects show as isOnline turning false and server.join returning null for the banned
 * name or address. Config keys changed inside a test are set back before it ends.
 */
package com.norsaria.modules.moderation;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** Bans, IP bans, kicks, mutes, warnings, the menus, staff chat and freeze, as staff run them. */
class ModerationTest extends ServerTest {

    /**
     * The textual IP of the player's connection. It lets extra accounts join from the same address
     * and is compared with checkban output.
     */
    static String ip(Player player) {
        return player.getAddress().getAddress().getHostAddress();
    }

    @Test
    void banKeepsThePlayerOutUntilUnban() {
        Player mia = server.op("Mia");
        Player ned = server.join("Ned");
        assertTrue(saw(server.run(mia, "ban Ned griefing"), "Ned was banned by Mia: griefing"));
        assertFalse(ned.isOnline());
        // A join under a banned name yields null, and online staff receive a notice a little
        // later.
        assertNull(server.join("Ned"));
        assertTrue(server.await(mia, "Ned tried to join while banned"));
        assertTrue(saw(server.run(mia, "unban Ned"), "Ned was unbanned by Mia."));
        assertNotNull(server.join("Ned"));
        // Unbanning a player who is not banned replies later, so the message is awaited.
        server.run(mia, "unban Ned");
        assertTrue(server.await(mia, "Ned is not banned."));

        assertTrue(saw(server.run(mia, "ban Mia"), "you can't punish yourself."));
        Player guard = server.join("Guard");
        // The exempt permission shields Guard even from a player who holds the ban permission.
        server.grant(guard, "core.moderation.exempt");
        Player helper = server.join("Helper");
        server.grant(helper, "core.moderation.ban");
        assertTrue(saw(server.run(helper, "ban Guard"), "Guard can't be punished."));
        assertTrue(guard.isOnline());
    }

    @Test
    void tempbanChecksTheDurationAndItsLimits() {
        Player mia = server.op("Mira");
        Player pia = server.join("Pia");
        server.join("Ole");
        // "2x" has no known unit, so it is rejected as a duration.
        assertTrue(saw(server.run(mia, "tempban Ole 2x"), "2x is not a duration"));
        // The -s flag makes the ban silent. The issuer sees a [silent] prefix, while Pia sees no
        // announcement. The short reason "spam" is shown as "Spamming".
        List<String> silent = server.run(mia, "tempban Ole 1h spam -s");
        assertTrue(saw(silent, "[silent] Ole was banned for 1h by Mira: Spamming"), "" + silent);
        assertFalse(saw(server.seen(pia), "Ole was banned"));
        assertNull(server.join("Ole"));

        Player helper = server.join("Hal");
        // The helper limit permission forbids permanent punishments and caps durations at 1d, so
        // both attempts fail and Pia stays online.
        server.grant(helper, "core.moderation.tempban", "core.moderation.limit.helper");
        assertTrue(saw(server.run(helper, "tempban Pia perm"), "you can't punish for ever."));
        assertTrue(saw(server.run(helper, "tempban Pia 2d"), "you can punish for at most 1d."));
        assertTrue(pia.isOnline());
    }

    @Test
    void ipbanKeepsOutEveryAccountOnTheAddress() {
        Player mia = server.op("Max");
        Player quin = server.join("Quin");
        String address = ip(quin);
        // Rex joins from Quin's address, so an ip ban on Quin has to remove him as well.
        Player alt = server.host.players.join("Rex", address);
        server.tick(1);
        server.join("Tia");
        assertTrue(saw(server.run(mia, "ipban Quin cheating"), "Quin was ip-banned by Max: cheating"));
        assertFalse(quin.isOnline());
        assertFalse(alt.isOnline());
        assertNull(server.join("Quin"));
        // New accounts are refused on that address too. Once the ban is lifted by Quin's name, Sam
        // can join from it.
        assertNull(server.host.players.join("Sam", address));
        assertTrue(saw(server.run(mia, "checkban " + address), "address " + address + " banned: yes"));
        assertTrue(saw(server.run(mia, "unban Quin"), "Quin's ip ban was lifted by Max."));
        assertNotNull(server.host.players.join("Sam", address));

        // With lookup-unknown-players on, a never-seen name is looked up and the answer arrives
        // later. For a player with no known address, the result is "no address is known".
        server.plugin().modules().get(ModerationModule.class).config().set("settings.lookup-unknown-players", true);
        server.run(mia, "ipban Ghost");
        assertTrue(server.await(mia, "no address is known for Ghost."));
        server.plugin().modules().get(ModerationModule.class).config().set("settings.lookup-unknown-players", false);
    }

    @Test
    void kickAndKickallSendPlayersOff() {
        Player mia = server.op("Kim");
        Player tom = server.join("Tom");
        assertTrue(saw(server.run(mia, "kick Zed"), "Zed is not online."));
        assertTrue(saw(server.run(mia, "kick Tom bye"), "Tom was kicked by Kim: bye"));
        assertFalse(tom.isOnline());

        Player uli = server.join("Uli");
        Player opal = server.op("Opal");
        // kickall removes ordinary players but leaves ops such as Opal and the issuer online.
        assertTrue(saw(server.run(mia, "kickall maintenance"), "Kim kicked"));
        assertFalse(uli.isOnline());
        assertTrue(opal.isOnline() && mia.isOnline());
    }

    @Test
    void muteSilencesChatAndListedCommandsUntilUnmute() {
        Player mia = server.op("Moe");
        Player uma = server.join("Uma");
        server.run(mia, "mute Uma rude");
        // The muted reply includes the time left, shown as "permanent" for a mute without a
        // duration.
        assertTrue(saw(server.chat(uma, "hello"), "you are muted (permanent left): rude"));
        assertFalse(saw(server.seen(mia), "Uma » hello"));
        // msg is among the commands blocked while muted.
        assertTrue(saw(server.run(uma, "msg Moe hi"), "you are muted"));
        assertTrue(saw(server.run(mia, "unmute Uma"), "Uma was unmuted by Moe."));
        assertTrue(saw(server.seen(uma), "you were unmuted by Moe."));
        server.chat(uma, "back");
        assertTrue(saw(server.seen(mia), "Uma » back"));
        assertTrue(saw(server.run(mia, "unmute Uma"), "Uma is not muted."));
    }

    @Test
    void tempmuteRunsOutAndMutedPlayersAreRemindedOnJoin() throws InterruptedException {
        Player mia = server.op("Ida");
        Player vic = server.join("Vic");
        server.run(mia, "tempmute Vic 1s test");
        assertTrue(saw(server.chat(vic, "oops"), "you are muted"));
        // The one-second mute is measured in real time, so the test sleeps past it before ticking
        // the server for the expiry message.
        Thread.sleep(1100);
        server.tick(300);
        assertTrue(saw(server.seen(vic), "your mute has run out."));

        Player wes = server.join("Wes");
        server.run(mia, "mute Wes");
        server.quit(wes);
        wes = server.join("Wes");
        // The "still muted" reminder comes some ticks after the join, not at once.
        server.tick(41);
        assertTrue(saw(server.seen(wes), "you are still muted"));
    }

    @Test
    void thirdWarningMutesAndWarningsCanBeListedAndRemoved() {
        Player mia = server.op("Ava");
        Player xia = server.join("Xia");
        // A warning without a reason is rejected with the usage line.
        assertTrue(saw(server.run(mia, "warn Xia"), "usage: /warn"));
        for (String reason : List.of("one", "two", "three")) {
            server.run(mia, "warn Xia " + reason);
            server.tick(2);
        }
        // The third warning triggers an automatic one-hour mute issued by AutoMod.
        assertTrue(server.await(mia, "Xia was muted for 1h by AutoMod: Reached 3 warnings"));
        assertTrue(saw(server.chat(xia, "why"), "you are muted"));

        server.run(mia, "warnings Xia");
        assertTrue(server.await(mia, "Xia has 3 active warnings (3 in all):"));
        // The warnings list shows each entry as "#<id> <reason>", and this pulls the id of the
        // warning "one".
        Matcher id = Pattern.compile("#(\\d+) one").matcher(String.join("\n", server.seen(mia)));
        assertTrue(id.find());
        // The id belongs to Xia, so unwarning it for Ava finds no active warning.
        server.run(mia, "unwarn Ava " + id.group(1));
        assertTrue(server.await(mia, "Ava has no active warning #" + id.group(1)));
        server.run(mia, "unwarn Xia " + id.group(1));
        assertTrue(server.await(mia, "warning #" + id.group(1) + " of Xia was removed by Ava."));
        assertTrue(saw(server.run(mia, "unwarn Xia -1"), "usage: /unwarn"));
        server.run(mia, "unwarn Xia all");
        // One of the three warnings has already been removed, so "all" clears the remaining 2.
        assertTrue(server.await(mia, "removed 2 warnings of Xia."));
    }

    @Test
    void checkbanShowsStatusAltsAndAddress() {
        Player mia = server.op("Cleo");
        Player zoe = server.join("Zoe");
        // Zoey joins from Zoe's address and so shows up in Zoe's alts.
        server.host.players.join("Zoey", ip(zoe));
        server.run(mia, "checkban Zoe");
        assertTrue(server.await(mia, "alts: Zoey"));
        assertTrue(saw(server.seen(mia), "ip: " + ip(zoe) + "  online: yes"));
        assertTrue(saw(server.seen(mia), "banned: no"));
    }

    @Test
    void banlistAndHistoryRevokeOnlyOnShiftClick() {
        Player mia = server.op("Nia");
        server.join("Abe");
        server.run(mia, "ban Abe");
        server.run(mia, "banlist");
        int before = server.menu(mia).indexOf("bans (");
        assertTrue(before >= 0, server.menu(mia));
        // slot() finds the slot of the menu item named Abe.
        int slot = server.slot(mia, "\"Abe\"");
        // A plain left click only explains that revoking needs a shift-click. Shift-left then
        // unbans.
        assertTrue(saw(server.click(mia, slot, ClickType.LEFT), "shift-click to revoke."));
        assertTrue(saw(server.click(mia, slot, ClickType.SHIFT_LEFT), "Abe was unbanned by Nia."));
        assertFalse(server.menu(mia).contains("\"Abe\""));
        // Bans left by other tests stay active, so the expected title count is read from storage
        // rather than fixed.
        int count = server.plugin().modules().get(ModerationModule.class).storage().activeBans().size();
        assertTrue(server.menu(mia).contains("bans (" + count + ")"), server.menu(mia));

        server.run(mia, "history Abe");
        // The history menu opens after a lookup, so the test waits for it before checking that the
        // ban shows as revoked.
        server.until(() -> server.menu(mia).contains("history"));
        assertTrue(server.menu(mia).contains("revoked by Nia"), server.menu(mia));
    }

    @Test
    void staffChatReachesStaffOnly() {
        Player mia = server.op("Sue");
        Player bea = server.join("Bea");
        // Staff chat is used three ways: /sc with a message, a chat line starting with '#', and
        // the /staffchat toggle, which routes plain chat to staff.
        server.run(mia, "sc direct note");
        assertTrue(saw(server.seen(mia), "[staff] Sue: direct note"));
        server.chat(mia, "#quick");
        assertTrue(saw(server.seen(mia), "[staff] Sue: quick"));
        server.run(mia, "staffchat");
        server.chat(mia, "secret plan");
        assertTrue(saw(server.seen(mia), "[staff] Sue: secret plan"));
        assertFalse(saw(server.seen(bea), "direct note") || saw(server.seen(bea), "secret plan"));
        // Bea is not staff, so her '#' line goes to public chat unchanged.
        server.chat(bea, "#not staff");
        assertTrue(saw(server.seen(bea), "Bea » #not staff"));
    }

    @Test
    void frozenPlayersCannotLeaveTheirBlock() {
        Player mia = server.op("Fay");
        Player cal = server.join("Cal");
        // Freezing oneself is refused like any self-punishment.
        assertTrue(saw(server.run(mia, "freeze Fay"), "you can't punish yourself."));
        server.run(mia, "freeze Cal");
        assertTrue(saw(server.seen(cal), "you are frozen."));
        Location start = cal.getLocation();
        // A move 3 blocks east is cancelled, so the block x stays where it was.
        server.host.players.move(cal, start.clone().add(3, 0, 0));
        assertEquals(start.getBlockX(), cal.getLocation().getBlockX());
        // Reminders are counted before 200 ticks pass, so the next check proves the reminder
        // repeats on a timer.
        int reminders = (int) server.seen(cal).stream().filter(l -> l.contains("you are frozen")).count();
        server.tick(200);
        assertTrue(server.seen(cal).stream().filter(l -> l.contains("you are frozen")).count() > reminders);
        // A second freeze on the same player unfreezes them, and the same move then succeeds.
        assertTrue(saw(server.run(mia, "freeze Cal"), "unfroze Cal."));
        server.host.players.move(cal, start.clone().add(3, 0, 0));
        assertEquals(start.getBlockX() + 3, cal.getLocation().getBlockX());
    }
}
