/*
 * Stores teams, members and alliances in three tables through the plugin's Database. init creates
 * the tables, loadAll rebuilds the in-memory map of Team objects keyed by id, and the remaining
 * methods write single changes back. saveTeam clears the team's dirty flag, which lets flush skip
 * unchanged teams.
 */
package com.norsaria.modules.teams;

import com.norsaria.NorsaRia;
import com.norsaria.database.Database;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Database storage for teams: teams, members and alliances.
 */
final class TeamStorage {

    private final NorsaRia plugin;

    TeamStorage(NorsaRia plugin) {
        this.plugin = plugin;
    }

    private Database db() {
        return plugin.database();
    }

    void init() {
        // IF NOT EXISTS leaves existing tables and their data untouched when init runs again.
        db().createTable("CREATE TABLE IF NOT EXISTS teams_teams ("
                + "id TEXT PRIMARY KEY, name TEXT NOT NULL, tag TEXT NOT NULL, bank REAL NOT NULL DEFAULT 0,"
                + " level INTEGER NOT NULL DEFAULT 1, xp INTEGER NOT NULL DEFAULT 0, kills INTEGER NOT NULL DEFAULT 0,"
                + " home TEXT, created INTEGER NOT NULL)");
        db().createTable("CREATE TABLE IF NOT EXISTS teams_members ("
                + "uuid TEXT PRIMARY KEY, team TEXT NOT NULL, name TEXT NOT NULL, role TEXT NOT NULL, joined INTEGER NOT NULL)");
        db().createTable("CREATE TABLE IF NOT EXISTS teams_allies (team_a TEXT NOT NULL, team_b TEXT NOT NULL,"
                + " PRIMARY KEY (team_a, team_b))");
    }

    /** Load every team with its members and alliances. */
    Map<String, Team> loadAll() {
        Map<String, Team> teams = new HashMap<>();
        // Teams load first, because member and alliance rows are attached by looking their team id
        // up in this map.
        for (Team team : db().query("SELECT id, name, tag, bank, level, xp, kills, home, created FROM teams_teams",
                rs -> new Team(rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getDouble(4), rs.getInt(5), rs.getLong(6),
                        rs.getInt(7), rs.getString(8), rs.getLong(9)))) {
            teams.put(team.id(), team);
        }
        db().query("SELECT uuid, team, name, role, joined FROM teams_members", rs -> {
            Team team = teams.get(rs.getString(2));
            // Members whose team row is missing are left out of the map.
            if (team != null) {
                try {
                    team.put(new Team.Member(UUID.fromString(rs.getString(1)), rs.getString(3),
                            TeamRole.parse(rs.getString(4)), rs.getLong(5)));
                } catch (IllegalArgumentException ignored) {
                    // skip malformed rows
                }
            }
            // These callbacks return null; rows are used only for their side effects on the map.
            return null;
        });
        db().query("SELECT team_a, team_b FROM teams_allies", rs -> {
            Team a = teams.get(rs.getString(1));
            Team b = teams.get(rs.getString(2));
            // Each stored pair is applied in both directions in memory, and pairs naming a missing
            // team are ignored.
            if (a != null && b != null) {
                a.allies().add(b.id());
                b.allies().add(a.id());
            }
            return null;
        });
        return teams;
    }

    void saveTeam(Team team, boolean sync) {
        // The dirty flag is cleared before the write is issued, so a change made after this call
        // marks the team dirty again.
        team.clean(); // mark the team as saved
        String sql = "INSERT OR REPLACE INTO teams_teams (id, name, tag, bank, level, xp, kills, home, created)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        Object[] params = {team.id(), team.name(), team.tag(), team.bank(), team.level(),
                team.xp(), team.kills(), team.homeRaw(), team.created()};
        if (sync) {
            // sync picks updateSync over update; both get the same statement and parameters.
            db().updateSync(sql, params);
        } else {
            db().update(sql, params);
        }
    }

    void saveMember(Team team, Team.Member member) {
        // The uuid is the key, so saving a member under a new team moves them and never duplicates
        // them.
        db().update("INSERT OR REPLACE INTO teams_members (uuid, team, name, role, joined) VALUES (?, ?, ?, ?, ?)",
                member.uuid().toString(), team.id(), member.name(), member.role().key(), member.joined());
    }

    void deleteMember(UUID uuid) {
        db().update("DELETE FROM teams_members WHERE uuid = ?", uuid.toString());
    }

    void deleteTeam(String id) {
        // Member and alliance rows for the team are deleted before the team row itself.
        db().update("DELETE FROM teams_members WHERE team = ?", id);
        db().update("DELETE FROM teams_allies WHERE team_a = ? OR team_b = ?", id, id);
        db().update("DELETE FROM teams_teams WHERE id = ?", id);
    }

    void addAlly(String a, String b) {
        // The ids are put in lexical order so (a, b) and (b, a) map to one row: "red" and "blue"
        // are stored as ("blue", "red"), and INSERT OR IGNORE makes a repeat a no-op.
        String first = a.compareTo(b) < 0 ? a : b;
        String second = first.equals(a) ? b : a;
        db().update("INSERT OR IGNORE INTO teams_allies (team_a, team_b) VALUES (?, ?)", first, second);
    }

    void removeAlly(String a, String b) {
        // Both orderings are matched, so rows stored in either order are removed.
        db().update("DELETE FROM teams_allies WHERE (team_a = ? AND team_b = ?) OR (team_a = ? AND team_b = ?)",
                a, b, b, a);
    }

    /** Flush dirty teams (or every team when {@code all}). */
    void flush(List<Team> teams, boolean all, boolean sync) {
        for (Team team : teams) {
            // With all false, only teams changed since their last save are written.
            if (all || team.dirty()) {
                saveTeam(team, sync);
            }
        }
    }
}
