package com.norsaria.modules.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Combat tags from PvP, /combat, combat logging, kills and streaks, item cooldowns, newbie protection and /pvp. */
class CombatTest {

    @TempDir
    static Path dir;
    static TestServer server;
    static CombatModule combat;

    @BeforeAll
    static void start() {
        server = TestServer.start(dir);
        combat = server.plugin().modules().get(CombatModule.class);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    /** A new player who gave up the newbie protection, with an empty inventory. */
    private static Player fighter(String name) {
        Player player = server.join(name);
        server.tick(10);
        player.getInventory().clear();
        assertTrue(has(server.run(player, "/pvp enable confirm"), "your pvp protection has ended."));
        return player;
    }

    private static List<String> hit(Player attacker, Player victim) {
        int from = server.seen(attacker).size();
        server.host.players.attack(attacker, victim);
        server.tick(1);
        return server.seen(attacker).subList(from, server.seen(attacker).size());
    }

    @Test
    void pvpTagsBothPlayersAndGroundsFlyers() {
        Player alex = fighter("Alex");
        Player bob = fighter("Bob");
        assertTrue(has(server.run(alex, "/combat"), "you are not in combat."));
        alex.setAllowFlight(true);
        alex.setFlying(true);
        List<String> seen = hit(alex, bob);
        assertTrue(has(seen, "you are in combat with Bob. logging out now kills you!"), seen.toString());
        assertTrue(has(seen, "flight is off while you are in combat."));
        assertFalse(alex.isFlying());
        assertTrue(has(server.seen(bob), "[Bob actionbar] in combat: 15s"));
        assertTrue(has(server.run(bob, "/combat"), "you are in combat for 15 more seconds."));
        assertEquals(1, hit(alex, bob).size(), "a refreshed tag says nothing new: " + server.seen(alex));
    }

    @Test
    void newbieProtectionBlocksPvpUntilDropped() {
        Player cara = server.join("Cara");
        Player dan = server.join("Dan");
        assertTrue(has(hit(cara, dan), "Dan is protected from pvp."));
        assertTrue(has(server.run(dan, "/pvp"), "you are protected from pvp for 30m. /pvp enable to fight now."));
        assertTrue(has(server.run(dan, "/pvp enable"), "type /pvp enable confirm."));
        server.run(dan, "/pvp enable confirm");
        assertTrue(has(server.run(dan, "/pvp enable"), "you have no pvp protection."));
        assertTrue(has(hit(dan, cara), "Cara is protected from pvp."));
        assertTrue(has(hit(cara, dan), "you are protected from pvp for 30m; /pvp enable to fight."));
        assertEquals(20, dan.getHealth(), 1e-6);

        assertTrue(has(server.run(cara, "/pvp remove Dan"), "you don't have permission to do that."));
        assertTrue(has(server.console("/pvp remove Cara"), "removed the pvp protection of Cara."));
        assertTrue(has(hit(cara, dan), "you are in combat with Dan."));
        assertTrue(has(server.console("/pvp give Nobody"), "no player named Nobody was found."));
        assertTrue(has(server.console("/pvp give Cara"), "gave Cara their pvp protection back"));
        assertTrue(has(hit(dan, cara), "Cara is protected from pvp."));

        combat.config().set("disabled-worlds", List.of("WORLD"));
        server.console("/pvp remove Cara");
        assertTrue(has(hit(dan, cara), "pvp is off in this world."));
        combat.config().set("disabled-worlds", List.of());
    }

    @Test
    void loggingOutInCombatKillsAndCreditsTheOpponent() {
        Player eve = fighter("Eve");
        Player finn = fighter("Finn");
        combat.config().set("combat-log-commands", List.of("eco give <killer> 10"));
        double before = server.plugin().economy().balance(eve.getUniqueId());
        hit(eve, finn);
        server.quit(finn);
        server.tick(2);
        combat.config().set("combat-log-commands", List.of());
        assertTrue(has(server.seen(eve), "Finn logged out in combat and died."), server.seen(eve).toString());
        assertEquals(before + 10, server.plugin().economy().balance(eve.getUniqueId()), 0.001);
        assertEquals(1, server.plugin().users().get(eve).kills());

        Player gus = fighter("Gus");
        hit(gus, eve);
        assertTrue(has(server.console("/combat untag Nobody"), "no player named Nobody was found."));
        assertTrue(has(server.run(gus, "/combat untag Eve"), "you don't have permission to do that."));
        assertTrue(has(server.console("/combat untag Eve"), "Eve is no longer in combat."));
        server.quit(eve);
        assertEquals(0, server.plugin().users().get(gus).kills(), "no combat log once untagged");
    }

    @Test
    void killsCountDeathsAndAnnounceStreaks() {
        Player hana = fighter("Hana");
        Player ivan = fighter("Ivan");
        hana.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        combat.config().set("streaks.2", "<player> has <streak> kills in a row");
        combat.config().set("kill-commands", List.of("eco give <killer> 5"));
        double before = server.plugin().economy().balance(hana.getUniqueId());
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < 3; i++) hit(hana, ivan);
            server.host.players.respawn(ivan);
        }
        combat.config().set("kill-commands", List.of());
        assertEquals(2, server.plugin().users().get(hana).kills());
        assertEquals(2, server.plugin().users().get(ivan).deaths());
        assertEquals(before + 10, server.plugin().economy().balance(hana.getUniqueId()), 0.001);
        assertTrue(has(server.seen(ivan), "Hana has 2 kills in a row"));
        assertTrue(has(server.run(ivan, "/combat"), "you are not in combat."));
    }

    @Test
    void aTagRunsOutWithANotice() throws InterruptedException {
        Player jon = fighter("Jon");
        Player kim = fighter("Kim");
        combat.config().set("tag.duration", 1);
        hit(jon, kim);
        combat.config().set("tag.duration", 15);
        Thread.sleep(1100);
        server.tick(4);
        assertTrue(has(server.seen(kim), "you are no longer in combat."), server.seen(kim).toString());
        server.quit(kim);
        assertEquals(0, server.plugin().users().get(kim).deaths(), "no combat log after the tag ran out");
    }

    @Test
    void pearlsAndGoldenApplesWaitForTheirCooldown() {
        Player lea = fighter("Lea");
        lea.getInventory().setItemInMainHand(new ItemStack(Material.ENDER_PEARL, 3));
        server.host.players.useItem(lea);
        server.host.players.useItem(lea);
        server.tick(1);
        assertEquals(2, lea.getInventory().getItemInMainHand().getAmount(), "the refused pearl stays in hand");
        assertTrue(has(server.seen(lea), "[Lea actionbar] Ender Pearl is on cooldown for 15s"), server.seen(lea).toString());

        lea.getInventory().setItemInMainHand(new ItemStack(Material.GOLDEN_APPLE, 2));
        server.host.players.useItem(lea);
        server.host.players.useItem(lea);
        assertEquals(1, lea.getInventory().getItemInMainHand().getAmount());
    }
}
