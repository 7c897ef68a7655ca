/*
 * Holds the state of one duel between two players: the fixed setup (players, arena, kit, mode,
 * round count, region and rollback), the phase and round progress, per-side scores and stats, and
 * the sets of spectators, entities and respawning players. Sides are numbered 1 and 2, and every
 * per-side array is indexed by side minus one. Players are kept by UUID with their names taken at
 * creation, so player lookups return null once someone goes offline and callers must check for it.
 * Scheduled tasks are gathered in one list so cancelTasks can stop them together.
 */
package com.norsaria.modules.duels;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/** State of one running duel between two players. */
final class Match {

    /**
     * Every state except ENDING counts as active.
     */
    enum State { STARTING, COUNTDOWN, FIGHTING, ROUND_END, ENDING }

    final UUID first, second;
    final String firstName, secondName;
    final Arena arena;
    final DuelKit kit;
    final DuelMode mode;
    final int rounds;
    final Cuboid region;
    final Rollback rollback;

    State state = State.STARTING;
    int round;
    int roundsPlayed;
    long roundStart;
    boolean roundClock;
    long fightStart;
    int arrived;
    int deployToken;

    /**
     * Index 0 belongs to the first fighter and index 1 to the second.
     */
    final int[] score = new int[2];
    final int[] goals = new int[2];
    final Cages.Gate[] gates = new Cages.Gate[2];
    final Map<Block, BlockData>[] gateTemplates = new Map[2];
    final Stats[] stats = {new Stats(), new Stats()};

    final Set<UUID> spectators = new HashSet<>();
    final Set<UUID> entities = new HashSet<>();
    final Set<UUID> respawning = new HashSet<>();

    final List<BukkitTask> tasks = new ArrayList<>();
    BossBar bossBar;

    UUID looter;

    final long created;

    Match(Player first, Player second, Arena arena, DuelKit kit, DuelMode mode, int rounds, Cuboid region, Rollback rollback) {
        this.created = System.currentTimeMillis();
        this.first = first.getUniqueId();
        this.second = second.getUniqueId();
        this.firstName = first.getName();
        this.secondName = second.getName();
        this.arena = arena;
        this.kit = kit;
        this.mode = mode;
        this.rounds = rounds;
        this.region = region;
        this.rollback = rollback;
    }

    /**
     * These lookups test only against the first fighter, so any other UUID, even a stranger's, is
     * treated as the second fighter; check involves first.
     */
    boolean involves(UUID id) { return first.equals(id) || second.equals(id); }
    UUID opponent(UUID id) { return first.equals(id) ? second : first; }
    String name(UUID id) { return first.equals(id) ? firstName : secondName; }
    /** 1 if {@code id} is the first fighter, otherwise 2. */
    int side(UUID id) { return first.equals(id) ? 1 : 2; }
    UUID id(int side) { return side == 1 ? first : second; }
    String name(int side) { return side == 1 ? firstName : secondName; }
    Stats stats(UUID id) { return stats[side(id) - 1]; }

    Player player(UUID id) { return Bukkit.getPlayer(id); }
    Player player(int side) { return Bukkit.getPlayer(id(side)); }

    /**
     * The number of round wins that decides the set: 3 rounds needs 2, and 4 rounds needs 3.
     */
    int needed() { return rounds / 2 + 1; }

    /**
     * Only online fighters are included, first before second; audience then appends the spectators
     * who are online.
     */
    List<Player> online() {
        List<Player> list = new ArrayList<>();
        Player a = Bukkit.getPlayer(first);
        Player b = Bukkit.getPlayer(second);
        if (a != null) list.add(a);
        if (b != null) list.add(b);
        return list;
    }

    List<Player> audience() {
        List<Player> list = online();
        for (UUID id : spectators) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) list.add(p);
        }
        return list;
    }

    boolean active() { return state != State.ENDING; }

    /**
     * The list is cleared after cancelling, so a second call does nothing.
     */
    void cancelTasks() {
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
    }

    static final class Stats {
        int hits;
        int combo;
        int bestCombo;
        double damage;
        int kills;
        int deaths;
        int goals;
        int beds;
        /**
         * Starts at 20, a player's default full health.
         */
        double lastHealth = 20;
    }
}
