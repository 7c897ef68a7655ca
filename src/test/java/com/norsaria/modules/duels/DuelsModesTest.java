/*
 * Checks how each mode handles deaths, respawns, goals, beds and round ends in arena m1 on the
 * server shared by these tests. setUp builds the arena with admin commands and places the bed
 * blocks. It then writes three mode-bound kits and a heads kit straight into the module config and
 * reloads the kits so they can be picked by name. Each test starts a fight with one of these kits
 * through Duels.fight, checks what the mode does, and ends the match with 70 ticks so m1 is free
 * for the next test.
 */
package com.norsaria.modules.duels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norsaria.ServerTest;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Deaths, respawns and round ends of each mode, in arena "m1": spawns at x 300 and 310, region
 * x 290..330 and y 60..80, void line y 55, beds at x 300 and 320 (z 3), goals at x 295 and 325.
 */
class DuelsModesTest extends ServerTest {

    /**
     * Set once in setUp and shared by every test.
     */
    static Duels duels;

    /**
     * Runs once for the class; the arena, beds and kits stay for every test below.
     */
    @BeforeAll
    static void setUp() {
        duels = new Duels(server);
        Player admin = server.op("Admin");
        duels.arena(admin, "m1", 300);
        duels.set(admin, "m1", "region 1", 290, 60, -10);
        duels.set(admin, "m1", "region 2", 330, 80, 10);
        // Falling below y 55 counts as the void: the classic test goes to y 50 and the sumo test
        // to y 54.
        server.run(admin, "/duel arena m1 void-y 55");
        // The bed blocks go at z 3, the positions that the bedfight test later breaks and reads
        // back.
        duels.at(300, 66, 3).getBlock().setType(Material.RED_BED);
        duels.at(320, 66, 3).getBlock().setType(Material.BLUE_BED);
        duels.set(admin, "m1", "bed 1", 300, 65, 0);
        duels.set(admin, "m1", "bed 2", 320, 65, 0);
        // Side 1's goal is the box x 295, y 64..66, z -1..1 and side 2's is the same at x 325, so
        // a walk to 325.5, 65, 0.5 lands in side 2's goal.
        for (int side = 1; side <= 2; side++) {
            int x = side == 1 ? 295 : 325;
            duels.set(admin, "m1", "goal " + side + " 1", x, 64, -1);
            duels.set(admin, "m1", "goal " + side + " 2", x, 66, 1);
        }
        // Two building kits for the bed and bridge modes, as an admin writes them into duels.yml.
        for (String mode : List.of("bridge", "bedfight")) {
            // The config section for this kit; the kit name is the mode name.
            String path = "kits." + mode + ".";
            duels.module.config().set(path + "display-name", mode);
            duels.module.config().set(path + "items", List.of(Map.of("material", "IRON_SWORD"),
                    Map.of("material", "%team%_WOOL", "amount", 64)));
            duels.module.config().set(path + "modes", List.of(mode));
            duels.module.config().set(path + "rules.build", true);
            duels.module.config().set(path + "rules.break", "placed");
        }
        duels.module.config().set("kits.fireball.items", List.of(Map.of("material", "FIRE_CHARGE", "amount", 3)));
        duels.module.config().set("kits.fireball.modes", List.of("fireball"));
        duels.module.config().set("kits.fireball.rules.fireballs", true);
        duels.module.config().set("kits.heads.items",
                List.of(Map.of("material", "PLAYER_HEAD", "amount", 2, "golden-head", true)));
        // Bridge is won at two goals, so the second goal in the bridge test ends the match.
        duels.module.config().set("modes.bridge.goals-to-win", 2);
        // Reloads the kits so the module picks up the ones set above in memory.
        duels.module.data().reloadKits();
    }

    @Test
    void classicVoidFallEndsTheMatch() {
        Player alex = server.joinEmpty("Alex");
        Player bob = server.joinEmpty("Bob");
        duels.fight(alex, bob, "sword");
        // y 50 is below the void line at 55.
        server.walk(bob, 310.5, 50, 0.5);
        duels.assertSaw(alex, "Bob fell into the void");
        duels.assertSaw(alex, "victory! | you beat Bob");
        server.tick(70);
    }

    @Test
    void sumoEdgeLosesAndHitsDoNoDamage() {
        Player cat = server.joinEmpty("Cat");
        Player dan = server.joinEmpty("Dan");
        duels.fight(cat, dan, "sumo");
        server.host.players.attack(cat, dan);
        // In sumo a hit leaves full health, 20.
        assertEquals(20.0, dan.getHealth());
        // y 54 is below the void line at 55, and the last hit came from Cat, so the fall counts as
        // pushed off by Cat.
        server.walk(dan, 310.5, 54, 0.5);
        duels.assertSaw(cat, "Dan was pushed off by Cat");
        duels.assertSaw(dan, "defeat | Cat won");
        server.tick(70);
    }

    @Test
    void bridgeGoalsScoreDeathsRespawnAndOwnGoalSendsBack() {
        Player eve = server.joinEmpty("Eve");
        Player fay = server.joinEmpty("Fay");
        Match match = duels.fight(eve, fay, "bridge");
        // 325.5 lies in side 2's goal, so spawn 1's player scores the first of two goals.
        server.walk(eve, 325.5, 65, 0.5);
        duels.assertSaw(fay, "Eve scored! 1 - 0 (to 2)");
        // Both go back to their cages for the shorter goal countdown.
        assertEquals(Match.State.COUNTDOWN, match.state);
        assertEquals(300.5, eve.getLocation().getX());
        // 100 ticks are enough for the goal countdown, which is shorter than the 160-tick match
        // start.
        server.tick(100);
        assertEquals(Match.State.FIGHTING, match.state);

        // x 295 is side 1's own goal, so Eve is sent back to her spawn instead of scoring.
        server.walk(eve, 295.5, 65, 0.5);
        duels.assertSaw(eve, "that is your own goal");
        assertEquals(300.5, eve.getLocation().getX());

        // In bridge a death only sends the player back to spawn; the match keeps fighting and the
        // death is counted.
        duels.kill(fay, eve);
        duels.assertSaw(eve, "Eve was killed by Fay");
        assertEquals(Match.State.FIGHTING, match.state);
        assertEquals(300.5, eve.getLocation().getX());
        assertEquals(1, match.stats(eve.getUniqueId()).deaths);

        // The second goal reaches goals-to-win 2 and ends the match.
        server.walk(eve, 325.5, 65, 0.5);
        duels.assertSaw(fay, "Eve beat Fay");
        server.tick(70);
    }

    @Test
    void bedfightRespawnsWhileTheBedStands() {
        Player gus = server.joinEmpty("Gus");
        Player hal = server.joinEmpty("Hal");
        Match match = duels.fight(gus, hal, "bedfight");
        duels.kill(hal, gus);
        // Three seconds of respawn delay, spent in spectator mode.
        duels.assertSaw(gus, "you died | respawning in 3");
        assertEquals(GameMode.SPECTATOR, gus.getGameMode());
        // 80 ticks cover the 60 ticks of the three-second delay.
        server.tick(80);
        duels.assertSaw(gus, "respawned | ");
        assertEquals(GameMode.SURVIVAL, gus.getGameMode());
        assertEquals(300.5, gus.getLocation().getX());

        Block own = duels.at(300, 66, 3).getBlock();
        Block enemy = duels.at(320, 66, 3).getBlock();
        // Gus is side 1, whose bed is at x 300, so that break is refused; the one at x 320 is
        // Hal's.
        server.host.worlds.breakBlock(gus, own);
        duels.assertSaw(gus, "you cannot break your own bed");
        assertEquals(Material.RED_BED, own.getType());
        server.host.worlds.breakBlock(gus, enemy);
        duels.assertSaw(hal, "Gus broke Hal's bed!");
        assertEquals(Material.AIR, enemy.getType());

        // With his bed gone, Hal's death eliminates him and the match moves to ENDING.
        duels.kill(gus, hal);
        duels.assertSaw(hal, "eliminated | your bed is gone");
        duels.assertSaw(gus, "Gus beat Hal");
        assertEquals(Match.State.ENDING, match.state);
        server.tick(70);
        // The end of the match puts the broken bed back.
        assertEquals(Material.BLUE_BED, enemy.getType());
    }

    @Test
    void fireChargesAreThrownWithACooldownAndSweptAtTheEnd() {
        Player ivy = server.joinEmpty("Ivy");
        Player jon = server.joinEmpty("Jon");
        Match match = duels.fight(ivy, jon, "fireball");
        // Two throws in a row: the second lands within the cooldown, so only one charge of three
        // is spent and one fireball exists.
        server.host.players.useItem(ivy);
        server.host.players.useItem(ivy);
        server.tick(1);
        // The second throw came within fireball.cooldown-ms.
        assertEquals(2, ivy.getInventory().getItem(0).getAmount());
        // The match keeps track of the fireball it spawned.
        assertEquals(1, match.entities.size());
        assertEquals(1, server.host.players.entities(ivy.getWorld()).stream().filter(e -> e instanceof Fireball).count());
        server.run(jon, "/duel forfeit");
        server.tick(70);
        // The end of the match removes the fireball.
        assertEquals(0, server.host.players.entities(ivy.getWorld()).stream().filter(e -> e instanceof Fireball).count());
    }

    @Test
    void aGoldenHeadIsEatenInAFight() {
        Player kai = server.joinEmpty("Kai");
        Player lea = server.joinEmpty("Lea");
        duels.fight(kai, lea, "heads");
        // Eating one of the two heads leaves one and gives the two effects below.
        server.host.players.useItem(kai);
        server.tick(1);
        assertEquals(1, kai.getInventory().getItem(0).getAmount());
        // Regeneration for 100 ticks at amplifier 1 and absorption for 2400 ticks at amplifier 0,
        // compared as a set so order does not matter.
        assertEquals(Set.of(new PotionEffect(PotionEffectType.REGENERATION, 100, 1),
                new PotionEffect(PotionEffectType.ABSORPTION, 2400, 0)), Set.copyOf(kai.getActivePotionEffects()));
        server.run(lea, "/duel forfeit");
        server.tick(70);
    }
}
