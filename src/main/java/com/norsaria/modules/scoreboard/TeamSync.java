package com.norsaria.modules.scoreboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Writes each player's team entry (prefix, suffix, colour and nametag visibility) into the
 * main scoreboard and every extra scoreboard registered with {@link #addBoard(Scoreboard)}.
 *
 * <p>Managed teams are recognised by their {@link #TEAM_PREFIX} name prefix.
 */
public final class TeamSync {

    /** Prefix every managed team carries, so we never touch teams we didn't create. */
    public static final String TEAM_PREFIX = "cots";

    /** What one player should look like, as resolved by the installed provider. */
    public record Entry(String team, Component prefix, Component suffix, NamedTextColor color, boolean hideNametag) {}

    /** Extra scoreboards we manage besides the main one. */
    private static final Set<Scoreboard> BOARDS = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Current display per player. */
    private static final Map<UUID, Entry> CURRENT = new HashMap<>();
    /** Last known name per player UUID, used to seed newly added boards. */
    private static final Map<UUID, String> NAMES = new HashMap<>();

    /**
     * Null means inactive: update does nothing and active() reports false.
     */
    private static Function<Player, Entry> provider;

    private TeamSync() {}

    /** Install the provider. {@code null} clears every team we registered. */
    public static void provider(Function<Player, Entry> newProvider) {
        provider = newProvider;
        // Clears managed teams on the main board and every extra board, then forgets all players
        // so a later provider starts from scratch.
        if (newProvider == null) {
            for (Scoreboard board : all()) clearOurTeams(board);
            CURRENT.clear();
            NAMES.clear();
        } else {
            // Runs before refreshAll while CURRENT still holds the previous provider's entries.
            // Teams those entries name survive; on a first install every managed team on the main
            // board is dropped. Extra boards are not swept here.
            clearStale(main());
            refreshAll();
        }
    }

    public static boolean active() {
        return provider != null;
    }

    public static void addBoard(Scoreboard board) {
        // The main board is always in all(), so it is never tracked twice. The set compares by
        // identity, and a board already tracked returns early without being reseeded.
        if (board == null || board == main() || !BOARDS.add(board)) return;
        // Seed it so a newcomer sees colours without waiting for the next display change.
        for (Map.Entry<UUID, Entry> entry : CURRENT.entrySet()) {
            String name = NAMES.get(entry.getKey());
            // A null old entry means no previous team is unregistered on a fresh board.
            if (name != null) apply(board, name, null, entry.getValue());
        }
    }

    /** Stop managing {@code board}, clearing the teams we wrote into it. */
    public static void removeBoard(Scoreboard board) {
        if (board == null || !BOARDS.remove(board)) return;
        clearOurTeams(board);
    }

    /** Resolve and apply {@code player}'s current display. */
    public static void update(Player player) {
        // Read once so the null check and the apply call use the same provider.
        Function<Player, Entry> providerNow = provider;
        if (providerNow == null) return;
        Entry now = providerNow.apply(player);
        // A null entry leaves the player's existing display and state untouched.
        if (now == null) return;

        Entry old = CURRENT.put(player.getUniqueId(), now);
        // The name is recorded even when the entry is unchanged, so later boards are seeded with
        // the current name.
        NAMES.put(player.getUniqueId(), player.getName());
        // An equal entry skips every board write.
        if (now.equals(old)) return;
        for (Scoreboard board : all()) apply(board, player.getName(), old, now);
    }

    /** Resolve and apply every online player's display. */
    public static void refreshAll() {
        for (Player player : Bukkit.getOnlinePlayers()) update(player);
    }

    /** Drop {@code player}'s entry and unregister their team. */
    public static void remove(Player player) {
        Entry old = CURRENT.remove(player.getUniqueId());
        NAMES.remove(player.getUniqueId());
        if (old == null) return;
        for (Scoreboard board : all()) {
            // The whole team is unregistered on each board, not just this player's entry.
            Team team = board.getTeam(old.team());
            if (team != null) team.unregister();
        }
    }

    // ------------------------------------------------------------------------

    private static List<Scoreboard> all() {
        List<Scoreboard> list = new ArrayList<>(BOARDS.size() + 1);
        // The main board always comes first.
        list.add(main());
        list.addAll(BOARDS);
        return list;
    }

    private static Scoreboard main() {
        return Bukkit.getScoreboardManager().getMainScoreboard();
    }

    /**
     * Bring one player into {@code now}'s team on {@code board}, unregistering the team
     * they were in before if it changed.
     */
    private static void apply(Scoreboard board, String entryName, Entry old, Entry now) {
        // The old team is unregistered only when the team name changed; a same-name change is
        // updated in place.
        if (old != null && !old.team().equals(now.team())) {
            Team previous = board.getTeam(old.team());
            if (previous != null) previous.unregister();
        }

        Team team = board.getTeam(now.team());
        if (team == null) team = board.registerNewTeam(now.team());

        // Each write is guarded by a comparison, so repeated applies with equal values change
        // nothing.
        if (!team.hasEntry(entryName)) team.addEntry(entryName);
        if (!Objects.equals(team.prefix(), now.prefix())) team.prefix(now.prefix());
        if (!Objects.equals(team.suffix(), now.suffix())) team.suffix(now.suffix());
        // A null colour leaves whatever colour the team already has.
        if (now.color() != null && (!team.hasColor() || !now.color().equals(team.color()))) {
            team.color(now.color());
        }

        Team.OptionStatus visibility = now.hideNametag() ? Team.OptionStatus.NEVER : Team.OptionStatus.ALWAYS;
        if (team.getOption(Team.Option.NAME_TAG_VISIBILITY) != visibility) {
            team.setOption(Team.Option.NAME_TAG_VISIBILITY, visibility);
        }
    }

    private static void clearOurTeams(Scoreboard board) {
        // Walks a copy so unregistering cannot disturb the iteration.
        for (Team team : new ArrayList<>(board.getTeams())) {
            // Any team whose name starts with the prefix is treated as managed.
            if (team.getName().startsWith(TEAM_PREFIX)) team.unregister();
        }
    }

    /** Unregister managed teams left over from a previous run that no player uses any more. */
    private static void clearStale(Scoreboard board) {
        for (Team team : new ArrayList<>(board.getTeams())) {
            if (!team.getName().startsWith(TEAM_PREFIX)) continue;
            // A team counts as live if any current entry names it.
            boolean live = CURRENT.values().stream().anyMatch(entry -> entry.team().equals(team.getName()));
            if (!live) team.unregister();
        }
    }
}
