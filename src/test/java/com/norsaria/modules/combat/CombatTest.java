/*
 * Tests the combat module on a shared test server by joining fresh players and driving attacks,
 * item use and commands through the test host. Each test then advances ticks and checks the
 * messages, action bars, flight, health, kill and death counts and balances that result. The
 * fighter helper gives up newbie protection, and hit returns only the attacker's lines from one
 * attack and the tick after it. Settings are changed on the shared module config while tests run,
 * and most tests set back the ones they change.
 */
package com.norsaria.modules.combat;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Combat tags from PvP, /combat, combat logging, kills and streaks, item cooldowns, newbie protection and /pvp. */
class CombatTest extends ServerTest {

    /**
     * Looked up once for the whole class, so a config change made in one test is still seen by the
     * tests that run after it.
     */
    static CombatModule combat;

    @BeforeAll
    static void setUp() {
        combat = server.plugin().modules().get(CombatModule.class);
    }

    /** A new player who gave up the newbie protection, with an empty inventory. */
    private static Player fighter(String name) {
        Player player = server.joinEmpty(name);
        // Asserting the confirm reply makes the helper fail at once if protection stayed on;
        // otherwise later hits would just be refused as protected.
        assertTrue(saw(server.run(player, "/pvp enable confirm"), "your pvp protection has ended."));
        return player;
    }

    private static List<String> hit(Player attacker, Player victim) {
        // The attacker's message count is taken before the attack, so since returns only the lines
        // this hit and the one tick after it produced.
        int from = server.seen(attacker).size();
        server.host.players.attack(attacker, victim);
        server.tick(1);
        return server.since(attacker, from);
    }

    @Test
    void pvpTagsBothPlayersAndGroundsFlyers() {
        Player alex = fighter("Alex");
        Player bob = fighter("Bob");
        assertTrue(saw(server.run(alex, "/combat"), "you are not in combat."));
        // Flight is turned on first so the test can see the tag take it away.
        alex.setAllowFlight(true);
        alex.setFlying(true);
        List<String> seen = hit(alex, bob);
        assertTrue(saw(seen, "you are in combat with Bob. logging out now kills you!"), seen.toString());
        assertTrue(saw(seen, "flight is off while you are in combat."));
        assertFalse(alex.isFlying());
        assertTrue(saw(server.seen(bob), "[Bob actionbar] in combat: 15s"));
        assertTrue(saw(server.run(bob, "/combat"), "you are in combat for 15 more seconds."));
        // The second hit refreshes the tag, and it must add just one line for Alex rather than the
        // combat announcement again.
        assertEquals(1, hit(alex, bob).size(), "a refreshed tag says nothing new: " + server.seen(alex));
    }

    @Test
    void newbieProtectionBlocksPvpUntilDropped() {
        // Plain join keeps the 30 minute newbie protection, unlike fighter.
        Player cara = server.join("Cara");
        Player dan = server.join("Dan");
        assertTrue(saw(hit(cara, dan), "Dan is protected from pvp."));
        assertTrue(saw(server.run(dan, "/pvp"), "you are protected from pvp for 30m. /pvp enable to fight now."));
        assertTrue(saw(server.run(dan, "/pvp enable"), "type /pvp enable confirm."));
        server.run(dan, "/pvp enable confirm");
        assertTrue(saw(server.run(dan, "/pvp enable"), "you have no pvp protection."));
        // Dan gave up his own protection, but Cara still has hers, so his hit is refused.
        assertTrue(saw(hit(dan, cara), "Cara is protected from pvp."));
        // A protected attacker is refused as well, and Dan's health stays at the full 20.
        assertTrue(saw(hit(cara, dan), "you are protected from pvp for 30m; /pvp enable to fight."));
        assertEquals(20, dan.getHealth(), 1e-6);

        // Removing someone else's protection needs a permission that the console has and Cara
        // lacks.
        assertTrue(saw(server.run(cara, "/pvp remove Dan"), "you don't have permission to do that."));
        assertTrue(saw(server.console("/pvp remove Cara"), "removed the pvp protection of Cara."));
        assertTrue(saw(hit(cara, dan), "you are in combat with Dan."));
        assertTrue(saw(server.console("/pvp give Nobody"), "no player named Nobody was found."));
        assertTrue(saw(server.console("/pvp give Cara"), "gave Cara their pvp protection back"));
        assertTrue(saw(hit(dan, cara), "Cara is protected from pvp."));

        // Listing the players' world turns pvp off there; the list is emptied again so later tests
        // can fight.
        combat.config().set("disabled-worlds", List.of("WORLD"));
        server.console("/pvp remove Cara");
        assertTrue(saw(hit(dan, cara), "pvp is off in this world."));
        combat.config().set("disabled-worlds", List.of());
    }

    @Test
    void loggingOutInCombatKillsAndCreditsTheOpponent() {
        Player eve = fighter("Eve");
        Player finn = fighter("Finn");
        // The <killer> placeholder makes this command pay Eve 10 when Finn quits while tagged.
        combat.config().set("combat-log-commands", List.of("eco give <killer> 10"));
        double before = server.plugin().economy().balance(eve.getUniqueId());
        hit(eve, finn);
        server.quit(finn);
        // Two ticks let the quit handling and the configured command run before the checks.
        server.tick(2);
        combat.config().set("combat-log-commands", List.of());
        assertTrue(saw(server.seen(eve), "Finn logged out in combat and died."), server.seen(eve).toString());
        assertEquals(before + 10, server.plugin().economy().balance(eve.getUniqueId()), 0.001);
        assertEquals(1, server.plugin().users().get(eve).kills());

        Player gus = fighter("Gus");
        // Gus's hit tags Eve with Gus as her opponent; untagging her then means her quit counts as
        // no kill for him.
        hit(gus, eve);
        assertTrue(saw(server.console("/combat untag Nobody"), "no player named Nobody was found."));
        assertTrue(saw(server.run(gus, "/combat untag Eve"), "you don't have permission to do that."));
        assertTrue(saw(server.console("/combat untag Eve"), "Eve is no longer in combat."));
        server.quit(eve);
        assertEquals(0, server.plugin().users().get(gus).kills(), "no combat log once untagged");
    }

    @Test
    void killsCountDeathsAndAnnounceStreaks() {
        Player hana = fighter("Hana");
        Player ivan = fighter("Ivan");
        // With the sword, three hits a round are enough for the kill and death counts below.
        hana.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        combat.config().set("streaks.2", "<player> has <streak> kills in a row");
        combat.config().set("kill-commands", List.of("eco give <killer> 5"));
        double before = server.plugin().economy().balance(hana.getUniqueId());
        // Two rounds of three hits with a respawn between them give 2 kills, 2 deaths and 2 × 5 =
        // 10 coins, and the second kill reaches streak 2.
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < 3; i++) hit(hana, ivan);
            server.host.players.respawn(ivan);
        }
        combat.config().set("kill-commands", List.of());
        assertEquals(2, server.plugin().users().get(hana).kills());
        assertEquals(2, server.plugin().users().get(ivan).deaths());
        assertEquals(before + 10, server.plugin().economy().balance(hana.getUniqueId()), 0.001);
        assertTrue(saw(server.seen(ivan), "Hana has 2 kills in a row"));
        // Ivan's death leaves him untagged.
        assertTrue(saw(server.run(ivan, "/combat"), "you are not in combat."));
    }

    @Test
    void aTagRunsOutWithANotice() throws InterruptedException {
        Player jon = fighter("Jon");
        Player kim = fighter("Kim");
        // The 1 second duration is applied to this one tag and set back to 15 straight away, so
        // other tags keep the default.
        combat.config().set("tag.duration", 1);
        hit(jon, kim);
        combat.config().set("tag.duration", 15);
        // The tag is waited out in real time, then four ticks let the expiry notice go out.
        Thread.sleep(1100);
        server.tick(4);
        assertTrue(saw(server.seen(kim), "you are no longer in combat."), server.seen(kim).toString());
        server.quit(kim);
        assertEquals(0, server.plugin().users().get(kim).deaths(), "no combat log after the tag ran out");
    }

    @Test
    void pearlsAndGoldenApplesWaitForTheirCooldown() {
        Player lea = fighter("Lea");
        lea.getInventory().setItemInMainHand(new ItemStack(Material.ENDER_PEARL, 3));
        // The first use throws a pearl (3 → 2), and the second comes while the cooldown runs, so
        // it is refused and that pearl stays in hand.
        server.host.players.useItem(lea);
        server.host.players.useItem(lea);
        server.tick(1);
        assertEquals(2, lea.getInventory().getItemInMainHand().getAmount(), "the refused pearl stays in hand");
        assertTrue(saw(server.seen(lea), "[Lea actionbar] Ender Pearl is on cooldown for 15s"), server.seen(lea).toString());

        lea.getInventory().setItemInMainHand(new ItemStack(Material.GOLDEN_APPLE, 2));
        // No tick passes between the two bites, so the cooldown holds from the first one: 2 apples
        // → 1.
        server.host.players.useItem(lea);
        server.host.players.useItem(lea);
        assertEquals(1, lea.getInventory().getItemInMainHand().getAmount());
    }
}
