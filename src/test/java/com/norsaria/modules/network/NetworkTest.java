/*
 * Tests the network module's rewards, reports, helpop, votes, announcer and restart with one
 * shared op admin, who also receives the staff messages. OrderAnnotation with
 * Order(Integer.MAX_VALUE) makes the restart test run after every unannotated test, since that
 * test fires the stop command. Players are joined through joined(), which lets their daily data
 * load before menus are read. Some states are set up directly: a database row for past streaks, a
 * config value for a one-second milestone, and a registered stop command that only records who ran
 * it. The config change is restored in a finally block.
 */
package com.norsaria.modules.network;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Players;

/** Daily and playtime rewards, reports, /helpop, votes, the announcer and restarts. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NetworkTest extends ServerTest {

    static Player admin;

    @BeforeAll
    static void setUp() {
        admin = server.op("Admin");
    }

    /**
     * Looked up on each call so that tests can reach the module's live config.
     */
    static NetworkModule module() {
        return server.plugin().modules().get(NetworkModule.class);
    }

    /** A player who joined and whose daily data has loaded. */
    static Player joined(String name) {
        Player player = server.join(name);
        server.settle(20);
        return player;
    }

    @Test
    void dailyRewardClaimedOncePerDay() {
        Player ann = joined("Ann");
        assertTrue(server.await(ann, "your daily reward is waiting! /daily"));
        server.run(ann, "/daily");
        // Day 2 shows as a gray pane because it is still locked; slot 10 holds day 1.
        assertTrue(server.menu(ann).contains("11: GRAY_STAINED_GLASS_PANE x2 \"day 2\""), server.menu(ann));
        assertTrue(saw(server.click(ann, 11, ClickType.LEFT), "that day is not unlocked yet."));
        List<String> claim = server.click(ann, 10, ClickType.LEFT);
        assertTrue(saw(claim, "you claimed the reward of day 1! streak: 1"), claim.toString());
        assertTrue(server.menu(ann).contains("10: LIME_STAINED_GLASS_PANE x1 \"day 1\""), server.menu(ann));
        assertTrue(saw(server.click(ann, 11, ClickType.LEFT), "you have claimed today's reward. next one in"));
        assertTrue(saw(server.run(ann, "/balance"), "$200"));

        // After a reset the streak starts again at day 1, so the same slot claims again at once.
        assertTrue(saw(server.run(admin, "/network daily reset Ann"), "the daily streak of Ann was reset."));
        assertTrue(saw(server.run(admin, "/network daily reset Nobody", "never joined"), "Nobody has never joined."));
        server.run(ann, "/daily");
        assertTrue(saw(server.click(ann, 10, ClickType.LEFT), "you claimed the reward of day 1! streak: 1"));
    }

    @Test
    void dailyStreakSurvivesGraceDaysAndIsLostAfter() {
        // Both rows start at streak 3. Bo last claimed 2 days ago and Cy 3 days ago, worked out
        // from today's epoch day.
        long today = LocalDate.now().toEpochDay();
        // The rows are keyed by the offline id of each name, so the players who join later find
        // them.
        String bo = Players.offlineId("Bo").toString();
        String cy = Players.offlineId("Cy").toString();
        server.plugin().database().updateSync("INSERT INTO network_daily (uuid, streak, last_day, total) VALUES (?, 3, ?, 3), (?, 3, ?, 3)",
                bo, today - 2, cy, today - 3);
        Player boPlayer = joined("Bo");
        server.run(boPlayer, "/daily");
        // Bo's gap of 2 days still keeps the streak, so day 4 is claimed, at slot 13 (10 + 3).
        assertTrue(saw(server.click(boPlayer, 13, ClickType.LEFT), "you claimed the reward of day 4! streak: 4"));
        Player cyPlayer = joined("Cy");
        server.run(cyPlayer, "/daily");
        List<String> lost = server.click(cyPlayer, 10, ClickType.LEFT);
        // Cy's gap of 3 days loses the streak, and the claim at slot 10 restarts it at 1.
        assertTrue(saw(lost, "you missed a day, your streak starts over."), lost.toString());
        assertTrue(saw(lost, "streak: 1"));
    }

    @Test
    void playtimeMilestonesUnlockAndRemind() throws InterruptedException {
        Player dee = joined("Dee");
        server.run(dee, "/playtimerewards");
        assertTrue(server.menu(dee).contains("10: CLOCK x1 \"1 hour played\""), server.menu(dee));
        assertTrue(saw(server.click(dee, 10, ClickType.LEFT), "more to claim that."));
        // The one-hour milestone is cut to 1s for this test. It is set back to 1h in finally, so
        // other tests and later runs see the normal value.
        module().config().set("playtime-rewards.milestones.one-hour.time", "1s");
        try {
            Thread.sleep(1100);
            // The sleep passes the 1s in real time. The 1200 ticks give the milestone check time
            // to send its reminder.
            server.tick(1200);
            assertTrue(saw(server.seen(dee), "you reached 1 hour played! claim it with /playtimerewards"), server.seen(dee).toString());
            server.run(dee, "/playtimerewards");
            assertTrue(saw(server.click(dee, 10, ClickType.LEFT), "you claimed 1 hour played!"));
            assertTrue(saw(server.run(dee, "/balance"), "$350"));
            server.run(dee, "/playtimerewards");
            assertTrue(saw(server.click(dee, 10, ClickType.LEFT), "you have claimed that one already."));
        } finally {
            module().config().set("playtime-rewards.milestones.one-hour.time", "1h");
        }
    }

    @Test
    void reportsReachStaffAndAreClosedFromTheMenu() {
        Player eve = joined("Eve");
        joined("Fox");
        // The reply confirms the report was sent. The admin then sees it with the reported name in
        // lower case.
        List<String> sent = server.run(eve, "/report Fox griefing my house", "thank you");
        assertTrue(saw(sent, "thank you, your report on Fox was sent to the staff."), sent.toString());
        server.await(admin, "griefing my house");
        assertTrue(saw(server.seen(admin), "reported fox: griefing my house"), server.seen(admin).toString());
        // A second report straight after hits the report cooldown.
        assertTrue(saw(server.run(eve, "/report Fox again please"), "before reporting again."));
        Player gil = joined("Gil");
        assertTrue(saw(server.run(gil, "/report Gil testing this"), "you cannot report yourself."));
        // "no" is 2 characters, below the 3-character minimum for a reason.
        assertTrue(saw(server.run(gil, "/report Fox no"), "give a reason of at least 3 characters."));

        server.run(admin, "/reports");
        // The reports menu fills in after a lookup, so the test waits until an entry id appears.
        server.until(() -> server.menu(admin).contains("#"));
        String menu = server.menu(admin);
        assertTrue(menu.contains("10: PAPER x1 \"#") && menu.contains("Fox") && menu.contains("griefing my house"), menu);
        // A right click on an entry closes the report, and slot 4 switches the menu to closed
        // reports.
        assertTrue(saw(server.click(admin, 10, ClickType.RIGHT), "closed."));
        server.click(admin, 4, ClickType.LEFT);
        server.until(() -> server.menu(admin).contains("Menu \"closed reports"));
        assertTrue(server.menu(admin).contains("Fox"), server.menu(admin));
        assertTrue(saw(server.run(admin, "/reports tp x"), "x is not a valid number here."));
        assertTrue(saw(server.run(admin, "/reports close 999", "no report"), "no report #999."));
    }

    @Test
    void helpopReachesOnlineStaff() {
        Player hal = joined("Hal");
        assertTrue(saw(server.run(hal, "/helpop"), "usage: /helpop (message)"));
        List<String> sent = server.run(hal, "/helpop I fell in a hole");
        // The admin is the only staff member online, so the message reaches exactly 1.
        assertTrue(saw(sent, "your message was sent to 1 staff member(s)."), sent.toString());
        assertTrue(saw(server.seen(admin), "helpop hal: I fell in a hole"), server.seen(admin).toString());
        // A second request straight after hits the helpop cooldown.
        assertTrue(saw(server.run(hal, "/helpop hello?"), "before asking again."));
    }

    @Test
    void votesListSitesAndPayOnlineAndQueuedPlayers() {
        Player ivy = joined("Ivy");
        List<String> sites = server.run(ivy, "/vote");
        assertTrue(saw(sites, "vote for us! you voted 0 time(s):") && saw(sites, "server list two"), sites.toString());
        assertTrue(saw(server.run(admin, "/network voteaward Ivy 2"), "gave Ivy the rewards of 2 vote(s)."));
        assertTrue(saw(server.run(ivy, "/balance"), "$600"));
        // A vote count of 0 is rejected.
        assertTrue(saw(server.run(admin, "/network voteaward Ivy 0"), "0 is not a valid number here."));

        // Jo joins once and quits, so the name is known but offline. The award is then queued and
        // paid on his next join.
        server.quit(joined("Jo"));
        assertTrue(saw(server.run(admin, "/network voteaward Jo 3", "waits for their next join"), "Jo is offline"));
        Player jo = server.join("Jo");
        assertTrue(server.await(jo, "you got the rewards of 3 vote(s) made while you were away."));
        assertTrue(saw(server.run(jo, "/vote"), "you voted 3 time(s)"));
    }

    @Test
    void announcementsGoOutOnTheTimerAndByHand() {
        Player kim = joined("Kim");
        assertTrue(saw(server.run(admin, "/network announce vote"), "announcement vote sent."));
        // The vote announcement fills in the player's name, in lower case.
        assertTrue(saw(server.seen(kim), "vote for the server with /vote and get rewards, kim!"), server.seen(kim).toString());
        assertTrue(saw(server.run(admin, "/network announce nope"), "no announcement nope. announcements: discord, vote"));
        // since() returns only the lines Kim saw after this index. 6000 ticks (five minutes at 20
        // per second) lets the timer send the next announcement, the discord one.
        int from = server.seen(kim).size();
        server.tick(6000);
        assertTrue(saw(server.since(kim, from), "join our discord for events and news!"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void restartCountsDownKicksAndStops() {
        List<String> stops = new ArrayList<>();
        // Registers a "stop" command under the "test" prefix that only records the sender's name,
        // so the restart can run it without stopping the test server.
        server.host.commands.getCommandMap().register("test", new Command("stop") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                stops.add(sender.getName());
                return true;
            }
        });
        Player lee = joined("Lee");
        assertTrue(saw(server.run(admin, "/restartnow"), "usage: /restartnow (seconds) or /restartnow cancel"));
        assertTrue(saw(server.run(admin, "/network restart status"), "no restart is planned."));
        assertTrue(saw(server.run(admin, "/restartnow 30"), "the server restarts in 30s."));
        assertTrue(saw(server.seen(lee), "the server restarts in 30s."));
        assertTrue(saw(server.run(admin, "/restartnow cancel"), "the restart was cancelled."));
        assertTrue(saw(server.run(admin, "/restartnow 2"), "the server restarts in 2s."));
        // Waits for the countdown to reach the stop command. By then Lee has had the 1s title and
        // the restart kick message.
        server.until(() -> !stops.isEmpty());
        assertTrue(saw(server.seen(lee), "[Lee title] restart | in 1s"), server.seen(lee).toString());
        assertTrue(saw(server.seen(lee), "[Lee kicked] the server is restarting, see you soon!"));
        // The stop ran exactly once, from the console.
        assertEquals(List.of("CONSOLE"), stops);
    }
}
