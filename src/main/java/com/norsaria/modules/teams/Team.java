/*
 * Holds one team's state in memory: identity, name, tag, bank, level, xp, kills, a serialized
 * home, members keyed by UUID and a set of ally strings. The package-private mutators set a dirty
 * flag that clean resets, so code in the package can tell which teams have changed. Those mutators
 * clamp bank, xp and kills to at least 0 and level to at least 1. Member lookups such as owner and
 * byName scan the member map.
 */
package com.norsaria.modules.teams;

import com.norsaria.util.Locations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * One team. Fields that change at runtime are volatile and the member and ally collections
 * are concurrent.
 */
public final class Team {

    /**
     * A member entry; name and role change only through package-private setters and are volatile
     * for cross-thread reads.
     */
    public static final class Member {
        private final UUID uuid;
        private volatile String name;
        private volatile TeamRole role;
        private final long joined;

        Member(UUID uuid, String name, TeamRole role, long joined) {
            this.uuid = uuid;
            this.name = name;
            this.role = role;
            this.joined = joined;
        }

        public UUID uuid() { return uuid; }
        public String name() { return name; }
        public TeamRole role() { return role; }
        public long joined() { return joined; }

        void name(String name) { this.name = name; }
        void role(TeamRole role) { this.role = role; }

        /**
         * Returns null while the player is offline.
         */
        public Player online() { return Bukkit.getPlayer(uuid); }
    }

    private final String id;
    private volatile String name;
    private volatile String tag;

    /**
     * Concurrent collections let owner, byName and online iterate while other threads add or
     * remove entries without throwing.
     */
    private final Map<UUID, Member> members = new ConcurrentHashMap<>();
    private final Set<String> allies = ConcurrentHashMap.newKeySet();

    private volatile double bank;
    private volatile int level;
    private volatile long xp;
    private volatile int kills;
    /**
     * Stored as a serialized string and parsed by Locations again on every home() call.
     */
    private volatile String home;

    private final long created;
    private volatile boolean dirty;

    Team(String id, String name, String tag, double bank, int level, long xp, int kills,
         String home, long created) {
        this.id = id;
        this.name = name;
        this.tag = tag;
        this.bank = bank;
        // Only the level is clamped here; bank, xp and kills are stored as given.
        this.level = Math.max(1, level);
        this.xp = xp;
        this.kills = kills;
        this.home = home;
        this.created = created;
    }

    public String id() { return id; }
    public String name() { return name; }
    public String tag() { return tag; }
    public double bank() { return bank; }
    public int level() { return level; }
    public long xp() { return xp; }
    public int kills() { return kills; }
    public long created() { return created; }
    /**
     * Returns the live set, so changes made through it alter the team without setting dirty.
     */
    public Set<String> allies() { return allies; }

    // package-internal mutators
    void name(String name) { this.name = name; dirty = true; }
    void tag(String tag) { this.tag = tag; dirty = true; }
    void bank(double bank) { this.bank = Math.max(0, bank); dirty = true; }
    void level(int level) { this.level = Math.max(1, level); dirty = true; }
    void xp(long xp) { this.xp = Math.max(0, xp); dirty = true; }
    void addKill() { this.kills++; dirty = true; }
    void kills(int kills) { this.kills = Math.max(0, kills); dirty = true; }
    String homeRaw() { return home; }
    /**
     * Returns null when no home is set.
     */
    public Location home() { return home == null ? null : Locations.parse(home); }
    void home(Location location) { this.home = location == null ? null : Locations.serialize(location); dirty = true; }
    boolean dirty() { return dirty; }
    void clean() { this.dirty = false; }
    void markDirty() { this.dirty = true; }

    // members
    public Collection<Member> members() { return members.values(); }
    public Member member(UUID uuid) { return members.get(uuid); }
    public boolean isMember(UUID uuid) { return members.containsKey(uuid); }
    void put(Member member) { members.put(member.uuid(), member); }
    void remove(UUID uuid) { members.remove(uuid); }
    public int size() { return members.size(); }

    /**
     * Returns the first OWNER found in map order, or null if no member has that role.
     */
    public Member owner() {
        for (Member member : members.values()) {
            if (member.role() == TeamRole.OWNER) return member;
        }
        return null;
    }

    /**
     * Matches ignoring case and returns the first match, or null.
     */
    public Member byName(String name) {
        for (Member member : members.values()) {
            if (member.name().equalsIgnoreCase(name)) return member;
        }
        return null;
    }

    public List<Player> online() {
        List<Player> online = new ArrayList<>();
        for (Member member : members.values()) {
            Player player = member.online();
            if (player != null) online.add(player);
        }
        return online;
    }

    /** Members sorted for display: by role weight descending, online before offline, then by name. */
    public List<Member> sortedMembers() {
        // Sorts a copy, so the member map itself is untouched.
        List<Member> list = new ArrayList<>(members.values());
        // Negating the weight gives descending order; false sorts before true, so online members
        // come first.
        list.sort(Comparator
                .comparingInt((Member m) -> -m.role().weight())
                .thenComparing(m -> m.online() == null)
                .thenComparing(m -> m.name().toLowerCase()));
        return list;
    }
}
