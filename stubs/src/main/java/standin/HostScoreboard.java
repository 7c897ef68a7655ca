// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import static standin.Texts.plain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/** A scoreboard: objectives (scores per entry, a display slot) and teams. */
public final class HostScoreboard implements Scoreboard {

    private final Map<String, Goal> objectives = new LinkedHashMap<>();
    private final Map<String, Side> teams = new LinkedHashMap<>();

    /**
     * The criteria are not kept, unlike Bukkit, where the objective reports the criteria it was
     * registered with.
     */
    @Override
    public synchronized Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Goal goal = new Goal(name, displayName);
        objectives.put(name, goal);
        return goal;
    }

    @Override
    public synchronized void clearSlot(DisplaySlot slot) {
        for (Goal goal : objectives.values()) if (goal.slot == slot) goal.slot = null;
    }

    @Override
    public synchronized void resetScores(String entry) {
        for (Goal goal : objectives.values()) goal.scores.remove(entry);
    }

    @Override
    public synchronized Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Side team = new Side(name);
        teams.put(name, team);
        return team;
    }

    @Override
    public synchronized Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public synchronized Set<Team> getTeams() {
        return new LinkedHashSet<>(teams.values());
    }

    /**
     * The sidebar as a player sees it: the title, then each line (its custom name, else the entry)
     * by score, highest first; empty when nothing is shown there.
     */
    public synchronized List<String> sidebar() {
        List<String> lines = new ArrayList<>();
        for (Goal goal : objectives.values()) {
            if (goal.slot != DisplaySlot.SIDEBAR) continue;
            lines.add(plain(goal.displayName));
            goal.scores.values().stream().sorted(Comparator.comparingInt((Point p) -> p.score).reversed())
                    .forEach(p -> lines.add(p.name != null ? plain(p.name) : p.entry));
        }
        return lines;
    }

    /** An objective. */
    private final class Goal implements Objective {

        private final String name;
        private final Map<String, Point> scores = new LinkedHashMap<>();
        private Component displayName;
        private DisplaySlot slot;

        Goal(String name, Component displayName) {
            this.name = name;
            this.displayName = displayName;
        }

        @Override
        public void displayName(Component name) {
            synchronized (HostScoreboard.this) {
                displayName = name;
            }
        }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            synchronized (HostScoreboard.this) {
                for (Goal other : objectives.values()) if (other.slot == slot) other.slot = null;
                this.slot = slot;
            }
        }

        /**
         * The format is dropped here, while Paper keeps it and uses it to show the scores.
         */
        @Override
        public void numberFormat(NumberFormat format) {
        }

        @Override
        public Score getScore(String entry) {
            synchronized (HostScoreboard.this) {
                Point kept = scores.get(entry);
                return kept != null ? kept : new Point(this, entry);
            }
        }

        /**
         * After unregistering, this objective (and a team, below) still answers calls, while
         * Bukkit throws IllegalStateException on any later use of an unregistered objective or
         * team.
         */
        @Override
        public void unregister() {
            synchronized (HostScoreboard.this) {
                objectives.remove(name);
            }
        }
    }

    /** One entry's score for one objective; set when first given a value. */
    private final class Point implements Score {

        private final Goal goal;
        private final String entry;
        private int score;
        private Component name;

        Point(Goal goal, String entry) {
            this.goal = goal;
            this.entry = entry;
        }

        @Override
        public void setScore(int score) {
            synchronized (HostScoreboard.this) {
                this.score = score;
                goal.scores.putIfAbsent(entry, this);
            }
        }

        @Override
        public boolean isScoreSet() {
            synchronized (HostScoreboard.this) {
                return goal.scores.containsKey(entry);
            }
        }

        @Override
        public void customName(Component name) {
            synchronized (HostScoreboard.this) {
                this.name = name;
                goal.scores.putIfAbsent(entry, this);
            }
        }
    }

    /** A team. */
    private final class Side implements Team {

        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
        private Component prefix = Component.empty();
        private Component suffix = Component.empty();
        private NamedTextColor color;

        Side(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void addEntry(String entry) {
            synchronized (HostScoreboard.this) {
                for (Side other : teams.values()) other.entries.remove(entry);
                entries.add(entry);
            }
        }

        @Override
        public boolean hasEntry(String entry) {
            synchronized (HostScoreboard.this) {
                return entries.contains(entry);
            }
        }

        @Override
        public Component prefix() {
            return prefix;
        }

        @Override
        public void prefix(Component prefix) {
            this.prefix = prefix;
        }

        @Override
        public Component suffix() {
            return suffix;
        }

        @Override
        public void suffix(Component suffix) {
            this.suffix = suffix;
        }

        @Override
        public boolean hasColor() {
            return color != null;
        }

        @Override
        public NamedTextColor color() {
            if (color == null) throw new IllegalStateException("Team colors must have hex values");
            return color;
        }

        @Override
        public void color(NamedTextColor color) {
            this.color = color;
        }

        @Override
        public OptionStatus getOption(Option option) {
            return options.getOrDefault(option, OptionStatus.ALWAYS);
        }

        @Override
        public void setOption(Option option, OptionStatus status) {
            options.put(option, status);
        }

        @Override
        public void unregister() {
            synchronized (HostScoreboard.this) {
                teams.remove(name);
            }
        }
    }
}
