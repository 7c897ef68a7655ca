package com.norsaria.modules.teams;

import java.util.Map;
import java.util.TreeMap;

import org.bukkit.configuration.ConfigurationSection;

/** Parses team-level configuration and resolves perks for a level (highest defined <= level). */
final class TeamLevels {

    /**
     * One configured level: its XP threshold, member and ally caps, bank interest and display
     * text.
     */
    record Perks(int level, long xp, int maxMembers, int maxAllies, double interest, String display) {}

    private final TreeMap<Integer, Perks> levels = new TreeMap<>();

    static TeamLevels read(ConfigurationSection section, int defaultMembers, int defaultAllies) {
        TeamLevels result = new TeamLevels();
        if (section != null) {
            for (String key : section.getKeys(false)) {
                int level;
                try {
                    // Keys that are not integers are skipped without error.
                    level = Integer.parseInt(key);
                } catch (NumberFormatException ignored) {
                    continue;
                }
                ConfigurationSection s = section.getConfigurationSection(key);
                // Keys that are not sections, and levels below 1, are ignored.
                if (s == null || level < 1) continue;
                result.levels.put(level, new Perks(level,
                        Math.max(0, s.getLong("xp", 0)),
                        s.getInt("max-members", defaultMembers),
                        s.getInt("max-allies", defaultAllies),
                        Math.max(0, s.getDouble("bank-interest", 0)),
                        s.getString("display", String.valueOf(level))));
            }
        }
        // Level 1 is always defined, so perks() and maxLevel() always find an entry.
        if (!result.levels.containsKey(1)) {
            result.levels.put(1, new Perks(1, 0L, defaultMembers, defaultAllies, 0.0, "1"));
        }
        return result;
    }

    /** Perks in effect at the given level (highest defined level that is <= it). */
    Perks perks(int level) {
        // Levels below 1 are treated as 1. Undefined levels inherit from the nearest lower defined
        // level; with levels 1 and 5, level 3 gets level 1's perks.
        Map.Entry<Integer, Perks> entry = levels.floorEntry(Math.max(1, level));
        return entry == null ? levels.firstEntry().getValue() : entry.getValue();
    }

    int maxLevel() {
        return levels.lastKey();
    }

    /** The XP a level requires, or -1 if it is not a defined level. */
    long xpFor(int level) {
        Perks perks = levels.get(level);
        return perks == null ? -1 : perks.xp();
    }

    /** The highest level whose XP threshold the given XP satisfies. */
    int levelFor(long xp) {
        // Scans every level rather than stopping early, so thresholds need not rise with level.
        // With 1@0, 2@100, 3@250 XP, 120 XP gives level 2.
        int best = 1;
        for (Perks perks : levels.values()) {
            if (xp >= perks.xp()) best = Math.max(best, perks.level());
        }
        return best;
    }
}
