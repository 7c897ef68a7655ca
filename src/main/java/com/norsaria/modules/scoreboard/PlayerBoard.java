package com.norsaria.modules.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/**
 * One player's private sidebar scoreboard: cached {@link Component}s (set only when their value changes),
 * a fixed set of never-renamed per-slot entries updated in place, and an in-memory title frame index.
 */
final class PlayerBoard {

    /** Name of the sidebar objective. */
    private static final String OBJECTIVE = "cots_sidebar";

    /** The sidebar's 15-line display limit (scores 15 down to 1) — lines past it are never shown. */
    static final int MAX_LINES = 15;

    private final Player player;
    private final Scoreboard scoreboard;
    private final Objective objective;
    /** Rendered lines indexed by slot; the fixed per-slot entry ids never rename. */
    private final List<Component> lines = new ArrayList<>();
    private Component title = Component.empty();
    private boolean visible;
    private String layout = "";
    private int titleFrame;

    PlayerBoard(Player player) {
        this.player = player;
        this.scoreboard = Bukkit.getScoreboardManager().getNewScoreboard();
        // DUMMY criteria: scores are never changed by the game, only set in lines().
        this.objective = scoreboard.registerNewObjective(OBJECTIVE, Criteria.DUMMY, Component.empty());
        // A blank number format hides the score numbers beside each line.
        objective.numberFormat(NumberFormat.blank());
        // The private board replaces whatever board the player had before.
        player.setScoreboard(scoreboard);
        // Other players' nametag colours on this board — see TeamSync.
        TeamSync.addBoard(scoreboard);
    }

    Scoreboard scoreboard() {
        return scoreboard;
    }

    Player player() {
        return player;
    }

    String layout() {
        return layout;
    }

    void layout(String id) {
        if (!layout.equals(id)) {
            layout = id;
            // Leaving the index in place would start the new layout's animation part-way through.
            titleFrame = 0; // a new layout's title continues no old frame
        }
    }

    int nextTitleFrame(int frames) {
        // With no frames, 0 is returned and the stored index is left unchanged.
        if (frames <= 0) {
            return 0;
        }
        // Wraps around; with 3 frames the index runs 0, 1, 2, 0.
        titleFrame = (titleFrame + 1) % frames;
        return titleFrame;
    }

    int titleFrame() {
        return titleFrame;
    }

    boolean visible() {
        return visible;
    }

    /** Flips slot via setDisplaySlot/clearSlot — nothing happens when the state is unchanged. */
    void visible(boolean show) {
        if (show == visible) {
            return;
        }
        visible = show;
        if (show) {
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        } else {
            scoreboard.clearSlot(DisplaySlot.SIDEBAR);
        }
    }

    /** Updates the title only when the frame's component actually changed. */
    void title(Component component) {
        if (Objects.equals(title, component)) {
            return;
        }
        title = component;
        objective.displayName(component);
    }

    /**
     * Upserts the lines top to bottom, reusing the same entry per slot; only changed lines get a new
     * display name, and surplus entries are reset when the count shrinks.
     */
    void lines(List<Component> rendered) {
        // Lines past the 15th are dropped.
        int count = Math.min(MAX_LINES, rendered.size());
        boolean resized = count != lines.size();
        for (int slot = 0; slot < count; slot++) {
            Component line = rendered.get(slot);
            Score score = objective.getScore(entry(slot));
            // Every score depends on count, so all of them are rewritten on a resize; with 3
            // lines, slots 0, 1, 2 get 3, 2, 1.
            if (resized || !score.isScoreSet()) {
                score.setScore(count - slot); // index 0 renders at the top (highest score)
            }
            if (slot >= lines.size()) {
                lines.add(line);
                score.customName(line);
            } else if (!Objects.equals(lines.get(slot), line)) {
                lines.set(slot, line);
                score.customName(line);
            }
        }
        // Trimming from the end keeps each remove(slot) index valid.
        for (int slot = lines.size() - 1; slot >= count; slot--) {
            scoreboard.resetScores(entry(slot));
            lines.remove(slot);
        }
    }

    private static String entry(int slot) {
        // The entry text is never shown, because customName replaces it on screen.
        return "cots-line-" + slot;
    }

    void destroy() {
        TeamSync.removeBoard(scoreboard);
        objective.unregister();
        // The main board is restored only if this board is still the player's own; a board set by
        // something else is left alone.
        if (player.isOnline() && player.getScoreboard() == scoreboard) {
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }
    }
}
