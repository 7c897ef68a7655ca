/*
 * Drives challenges, matches and their side effects through commands and menu clicks on the server
 * that ServerTest shares across these tests. The single @BeforeAll builds arena a1 once with the
 * admin, so every test uses the same arena. A test that starts a fight ends it by a kill or a
 * forfeit and then ticks 70, after which the arena is free for the next test. Each test joins
 * players under names no other test uses, so no request, queue or stats row carries over between
 * tests. Checks read chat and titles seen, menus, inventories, locations and module state.
 */
package com.norsaria.modules.duels;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Challenges, matches and what surrounds them, in the one arena "a1" (spawns at x 100 and 110, region x 95..115). */
class DuelsMatchTest extends ServerTest {

    /**
     * Built once in setUp and used by every test; its module field is the DuelsModule of the
     * shared server.
     */
    static Duels duels;
    /**
     * Operator who sets up the arena; the tests also read the match results it is sent, such as
     * the line checked in the first test.
     */
    static Player admin;

    /**
     * Runs once for the class, so arena a1 and its region stay in place for every test below.
     */
    @BeforeAll
    static void setUp() {
        duels = new Duels(server);
        admin = server.op("Admin");
        // Spawns at x 100 and 110, spectate point at x 105, y 70, z 5.
        duels.arena(admin, "a1", 100);
        // Kits that build need a region.
        duels.set(admin, "a1", "region 1", 95, 60, -10);
        // With the first corner at 95, 60, -10, this corner gives a region box of x 95..115, y
        // 60..80, z -10..10.
        duels.set(admin, "a1", "region 2", 115, 80, 10);
    }

    /**
     * The full path through the menus, then a win, then the restore of the challenger's own items
     * and place.
     */
    @Test
    void challengeThroughMenusFightAndRestore() {
        Player alex = server.joinEmpty("Alex");
        Player bob = server.joinEmpty("Bob");
        // Five diamonds in slot 4 show that the kit replaces the inventory and that the end of the
        // match brings it back.
        alex.getInventory().setItem(4, new ItemStack(Material.DIAMOND, 5));
        // x 50 is the place the restore must return to, checked as 50.0 at the end.
        alex.teleport(duels.at(50, 65, 50));

        server.run(alex, "/duel Bob");
        assertTrue(server.menu(alex).contains("choose a kit"));
        // The kit is picked by its displayed name, wherever the menu puts it.
        server.click(alex, duels.slot(alex, "sword"), ClickType.LEFT);
        // Slot 15 takes the rounds from 1 to 2, as the next check shows.
        server.click(alex, 15, ClickType.LEFT);
        assertTrue(server.menu(alex).contains("best of 2"));
        // Together with the next click this must end at best of 1.
        server.click(alex, 10, ClickType.LEFT);
        // At the lower bound -1 changes nothing.
        server.click(alex, 11, ClickType.LEFT);
        assertTrue(server.menu(alex).contains("best of 1"));
        // Slot 22 confirms, as in Duels.challenge; the reply repeats the kit and the round count.
        assertTrue(saw(server.click(alex, 22, ClickType.LEFT), "duel request sent to Bob (sword, 1 round(s))"));
        duels.assertSaw(bob, "Alex challenges you to a duel: sword (CLASSIC, best of 1)");

        // a1 is the only arena, so the accept must place the match there.
        assertTrue(saw(server.run(bob, "/duel accept"), "duel vs Alex in a1"));
        // Countdown: both at their spawns in kit gear, caged in glass.
        assertEquals(100.5, alex.getLocation().getX());
        assertEquals(Material.IRON_SWORD, alex.getInventory().getItem(0).getType());
        assertFalse(alex.getInventory().contains(Material.DIAMOND));
        // One block beside spawn 1 on x, which must be glass while the cage stands and air once
        // the fight begins.
        assertEquals(Material.GLASS, duels.at(101, 65, 0).getBlock().getType());
        assertTrue(duels.module.inDuel(alex));
        // 160 ticks, 8 seconds at 20 ticks per second, cover the whole countdown, which shows the
        // 5 title on the way.
        server.tick(160);
        duels.assertSaw(alex, "5 | vs Bob");
        duels.assertSaw(alex, "fight!");
        assertEquals(Material.AIR, duels.at(101, 65, 0).getBlock().getType());

        duels.kill(alex, bob);
        // Alex took no damage, so 20 health is shown as 20 / 2 = 10.0 hearts.
        duels.assertSaw(admin, "Alex beat Bob with 10.0❤ left in a1");
        duels.assertSaw(alex, "victory! | you beat Bob");
        duels.assertSaw(bob, "defeat | Alex won");
        // Bob never attacked, so his hit count in the summary is 0.
        duels.assertSaw(bob, "✘ Bob hits 0");
        // 70 ticks cover the end delay before inventories and places are restored.
        server.tick(70);
        duels.assertSaw(alex, "your inventory and location were restored");
        assertEquals(5, alex.getInventory().getItem(4).getAmount());
        assertFalse(alex.getInventory().contains(Material.IRON_SWORD));
        assertEquals(50.0, alex.getLocation().getX());
        assertFalse(duels.module.inDuel(alex));
        // The arena must be free again, or the later tests could not get a match in a1.
        assertFalse(duels.module.data().arena("a1").inUse());
    }

    /**
     * Self and unknown targets, a deny, and a request that runs out.
     */
    @Test
    void denyExpiryAndChallengeChecks() {
        Player cat = server.joinEmpty("Cat");
        Player dan = server.joinEmpty("Dan");
        Player eve = server.joinEmpty("Eve");
        assertTrue(saw(server.run(cat, "/duel Cat"), "you cannot duel yourself"));
        // Only checks that the reply names the unknown player.
        assertTrue(saw(server.run(cat, "/duel Nobody"), "Nobody"));

        duels.challenge(cat, dan, "sword");
        assertTrue(saw(server.run(dan, "/duel deny"), "you denied Cat's duel request"));
        duels.assertSaw(cat, "Dan denied your duel request");
        // A denied request is gone, so there is nothing left to accept.
        assertTrue(saw(server.run(dan, "/duel accept"), "you have no pending duel requests"));

        // With 0 seconds the request runs out at the first check; the finally block removes the
        // key again so the shared config is back to its default for later tests.
        duels.module.config().set("requests.expire-seconds", 0);
        try {
            duels.challenge(eve, dan, "sword");
            // 25 ticks, a little over one second, let the expiry run before the checks below.
            server.tick(25);
        } finally {
            duels.module.config().set("requests.expire-seconds", null);
        }
        duels.assertSaw(eve, "your duel request to Dan expired");
        // The expired request was removed, not just reported.
        assertTrue(saw(server.run(dan, "/duel accept Eve"), "you have no duel request from Eve"));
        assertFalse(duels.module.inDuel(dan));
    }

    /**
     * The target's toggle blocks new challenges and opens no menu until it is toggled back.
     */
    @Test
    void toggleTurnsRequestsOffAndOn() {
        Player fay = server.joinEmpty("Fay");
        Player gus = server.joinEmpty("Gus");
        assertTrue(saw(server.run(gus, "/duel toggle"), "duel requests are now off"));
        assertTrue(saw(server.run(fay, "/duel Gus"), "Gus does not accept duel requests"));
        assertTrue(server.menu(fay).startsWith("No menu open"));
        assertTrue(saw(server.run(gus, "/duel toggle"), "duel requests are now on"));
        server.run(fay, "/duel Gus");
        assertTrue(server.menu(fay).contains("choose a kit"));
        // Closes the kit menu so Fay is left with nothing open.
        fay.closeInventory();
    }

    /**
     * With a1 taken, a second accepted challenge waits in the queue and starts once the first
     * match is over.
     */
    @Test
    void secondPairQueuesUntilTheArenaIsFree() {
        Player hal = server.joinEmpty("Hal");
        Player ivy = server.joinEmpty("Ivy");
        Player jon = server.joinEmpty("Jon");
        Player kim = server.joinEmpty("Kim");
        // Hal and Ivy now hold a1, the only arena.
        duels.fight(hal, ivy, "sword");
        duels.challenge(jon, kim, "sword");
        assertTrue(saw(server.run(kim, "/duel accept"), "all arenas are busy; you are number 1 in the queue"));
        // Being in the queue counts as busy, so Jon cannot send another challenge.
        assertTrue(saw(server.run(jon, "/duel Hal"), "you are already in a duel, queue or spectating"));
        server.run(hal, "/duel forfeit");
        // The forfeit and 70 ticks end Hal's match and free a1, which the queued pair then gets.
        server.tick(70);
        duels.assertSaw(jon, "duel vs Kim in a1");
        assertTrue(duels.module.inDuel(kim));
        // Ends the second match too, so a1 is free for later tests.
        server.run(kim, "/duel forfeit");
        server.tick(70);
        assertFalse(duels.module.inDuel(jon));
    }

    /**
     * A fighter cannot leave, while a spectator can leave or is let go when the match ends.
     */
    @Test
    void spectateLeaveAndForfeit() {
        Player lea = server.joinEmpty("Lea");
        Player max = server.joinEmpty("Max");
        Player ned = server.joinEmpty("Ned");
        // x 40 is the place Ned must be sent back to after spectating.
        ned.teleport(duels.at(40, 65, 40));
        duels.fight(lea, max, "sword");
        assertTrue(saw(server.run(lea, "/duel leave"), "you are in a duel: use /duel forfeit"));

        assertTrue(saw(server.run(ned, "/duel spectate Lea"), "spectating Lea vs Max"));
        assertEquals(GameMode.SPECTATOR, ned.getGameMode());
        // Spectating counts for inDuelOrSpectating but not for inDuel.
        assertTrue(duels.module.inDuelOrSpectating(ned));
        assertFalse(duels.module.inDuel(ned));
        assertTrue(saw(server.run(ned, "/duel leave"), "you stopped spectating"));
        assertEquals(GameMode.SURVIVAL, ned.getGameMode());
        assertEquals(40.0, ned.getLocation().getX());
        assertTrue(saw(server.run(ned, "/duel leave"), "you are not queued or spectating"));

        // Ned spectates again so the forfeit result reaches him as well.
        server.run(ned, "/duel spectate Lea");
        assertTrue(saw(server.run(max, "/duel forfeit"), "Lea won: Max forfeited"));
        duels.assertSaw(ned, "Lea won: Max forfeited");
        server.tick(70);
        assertEquals(GameMode.SURVIVAL, ned.getGameMode());
        assertFalse(duels.module.inDuelOrSpectating(ned));
        // Once the match is over, Max is no longer in a duel to forfeit.
        assertTrue(saw(server.run(max, "/duel forfeit"), "you are not in a duel"));
    }

    /**
     * Quitting loses the match; joining again under the same name restores items and place.
     */
    @Test
    void quitLosesTheMatchAndRejoinRestores() {
        Player oli = server.joinEmpty("Oli");
        Player pam = server.joinEmpty("Pam");
        // Two emeralds in slot 3 and the place at x 30 are what the rejoin must restore.
        oli.getInventory().setItem(3, new ItemStack(Material.EMERALD, 2));
        oli.teleport(duels.at(30, 65, 30));
        duels.fight(oli, pam, "sword");
        server.quit(oli);
        duels.assertSaw(pam, "Pam won: Oli left the duel");
        server.tick(70);
        assertFalse(duels.module.inDuel(pam));

        oli = server.join("Oli");
        duels.assertSaw(oli, "you left during a duel; your inventory and location were restored");
        // Five ticks let the restore be applied before the inventory and place are read.
        server.tick(5);
        assertEquals(2, oli.getInventory().getItem(3).getAmount());
        assertFalse(oli.getInventory().contains(Material.IRON_SWORD));
        assertEquals(30.0, oli.getLocation().getX());
    }

    /**
     * A building kit over two rounds: each round resets placed blocks, and 1 - 1 is a draw.
     */
    @Test
    void roundsRollBackTheArenaAndLevelScoresDraw() {
        Player quin = server.joinEmpty("Quin");
        Player rex = server.joinEmpty("Rex");
        // The saved kit is built from the admin's inventory, so it is cleared down to the one wool
        // stack first.
        admin.getInventory().clear();
        admin.getInventory().setItem(0, new ItemStack(Material.WHITE_WOOL, 16));
        server.run(admin, "/duel kit save builder");
        assertTrue(saw(server.run(admin, "/duel kit builder rule build true"), "kit builder: build = true"));

        server.run(quin, "/duel Rex");
        server.click(quin, duels.slot(quin, "builder"), ClickType.LEFT);
        // Slot 15 raises the rounds to 2, then slot 22 confirms.
        server.click(quin, 15, ClickType.LEFT);
        server.click(quin, 22, ClickType.LEFT);
        server.run(rex, "/duel accept");
        server.tick(160);
        org.bukkit.block.Block block = duels.at(104, 65, 0).getBlock();
        // x 104 lies inside the a1 region of x 95..115, so a kit with build on may place there.
        server.host.worlds.place(quin, block, Material.WHITE_WOOL);
        assertEquals(Material.WHITE_WOOL, block.getType());

        duels.kill(quin, rex);
        duels.assertSaw(rex, "round 1: Quin wins. 1 - 0");
        duels.assertSaw(quin, "round won | 1 - 0");
        // 60 ticks between rounds plus the 160-tick countdown; by then the placed wool has been
        // rolled back.
        server.tick(60 + 160);
        assertEquals(Material.AIR, block.getType());
        duels.assertSaw(rex, "round 2 | 1 - 0");
        server.host.worlds.place(quin, block, Material.WHITE_WOOL);

        // Rex takes round 2, which leaves best of 2 at 1 - 1 and ends the match in a draw.
        duels.kill(rex, quin);
        duels.assertSaw(admin, "Quin and Rex drew");
        duels.assertSaw(quin, "draw | ");
        server.tick(70);
        assertEquals(Material.AIR, block.getType());
        server.run(quin, "/duel stats");
        // await waits for the stats line rather than reading the reply of the command itself.
        assertTrue(server.await(quin, "Quin: 0 wins, 0 losses, 1 draws"));
    }

    /**
     * One win, then its totals by kit, a lookup of an unknown name, and the order of the top list.
     */
    @Test
    void statsAndTop() {
        Player sam = server.joinEmpty("Sam");
        Player tom = server.joinEmpty("Tom");
        duels.fight(sam, tom, "sword");
        server.run(tom, "/duel forfeit");
        server.tick(70);
        server.run(tom, "/duel stats Sam");
        // The per-kit numbers follow the wins, losses, draws order of the summary line checked
        // next.
        assertTrue(server.await(tom, "- sword: 1/0/0 (100.0%)"));
        duels.assertSaw(tom, "Sam: 1 wins, 0 losses, 0 draws (1 played, 100.0% won)");
        assertTrue(saw(server.console("/duel stats Nobody", "no duel stats"), "no duel stats for Nobody"));
        // The lines come in one go: the header, then one line per player.
        List<String> top = server.console("/duel top", "top duelists");
        assertTrue(saw(top, "Sam 1 wins 0 losses (100.0%)"), top.toString());
        // Keeps only the ranking lines, dropping the header.
        top = top.stream().filter(l -> l.contains("» #")).toList();
        // Most wins first.
        int last = Integer.MAX_VALUE;
        for (String line : top) {
            // From a line such as "» #1 Sam 1 wins 0 losses (100.0%)" the pattern keeps the 1
            // before "wins".
            int wins = Integer.parseInt(line.replaceAll(".*#\\d+ \\S+ (\\d+) wins.*", "$1"));
            assertTrue(wins <= last, top::toString);
            last = wins;
        }
    }

    /**
     * Hits inside a match, and what an outsider can and cannot do to a fighter or the busy arena.
     */
    @Test
    void inDuelHooksAndOutsiders() {
        Player uma = server.joinEmpty("Uma");
        Player vic = server.joinEmpty("Vic");
        Player wes = server.joinEmpty("Wes");
        Match match = duels.fight(uma, vic, "sword");
        // Duel hits count for the match and do not tag for combat.
        server.host.players.attack(uma, vic);
        assertFalse(server.plugin().combat().isTagged(uma));
        assertEquals(1, match.stats(uma.getUniqueId()).hits);
        // Outsiders neither hit duelists nor change the busy arena.
        double health = vic.getHealth();
        server.host.players.attack(wes, vic);
        assertEquals(health, vic.getHealth());
        // One block below the arena floor at x 105, still inside the region, so the break is
        // refused and the grass stays.
        server.host.worlds.breakBlock(wes, duels.at(105, 64, 0).getBlock());
        duels.assertSaw(wes, "a duel is running in this arena");
        assertEquals(Material.GRASS_BLOCK, duels.at(105, 64, 0).getBlock().getType());
        assertTrue(duels.module.inDuel(uma));
        server.run(uma, "/duel forfeit");
        server.tick(70);
        assertFalse(duels.module.inDuel(uma));
        // After the end delay no match is left for either fighter.
        assertNull(duels.module.manager().match(vic));
    }
}
