/*
 * Keeps every team in memory in three concurrent maps (teams by id, lowercased name to id, member
 * UUID to id) and passes each change to TeamStorage. The index, create, disband, rename, addMember
 * and removeMember methods keep those maps in step. onEnable loads settings, rebuilds the maps
 * from storage, publishes the static instance, then registers the listener and commands and starts
 * timers for playtime XP, bank interest, a periodic flush and request expiry. The static helpers
 * read that instance, so while the module is disabled they return "" or false. XP gains drive
 * level-ups, which message members and can broadcast; interest grows the bank by a per-level
 * percentage.
 */
package com.norsaria.modules.teams;

import com.norsaria.NorsaRia;
import com.norsaria.command.CoreCommand;
import com.norsaria.compat.Compat;
import com.norsaria.gui.Gui;
import com.norsaria.modules.essentials.EssentialsModule;
import com.norsaria.modules.scoreboard.Placeholders;
import com.norsaria.text.Text;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Teams/clans with roles, an invite system, a team bank, team allies, a team chat channel, team
 * kill tracking, team levels with perks, and playtime XP - all backed by the shared
 * {@link com.norsaria.text.Text} message system.
 *
 * <p>Teams are held in memory for fast lookups; the store is also written out every minute, and a
 * clean shutdown flushes everything.</p>
 *
 * <p>Public static helpers give other code safe access to team data:</p>
 * <pre>{@code
 * if (TeamsModule.sameTeam(victim, killer)) { ... }
 * }</pre>
 */
public final class TeamsModule extends com.norsaria.module.Module {

    /**
     * The channel a player's chat messages go to.
     */
    enum ChatMode { PUBLIC, TEAM, ALLY }

    /**
     * The only tags honoured when a player has {@code core.team.colortag}.
     */
    static final MiniMessage COLOR_ONLY = MiniMessage.builder()
            .tags(TagResolver.resolver(
                    StandardTags.color(),
                    StandardTags.decorations(),
                    StandardTags.gradient(),
                    StandardTags.rainbow(),
                    StandardTags.reset()))
            .build();
    /**
     * The team placeholders as registered with the scoreboard module.
     */
    private static final List<String> PLACEHOLDERS = List.of(
            "team", "team_tag", "team_level", "team_role",
            "team_bank", "team_kills", "team_members", "team_online");
    /**
     * Set in onEnable and cleared at the end of onDisable. It is volatile so other threads see the
     * current value. Each static helper copies it into a local once, so a disable that runs in
     * between cannot turn it null halfway through the method.
     */
    private static volatile TeamsModule instance;
    private final TeamStorage storage;
    /**
     * Team objects live only in this map, keyed by id. byName maps a lowercased name to an id, and
     * byMember maps a member UUID to an id, so every lookup goes through the id.
     */
    private final Map<String, Team> teams = new ConcurrentHashMap<>();
    private final Map<String, String> byName = new ConcurrentHashMap<>();
    private final Map<UUID, String> byMember = new ConcurrentHashMap<>();
    /**
     * Maps a player UUID to team id to expiry time in milliseconds. create and addMember drop all
     * of a player's invites, disband strips the team's id from every player's map, and
     * expireRequests removes timed-out entries.
     */
    final Map<UUID, Map<String, Long>> invites = new ConcurrentHashMap<>();
    /**
     * Maps a team id to team ids with expiry times in milliseconds. disband removes the team both
     * as an outer key and from every inner map.
     */
    final Map<String, Map<String, Long>> allyRequests = new ConcurrentHashMap<>();
    /**
     * Entries are dropped when a member is removed or the team disbands, so a former member does
     * not keep a team chat mode.
     */
    final Map<UUID, ChatMode> chatModes = new ConcurrentHashMap<>();
    final Set<UUID> spies = ConcurrentHashMap.newKeySet();
    /**
     * A weak set, so an inventory nothing else references can be garbage collected without
     * untracking it. onDisable closes every player whose top inventory is in here.
     */
    private final Set<Inventory> openGuis = Collections.newSetFromMap(new WeakHashMap<>());
    private TeamLevels levels;
    private TeamMenus menus;
    private TeamListener listener;
    /**
     * Both patterns are compiled by loadSettings from config; invalid syntax falls back to the
     * built-in default.
     */
    private Pattern namePattern;
    private Pattern tagPattern;
    private boolean placeholdersRegistered;

    public TeamsModule(NorsaRia plugin) {
        super(plugin, "teams");
        // Only constructed here; storage.init runs later in onEnable.
        this.storage = new TeamStorage(plugin);
    }

    /**
     * The active instance, or null while the module is disabled.
     */
    public static TeamsModule instance() {
        return instance;
    }

    /**
     * The player's team tag in the configured tag format, or "" when the player is not in a team.
     * Never null, so it can sit straight inside a message format.
     */
    public static String teamTag(Player player) {
        // A local copy, so the null check and the lookup use the same instance.
        TeamsModule module = instance;
        if (module == null || player == null) {
            return "";
        }
        Team team = module.team(player.getUniqueId());
        return team == null ? "" : module.formatTag(team);
    }

    /**
     * The team name, or "" when the player is not in a team.
     */
    public static String teamName(Player player) {
        TeamsModule module = instance;
        if (module == null || player == null) {
            return "";
        }
        Team team = module.team(player.getUniqueId());
        return team == null ? "" : team.name();
    }

    /**
     * The team name of a player who may be offline, or "" (the integrations module looks this up).
     */
    public static String teamName(UUID player) {
        TeamsModule module = instance;
        // A null module or null UUID gives a null team, which yields "".
        Team team = module == null || player == null ? null : module.team(player);
        return team == null ? "" : team.name();
    }

    /**
     * The formatted team tag of a player who may be offline, or "".
     */
    public static String teamTag(UUID player) {
        TeamsModule module = instance;
        Team team = module == null || player == null ? null : module.team(player);
        // team can only be non-null when module was non-null, so module.formatTag is never reached
        // with a null module.
        return team == null ? "" : module.formatTag(team);
    }

    /**
     * True when both players are in the same team.
     */
    public static boolean sameTeam(UUID first, UUID second) {
        TeamsModule module = instance;
        if (module == null || first == null || second == null) {
            return false;
        }
        // Compares team ids straight from byMember without fetching Team objects; a player with no
        // team gives null for a, which returns false.
        String a = module.byMember.get(first);
        return a != null && a.equals(module.byMember.get(second));
    }

    /**
     * True when the two players' teams are allied.
     */
    public static boolean allied(UUID first, UUID second) {
        TeamsModule module = instance;
        if (module == null || first == null || second == null) {
            return false;
        }
        Team a = module.team(first);
        Team b = module.team(second);
        // Only a's ally set is checked; ally() always adds both directions, so either side would
        // give the same answer for links made through it.
        return a != null && b != null && a.allies().contains(b.id());
    }

    @Override
    public String displayName() {
        return "Teams";
    }

    @Override
    public String description() {
        return "Teams/clans with roles, bank, home, allies, levels and team chat";
    }

    @Override
    public Material icon() {
        return Material.WHITE_BANNER;
    }

    @Override
    protected void onEnable() {
        // Settings come first so the name and tag patterns and the levels table exist before
        // commands, the listener and the timers can use them.
        loadSettings();

        storage.init();
        // Clearing first means a second enable rebuilds the maps from storage instead of mixing in
        // stale entries.
        teams.clear();
        byName.clear();
        byMember.clear();
        for (Team team : storage.loadAll().values()) {
            index(team);
        }

        menus = new TeamMenus(this);
        // Published after the menus are built but before the listener and commands are registered.
        instance = this;
        listener = new TeamListener(this);
        listen(listener);
        new TeamCommands(this).register();

        // Bukkit runs at 20 ticks per second, so 1200 ticks is one minute.
        long minute = 1200L;
        timer(this::playtimeXp, minute, minute);
        // Interest interval in minutes, at least 1, turned into ticks: 60 gives 72000 ticks, and 0
        // or a negative value gives 1200.
        timer(this::payInterest, Math.max(1L, config().getLong("bank.interest.interval-minutes", 60L)) * minute,
                Math.max(1L, config().getLong("bank.interest.interval-minutes", 60L)) * minute);
        // A snapshot list of the teams is handed to the flush every minute.
        timer(() -> storage.flush(new ArrayList<>(teams.values()), false, false), minute, minute);
        // Every 200 ticks, which is ten seconds.
        timer(this::expireRequests, 200L, 200L);

        registerPlaceholders();
        // Tried again one tick later in case the scoreboard module was not active yet; the
        // placeholdersRegistered flag stops a second registration.
        later(this::registerPlaceholders, 1L);
    }

    /** Re-reads modules/teams.yml (/team admin reload). */
    void reloadSettings() {
        // Teams keep their stored level numbers; their perks are read from the new levels table at
        // the next lookup.
        reloadConfig();
        loadSettings();
    }

    private void loadSettings() {
        namePattern = pattern("name.pattern", "^[A-Za-z0-9_]+$");
        tagPattern = pattern("tag.pattern", "^[A-Za-z0-9]+$");
        // The members and allies defaults, 5 and 2, are handed to TeamLevels.read along with the
        // levels section.
        levels = TeamLevels.read(config().getConfigurationSection("levels"),
                config().getInt("members.default-max", 5),
                config().getInt("allies.default-max", 2));
    }

    @Override
    protected void onDisable() {
        // A final flush of all teams runs before any map or flag is cleared.
        storage.flush(new ArrayList<>(teams.values()), false, true);
        if (placeholdersRegistered) {
            PLACEHOLDERS.forEach(Placeholders::unregister);
            placeholdersRegistered = false;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only players looking at a tracked team GUI are closed; other open inventories stay.
            if (openGuis.contains(Compat.topInventory(player))) {
                player.closeInventory();
            }
        }
        openGuis.clear();
        invites.clear();
        allyRequests.clear();
        instance = null;
    }

    /**
     * Reads the configured regex and compiles it; on bad syntax it logs a warning and compiles the
     * fallback instead.
     */
    private Pattern pattern(String path, String fallback) {
        String raw = config().getString(path, fallback);
        try {
            return Pattern.compile(raw);
        } catch (PatternSyntaxException e) {
            plugin.getLogger().warning("[teams] Invalid " + path + ", using the default.");
            return Pattern.compile(fallback);
        }
    }

    private void registerPlaceholders() {
        // Skips when already registered or when the scoreboard module is inactive; the flag is set
        // before registering.
        if (placeholdersRegistered || !plugin.modules().isActive("scoreboard")) {
            return;
        }
        placeholdersRegistered = true;
        Placeholders.register("team", p -> {
            String name = teamName(p);
            // Team names are escaped so they show as literal text instead of being parsed as
            // MiniMessage tags; players without a team get display.no-team.
            return name.isEmpty() ? config().getString("display.no-team", "<gray>None")
                    : Text.mini().escapeTags(name);
        });
        Placeholders.register("team_tag", TeamsModule::teamTag);
        Placeholders.register("team_level", p -> teamValue(p, t -> String.valueOf(t.level())));
        Placeholders.register("team_role", p -> {
            Team team = team(p.getUniqueId());
            return team == null ? "" : roleDisplay(team.member(p.getUniqueId()).role());
        });
        Placeholders.register("team_bank", p -> teamValue(p, t -> plugin.economy().format(t.bank())));
        Placeholders.register("team_kills", p -> teamValue(p, t -> String.valueOf(t.kills())));
        Placeholders.register("team_members", p -> teamValue(p, t -> String.valueOf(t.size())));
        Placeholders.register("team_online", p -> teamValue(p, t -> String.valueOf(t.online().size())));
    }

    /**
     * Players without a team get display.no-team-value, "-" by default; otherwise the function is
     * applied to their team.
     */
    private String teamValue(Player player, Function<Team, String> value) {
        Team team = team(player.getUniqueId());
        return team == null ? config().getString("display.no-team-value", "-") : value.apply(team);
    }

    /**
     * Two lookups: member UUID to id, then id to team. Returns null when the player is in no team.
     */
    public Team team(UUID uuid) {
        String id = byMember.get(uuid);
        return id == null ? null : teams.get(id);
    }

    public Team teamByName(String name) {
        if (name == null) {
            return null;
        }
        // Names are stored lowercased with Locale.ROOT, so lookups ignore case.
        String id = byName.get(name.toLowerCase(Locale.ROOT));
        return id == null ? null : teams.get(id);
    }

    public Team teamById(String id) {
        return id == null ? null : teams.get(id);
    }

    public Collection<Team> teams() {
        // A live view of the concurrent map, not a copy.
        return teams.values();
    }

    // ---- configuration-derived helpers ----

    /**
     * The team's tag in the default tag color, wrapped in the configured tag format.
     */
    String formatTag(Team team) {
        String color = config().getString("display.default-tag-color", "#c084fc");
        // With tag ABC and the defaults this builds "<color:#c084fc>ABC</color>" and puts it in
        // place of <tag>, giving
        // "<dark_gray>[</dark_gray><color:#c084fc>ABC</color><dark_gray>]</dark_gray> ".
        String inner = "<color:" + color + ">" + team.tag() + "</color>";
        return config().getString("display.tag-format", "<dark_gray>[</dark_gray><tag><dark_gray>]</dark_gray> ")
                .replace("<tag>", inner);
    }

    /**
     * The tag in the default tag color, without the surrounding tag format.
     */
    String tagOnly(Team team) {
        String color = config().getString("display.default-tag-color", "#c084fc");
        return "<color:" + color + ">" + team.tag() + "</color>";
    }

    String roleDisplay(TeamRole role) {
        // Falls back to the role key itself when no display is configured.
        return config().getString("roles." + role.key() + ".display", role.key());
    }

    String rolePrefix(TeamRole role) {
        return config().getString("roles." + role.key() + ".chat-prefix", "");
    }

    /**
     * The team placeholders every team message gets.
     */
    TagResolver teamPlaceholders(Team team) {
        // Builds every value afresh from config and team state on each call, so messages always
        // show current numbers.
        TeamLevels.Perks perks = levels.perks(team.level());
        // A negative result marks that there is no next level, and the max-level text is shown
        // instead.
        long next = levels.xpFor(team.level() + 1);
        Team.Member owner = team.owner();
        return TagResolver.resolver(
                Text.ph("team", team.name()),
                Text.phParsed("tag", tagOnly(team)),
                Text.phParsed("tag_formatted", formatTag(team)),
                Text.ph("level", team.level()),
                Text.ph("xp", Format.number(team.xp())),
                Text.ph("next_xp", next < 0 ? config().getString("display.max-level", "MAX") : Format.number(next)),
                Text.phParsed("progress", progressMini(team)),
                Text.ph("bank", plugin.economy().format(team.bank())),
                Text.ph("kills", team.kills()),
                Text.ph("members", team.size()),
                Text.ph("max_members", maxMembers(team)),
                Text.ph("online", team.online().size()),
                Text.ph("allies", team.allies().size()),
                Text.ph("max_allies", perks.maxAllies()),
                Text.ph("ally_names", allyNames(team)),
                Text.ph("interest", Format.number(perks.interest())),
                Text.ph("owner", owner == null ? "?" : owner.name()),
                Text.ph("created", Format.time((System.currentTimeMillis() - team.created()) / 1000)));
    }

    String allyNames(Team team) {
        List<String> names = new ArrayList<>();
        for (String id : team.allies()) {
            // Ally ids that no longer match a loaded team are skipped.
            Team ally = teams.get(id);
            if (ally != null) {
                names.add(ally.name());
            }
        }
        return names.isEmpty() ? config().getString("display.none", "None") : String.join(", ", names);
    }

    /**
     * Builds the bar as filled characters, a "~" separator, then the rest; progressMini splits on
     * "~" to color the two halves. With length 20, level XP 100, next level 300 and team XP 150,
     * the ratio is 0.25, so 5 characters come before the "~" and 15 after.
     */
    private String progressBar(Team team) {
        int length = config().getInt("display.progress-bar.length", 20);
        String full = config().getString("display.progress-bar.full", "|");

        long current = levels.xpFor(team.level());
        long next = levels.xpFor(team.level() + 1);
        double ratio;
        // Covers the max level, where next is negative or no higher than current.
        if (next <= current) {
            // Max level: full bar.
            ratio = 1.0;
        } else {
            ratio = (double) (team.xp() - current) / (double) (next - current);
            // Clamped to 0..1 so XP below the level's threshold or past the next one cannot give a
            // negative count or overflow the bar.
            ratio = Math.max(0.0, Math.min(1.0, ratio));
        }
        int filled = (int) Math.round(ratio * length);
        return full.repeat(filled) + "~" + full.repeat(length - filled);
    }

    /**
     * The progress bar with the configured full/empty colors.
     */
    String progressMini(Team team) {
        // The -1 limit keeps trailing empty strings, so parts[1] exists even when the bar is full
        // and nothing follows the "~".
        String[] parts = progressBar(team).split("~", -1);
        return config().getString("display.progress-bar.full-color", "<green>") + parts[0]
                + config().getString("display.progress-bar.empty-color", "<dark_gray>") + parts[1];
    }

    TeamLevels levels() {
        return levels;
    }

    int maxMembers(Team team) {
        // A hard cap of 0 or less means no cap. With a cap of 8 and a level perk of 10 the result
        // is 8.
        int cap = config().getInt("members.hard-cap", 0);
        int max = levels.perks(team.level()).maxMembers();
        return cap > 0 ? Math.min(cap, max) : max;
    }

    int maxAllies(Team team) {
        return levels.perks(team.level()).maxAllies();
    }

    /**
     * Non-members are refused and owners are always allowed. Any other role needs the action in
     * its roles.<key>.permissions list, matched case-insensitively, or a "*" entry.
     */
    boolean can(Team team, UUID uuid, String action) {
        Team.Member member = team.member(uuid);
        if (member == null) {
            return false;
        }
        if (member.role() == TeamRole.OWNER) {
            return true;
        }
        return config().getStringList("roles." + member.role().key() + ".permissions").stream()
                .anyMatch(a -> a.equalsIgnoreCase(action) || a.equals("*"));
    }

    // ---- validation ----

    /**
     * The validation failure key for a proposed name, or null when it is valid (the given team,
     * e.g. the own team when renaming, is ignored).
     */
    String checkName(String name, Team ignore) {
        // Checks run in order (length, pattern, blocked words, taken) and the first failure's key
        // is returned. Blocked words match as case-insensitive substrings, so a blocked "admin"
        // rejects "TheAdmins".
        int min = config().getInt("name.min-length", 3);
        int max = config().getInt("name.max-length", 16);
        if (name.length() < min || name.length() > max) {
            return "name-length";
        }
        if (!namePattern.matcher(name).matches()) {
            return "name-invalid";
        }
        for (String blocked : config().getStringList("name.blocked")) {
            if (name.toLowerCase(Locale.ROOT).contains(blocked.toLowerCase(Locale.ROOT))) {
                return "name-blocked";
            }
        }
        Team existing = teamByName(name);
        // Passing the own team as ignore lets a rename only change the letter case.
        if (existing != null && existing != ignore) {
            return "name-taken";
        }
        return null;
    }

    /**
     * Validates a proposed tag and returns its plain characters to store, or null when invalid
     * (the failure message is already sent). Color tags are only stripped for players with the
     * colortag permission.
     */
    String checkTag(Player player, String input, Team ignore) {
        boolean colors = player.hasPermission("core.team.colortag");
        // With the permission, the input is parsed with COLOR_ONLY and reduced to plain text, so
        // the length and pattern checks apply to the visible characters only. Without it, the raw
        // input is checked as typed.
        String plain = colors ? PlainTextComponentSerializer.plainText().serialize(COLOR_ONLY.deserialize(input)) : input;

        int min = config().getInt("tag.min-length", 2);
        int max = config().getInt("tag.max-length", 5);
        if (plain.length() < min || plain.length() > max) {
            error(player, "tag-length", Text.ph("min", min), Text.ph("max", max));
            return null;
        }
        if (!tagPattern.matcher(plain).matches()) {
            error(player, colors ? "tag-invalid-colors" : "tag-invalid");
            return null;
        }
        if (config().getBoolean("tag.unique", true)) {
            // A linear scan of all teams; stored tags are reduced to plain text the same way, so
            // the comparison is on visible characters and ignores case.
            for (Team team : teams.values()) {
                if (team == ignore) {
                    continue;
                }
                String other = PlainTextComponentSerializer.plainText()
                        .serialize(COLOR_ONLY.deserialize(team.tag()));
                if (other.equalsIgnoreCase(plain)) {
                    error(player, "tag-taken", Text.ph("tag", plain));
                    return null;
                }
            }
        }
        return plain;
    }

    // ---- team operations (every change is persisted) ----

    private void index(Team team) {
        // Puts the team in all three maps; used both when loading from storage and when creating.
        teams.put(team.id(), team);
        byName.put(team.name().toLowerCase(Locale.ROOT), team.id());
        for (Team.Member member : team.members()) {
            byMember.put(member.uuid(), team.id());
        }
    }

    Team create(Player owner, String name, String tag) {
        // A random UUID string becomes the id; the team starts at level 1 with an empty bank.
        Team team = new Team(UUID.randomUUID().toString(), name, tag, 0.0, 1, 0L, 0, null, System.currentTimeMillis());
        Team.Member member = new Team.Member(owner.getUniqueId(), owner.getName(), TeamRole.OWNER, System.currentTimeMillis());
        team.put(member);
        index(team);
        // The team row is saved before the owner's member row.
        storage.saveTeam(team, false);
        storage.saveMember(team, member);
        // The owner is now in a team, so any pending invites are dropped.
        invites.remove(owner.getUniqueId());
        return team;
    }

    void disband(Team team) {
        // Removes the team from the maps, strips its id from each ally's set, clears requests and
        // invites that mention it, and then deletes it from storage.
        teams.remove(team.id());
        byName.remove(team.name().toLowerCase(Locale.ROOT));
        for (Team.Member member : team.members()) {
            byMember.remove(member.uuid());
            chatModes.remove(member.uuid());
        }
        for (String allyId : team.allies()) {
            Team ally = teams.get(allyId);
            if (ally != null) {
                ally.allies().remove(team.id());
            }
        }
        allyRequests.remove(team.id());
        allyRequests.values().forEach(map -> map.remove(team.id()));
        invites.values().forEach(map -> map.remove(team.id()));
        storage.deleteTeam(team.id());
    }

    void addMember(Team team, UUID uuid, String name) {
        Team.Member member = new Team.Member(uuid, name, TeamRole.MEMBER, System.currentTimeMillis());
        team.put(member);
        byMember.put(uuid, team.id());
        // Joining clears every pending invite for that player.
        invites.remove(uuid);
        storage.saveMember(team, member);
    }

    void removeMember(Team team, UUID uuid) {
        team.remove(uuid);
        byMember.remove(uuid);
        chatModes.remove(uuid);
        storage.deleteMember(uuid);
    }

    void setRole(Team team, Team.Member member, TeamRole role) {
        member.role(role);
        storage.saveMember(team, member);
    }

    void rename(Team team, String name) {
        // The old key has to be removed before the name changes, because it is computed from
        // team.name().
        byName.remove(team.name().toLowerCase(Locale.ROOT));
        team.name(name);
        byName.put(name.toLowerCase(Locale.ROOT), team.id());
        storage.saveTeam(team, false);
    }

    /**
     * Persists team fields changed from outside this module.
     */
    void save(Team team) {
        storage.saveTeam(team, false);
    }

    /**
     * Links two teams as allies in memory and in the store.
     */
    void ally(Team first, Team second) {
        // Both sides are updated in memory, but storage gets a single call for the pair.
        first.allies().add(second.id());
        second.allies().add(first.id());
        storage.addAlly(first.id(), second.id());
    }

    void unally(Team first, Team second) {
        first.allies().remove(second.id());
        second.allies().remove(first.id());
        storage.removeAlly(first.id(), second.id());
    }

    /**
     * Keeps the stored name of the member up to date.
     */
    void updateName(UUID uuid, String name) {
        Team team = team(uuid);
        if (team == null) {
            return;
        }
        Team.Member member = team.member(uuid);
        // Only writes when the stored name actually differs.
        if (member != null && !member.name().equals(name)) {
            member.name(name);
            storage.saveMember(team, member);
        }
    }

    // ---- team levels and XP ----

    /**
     * Adds XP and handles level-ups from any number of crossed thresholds.
     */
    void addXp(Team team, long amount) {
        // Non-positive amounts are ignored; playtimeXp passes 0 when no member was counted.
        if (amount <= 0) {
            return;
        }
        team.xp(team.xp() + amount);
        // levelFor can go past the last level, so it is clamped to maxLevel; levels only rise
        // here. Crossing several thresholds at once, for example from level 2 past both the level
        // 3 and level 4 thresholds, sets level 4 and fires levelUp once. Without a level-up
        // nothing is saved here, so the new XP waits for the minute flush.
        int reached = Math.min(levels.maxLevel(), levels.levelFor(team.xp()));
        if (reached > team.level()) {
            team.level(reached);
            levelUp(team);
        }
    }

    /**
     * Sets the level (and the XP to match, when the level has a requirement).
     */
    void setLevel(Team team, int level) {
        // Clamped into 1..maxLevel, so 0 becomes 1. A negative xpFor leaves the current XP
        // unchanged.
        int clamped = Math.max(1, Math.min(levels.maxLevel(), level));
        long xp = levels.xpFor(clamped);
        team.level(clamped);
        if (xp >= 0) {
            team.xp(xp);
        }
        save(team);
    }

    private void levelUp(Team team) {
        TeamLevels.Perks perks = levels.perks(team.level());
        // level_display is parsed as MiniMessage, so a perk display may carry formatting.
        TagResolver ph = TagResolver.resolver(
                teamPlaceholders(team),
                Text.phParsed("level_display", perks.display()));

        for (Player player : team.online()) {
            msg(player, "level-up", ph);
            Text.title(player, raw("level-up-title"), raw("level-up-subtitle"), 10, 50, 15, ph);
            sound(player, "level-up");
            Fx.burst(player.getLocation().add(0, 1, 0), Particle.TOTEM_OF_UNDYING, 30, 0.4);
        }
        if (config().getBoolean("broadcast.level-up", true)) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Online members get the level-up message and effects above; every other online
                // player gets the broadcast version.
                if (!team.isMember(player.getUniqueId())) {
                    msg(player, "level-up-broadcast", ph);
                }
            }
        }
        save(team);
    }

    /**
     * Passive playtime XP: every minute, each team gains xp-per-online-minute for each of its
     * online members - optionally skipping AFK members when essentials is active.
     */
    private void playtimeXp() {
        // 1 by default; 0 or less turns playtime XP off.
        long perMinute = config().getLong("xp.per-online-minute", 1);
        if (perMinute <= 0) {
            return;
        }
        // AFK checks only happen when the essentials module is active. Example: 3 online members,
        // one AFK, 2 XP per minute gives 4 XP.
        boolean skipAfk = config().getBoolean("xp.skip-afk", true) && plugin.modules().isActive("essentials");
        for (Team team : new ArrayList<>(teams.values())) {
            long gained = 0;
            for (Player player : team.online()) {
                if (skipAfk && EssentialsModule.isAfk(player)) {
                    continue;
                }
                gained += perMinute;
            }
            addXp(team, gained);
        }
    }

    /**
     * Team interest: the team's level interest percentage of the bank, per interval, capped per
     * payout and by the bank cap.
     */
    private void payInterest() {
        // A max-payout of 0 means no per-payout cap.
        double cap = config().getDouble("bank.interest.max-payout", 0);
        boolean needOnline = config().getBoolean("bank.interest.require-online-member", true);
        for (Team team : new ArrayList<>(teams.values())) {
            TeamLevels.Perks perks = levels.perks(team.level());
            double rate = perks.interest();
            if (rate <= 0 || team.bank() <= 0) {
                continue;
            }
            if (needOnline && team.online().isEmpty()) {
                continue;
            }
            // With a bank of 10000 and a rate of 1.5, this is 150; a cap of 100 lowers it to 100;
            // a max balance of 10050 then lowers it to 50. There is no save call here, so the new
            // balance reaches storage only through the minute flush or the shutdown flush.
            double amount = team.bank() * rate / 100.0;
            if (cap > 0) {
                amount = Math.min(cap, amount);
            }
            amount = Math.min(amount, maxBank() - team.bank());
            // Zero or less when the bank is already at or above the max balance, so the team is
            // skipped.
            if (amount <= 0) {
                continue;
            }
            team.bank(team.bank() + amount);

            TagResolver ph = TagResolver.resolver(
                    teamPlaceholders(team),
                    Text.ph("amount", plugin.economy().format(amount)),
                    Text.ph("rate", Format.number(rate)));
            for (Player player : team.online()) {
                msg(player, "interest-paid", ph);
                sound(player, "interest");
            }
        }
    }

    double maxBank() {
        double max = config().getDouble("bank.max-balance", 0);
        // A max balance of 0 or less means no limit.
        return max > 0 ? max : Double.MAX_VALUE;
    }

    private void expireRequests() {
        long now = System.currentTimeMillis();
        // Entries are removed once their expiry is strictly before now; empty inner maps are then
        // dropped so the outer maps do not keep hollow keys.
        invites.values().forEach(map -> map.values().removeIf(expiry -> expiry < now));
        invites.values().removeIf(Map::isEmpty);
        allyRequests.values().forEach(map -> map.values().removeIf(expiry -> expiry < now));
        allyRequests.values().removeIf(Map::isEmpty);
    }

    CoreCommand newCommand(String name) {
        // Gives other classes in the package access to the module's protected command().
        return command(name);
    }

    TeamMenus menus() {
        return menus;
    }

    TeamListener listener() {
        return listener;
    }

    void sound(Player player, String key) {
        // A missing sounds.<key> section plays nothing; volume and pitch default to 1.0.
        ConfigurationSection section = config().getConfigurationSection("sounds." + key);
        if (section == null) {
            return;
        }
        Fx.sound(player, section.getString("sound"),
                (float) section.getDouble("volume", 1.0), (float) section.getDouble("pitch", 1.0));
    }

    void error(CommandSender sender, String key, TagResolver... placeholders) {
        msg(sender, key, placeholders);
        // Players also hear the error sound; other senders only get the message.
        if (sender instanceof Player player) {
            sound(player, "error");
        }
    }

    /**
     * Messages every online team member, optionally skipping the acting player.
     */
    void teamMessage(Team team, String key, String soundKey, UUID except, TagResolver... placeholders) {
        for (Player player : team.online()) {
            // A null except never matches, so every online member is messaged.
            if (player.getUniqueId().equals(except)) {
                continue;
            }
            msg(player, key, placeholders);
            if (soundKey != null) {
                sound(player, soundKey);
            }
        }
    }

    /**
     * A raw message template with the given key/value pairs replaced as plain text.
     */
    String rawReplace(String key, String... pairs) {
        // Pairs are read two at a time as search and replacement with plain String.replace,
        // replacing every occurrence; an odd trailing entry is ignored. rawReplace("k", "<a>",
        // "1") swaps each "<a>" for "1".
        String raw = raw(key);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            raw = raw.replace(pairs[i], pairs[i + 1]);
        }
        return raw;
    }

    /**
     * Tracks a team GUI so disabling the module force-closes it.
     */
    void track(Gui gui) {
        // The inventory stays tracked only while something else still references it, because the
        // set is weak.
        openGuis.add(gui.getInventory());
    }
}
