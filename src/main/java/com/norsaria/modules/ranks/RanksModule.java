/*
 * Keeps the rank definitions and chat tags read from the module config, works out which rank each
 * online player holds, and turns that rank into a Bukkit permission attachment plus prefix and
 * team display. Each player's assignment is cached by RankStorage at pre-login or join and dropped
 * at quit, and rank(Player) reads only that cache. saveRank and deleteRank write the config first
 * and then refresh every online player's permissions and team. A temporary rank stores its expiry
 * and the rank to fall back to, and a repeating timer and each join move expired players back to
 * that rank.
 */
package com.norsaria.modules.ranks;

import com.norsaria.NorsaRia;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.modules.scoreboard.TeamSync;
import com.norsaria.service.PrefixProvider;
import com.norsaria.text.Text;
import com.norsaria.user.User;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissionAttachment;

public final class RanksModule extends com.norsaria.module.Module implements Listener {

    static final String ADMIN = "core.ranks.admin";
    static final String TAG_SETTING = "ranks.tag";

    /**
     * Lowercase letters, digits, '_' and '-', 1 to 24 characters: "vip_plus" matches and "VIP"
     * does not.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_-]{1,24}");
    /**
     * Published at the end of onEnable and cleared first in onDisable; the static helpers copy it
     * to a local so the null check and the use see the same instance.
     */
    private static volatile RanksModule active;

    /**
     * id is the lower-cased config key, and permission defaults to "core.tag.<id>" when the entry
     * sets none.
     */
    public record ChatTag(String id, String display, List<String> description, Material material, String permission) {
    }

    /**
     * Keyed by lower-case id; after loadRanks it always holds the default rank.
     */
    private final Map<String, Rank> ranks = new ConcurrentHashMap<>();
    /**
     * Insertion order follows the config, and tags() returns that order, so the menu shows tags in
     * config order.
     */
    private final Map<String, ChatTag> tags = new LinkedHashMap<>();
    /**
     * Holds at most one attachment per player, and only for players whose rank resolved to at
     * least one node.
     */
    private final Map<UUID, PermissionAttachment> attachments = new HashMap<>();
    private RankStorage storage;
    private RankEditor editor;
    private TagsMenu tagsMenu;
    private String defaultRank;
    private String tagFormat;

    /**
     * Installed with plugin.prefixes on enable, so every query goes through rank(Player) and
     * reflects the cached assignment.
     */
    private final PrefixProvider provider = new PrefixProvider() {
        @Override public String prefix(Player p) { return rank(p).prefix(); }
        @Override public String nameStyle(Player p) { return rank(p).nameStyle(); }
        @Override public String rankId(Player p) { return rank(p).id(); }
        @Override public int weight(Player p) { return rank(p).weight(); }
    };

    public RanksModule(NorsaRia plugin) {
        super(plugin, "ranks");
    }

    @Override
    public String displayName() {
        return "Ranks";
    }

    @Override
    public String description() {
        return "Ranks with gradients, temp ranks, rank editor and tags";
    }

    @Override
    public Material icon() {
        return Material.GOLDEN_HELMET;
    }

    public static String tagOf(Player player) {
        RanksModule m = active;
        return m == null ? "" : m.tagDisplay(player);
    }

    public static String rankDisplayName(Player player) {
        RanksModule m = active;
        // While the module is disabled, this falls back to the rank id from the plugin's current
        // prefix provider, prettified.
        if (m == null) return Format.pretty(NorsaRia.get().prefixes().rankId(player));
        return m.rank(player).displayName();
    }

    public static String chatColorOf(Player player) {
        RanksModule m = active;
        return m == null ? "" : m.rank(player).chatColor();
    }

    public static RanksModule instance() {
        return active;
    }

    @Override
    protected void onEnable() {
        // Ranks and tags must be loaded before the editor, menu and player checks, because those
        // read the maps and defaultRank.
        storage = new RankStorage(plugin.database());
        loadRanks();
        loadTags();
        editor = new RankEditor(this);
        tagsMenu = new TagsMenu(this);
        for (Player p : Bukkit.getOnlinePlayers()) {
            storage.load(p.getUniqueId());
            checkExpiry(p);
            applyPermissions(p);
        }
        // Published only after every already-online player has a cached assignment and
        // permissions, so the static helpers never see half-set-up state.
        active = this;
        plugin.prefixes(provider);
        listen(this);
        registerCommands();
        // Runs checkExpiry for all online players on a repeating timer, with a delay and period of
        // 600 each.
        timer(() -> Bukkit.getOnlinePlayers().forEach(this::checkExpiry), 600L, 600L);
        TeamSync.refreshAll();
    }

    @Override
    protected void onDisable() {
        // Cleared before teardown so the static helpers return their fallbacks instead of reading
        // a module that is shutting down.
        active = null;
        plugin.prefixes(null);
        editor.closeAll();
        for (Map.Entry<UUID, PermissionAttachment> e : attachments.entrySet()) {
            Player p = Bukkit.getPlayer(e.getKey());
            if (p != null) {
                p.removeAttachment(e.getValue());
                // Resends the command list so clients stop offering commands the removed
                // attachment had granted.
                p.updateCommands();
            }
        }
        attachments.clear();
        storage.clearCache();
        TeamSync.refreshAll();
    }

    void loadRanks() {
        ranks.clear();
        // Lower-cased so it matches the map keys, for example "Member" becomes "member".
        defaultRank = config().getString("default-rank", "member").toLowerCase(Locale.ROOT);
        // Config keys are lower-cased before they are checked against this list, and deleteRank
        // only adds lower-case ids.
        Set<String> deleted = new HashSet<>(config().getStringList("deleted-ranks"));
        ConfigurationSection sec = config().getConfigurationSection("ranks");
        if (sec != null) {
            for (String id : sec.getKeys(false)) {
                ConfigurationSection s = sec.getConfigurationSection(id);
                if (s == null) continue;
                if (deleted.contains(id.toLowerCase(Locale.ROOT))) continue;
                ranks.put(id.toLowerCase(Locale.ROOT), Rank.load(id, s));
            }
        }
        // Makes sure the default rank exists even when the config lacks it. This gray fallback
        // lives only in memory and is never written to the config.
        if (!ranks.containsKey(defaultRank)) {
            Rank r = new Rank(defaultRank);
            r.displayName = "<gray>" + Format.pretty(defaultRank);
            r.prefix = "";
            r.nameStyle = "<gray>";
            r.chatColor = "<gray>";
            r.text = "";
            r.start = "#9ca3af";
            r.end = "#9ca3af";
            ranks.put(defaultRank, r);
        }
    }

    private void loadTags() {
        tags.clear();
        tagFormat = config().getString("tags.format", " <tag>");
        ConfigurationSection sec = config().getConfigurationSection("tags.list");
        if (sec == null) return;
        for (String id : sec.getKeys(false)) {
            ConfigurationSection s = sec.getConfigurationSection(id);
            if (s == null) continue;
            String key = id.toLowerCase(Locale.ROOT);
            tags.put(key, new ChatTag(key, s.getString("display", id), s.getStringList("description"),
                    ItemBuilder.material(s.getString("material"), Material.NAME_TAG),
                    s.getString("permission", "core.tag." + key)));
        }
    }

    /**
     * With no cached assignment, the default rank is used. With an expired one, the previous rank
     * is used, or the default if there is none, even before checkExpiry has stored the change. If
     * the chosen id is no longer loaded, the default is used. Example: an expired "vip" with
     * previous "mod" returns mod.
     */
    public Rank rank(Player player) {
        RankStorage.Assignment a = storage == null ? null : storage.cached(player.getUniqueId());
        String id;
        if (a == null) {
            id = defaultRank;
        } else if (a.expired()) {
            id = a.previous() == null ? defaultRank : a.previous();
        } else {
            id = a.rank();
        }
        Rank rank = ranks.get(id);
        return rank != null ? rank : ranks.get(defaultRank);
    }

    public Rank rank(String id) {
        // Returns null for a null or unknown id; the lookup ignores case.
        return id == null ? null : ranks.get(id.toLowerCase(Locale.ROOT));
    }

    public List<Rank> sortedRanks() {
        List<Rank> list = new ArrayList<>(ranks.values());
        // Heaviest first, with ties ordered by id: (b,10), (a,10), (c,5) gives a, b, c.
        list.sort(Comparator.comparingInt(Rank::weight).reversed().thenComparing(Rank::id));
        return list;
    }

    public String defaultRankId() {
        return defaultRank;
    }

    void saveRank(Rank rank) {
        // Clears the section first so keys that Rank.save no longer writes do not linger.
        config().set("ranks." + rank.id, null);
        rank.save(config().createSection("ranks." + rank.id));
        List<String> deleted = new ArrayList<>(config().getStringList("deleted-ranks"));
        // Takes the id off deleted-ranks so loadRanks will load this rank again.
        if (deleted.remove(rank.id)) {
            config().set("deleted-ranks", deleted);
        }
        saveConfig();
        ranks.put(rank.id, rank);
        refreshEveryone();
    }

    boolean deleteRank(String id) {
        id = id.toLowerCase(Locale.ROOT);
        // Refuses to delete the default rank or an unknown id and returns false. Players still
        // assigned a deleted rank fall back to the default through rank(Player).
        if (id.equals(defaultRank) || !ranks.containsKey(id)) {
            return false;
        }
        config().set("ranks." + id, null);
        List<String> deleted = new ArrayList<>(config().getStringList("deleted-ranks"));
        // The id stays on deleted-ranks, so a section that reappears under this key is skipped on
        // the next load.
        if (!deleted.contains(id)) deleted.add(id);
        config().set("deleted-ranks", deleted);
        saveConfig();
        ranks.remove(id);
        refreshEveryone();
        return true;
    }

    void refreshEveryone() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            applyPermissions(p);
            TeamSync.update(p);
        }
    }

    /**
     * Removes the old attachment first so nodes from a previous rank do not survive. No attachment
     * is made when the rank yields no nodes, but the command list is always resent.
     */
    public void applyPermissions(Player player) {
        PermissionAttachment old = attachments.remove(player.getUniqueId());
        if (old != null) {
            player.removeAttachment(old);
        }
        Map<String, Boolean> nodes = new LinkedHashMap<>();
        collect(rank(player), nodes, new HashSet<>());
        if (!nodes.isEmpty()) {
            PermissionAttachment attachment = player.addAttachment(plugin);
            nodes.forEach(attachment::setPermission);
            attachments.put(player.getUniqueId(), attachment);
        }
        player.updateCommands();
    }

    /**
     * Depth-first: inherited ranks are applied before the rank's own nodes, so the rank's own
     * entries override inherited ones, and a later parent overrides an earlier one. Example:
     * parent "a.b" plus child "-a.b" gives a.b=false. The visited set stops inheritance cycles and
     * repeated visits.
     */
    private void collect(Rank rank, Map<String, Boolean> out, Set<String> visited) {
        if (rank == null || !visited.add(rank.id())) {
            return;
        }
        for (String inherited : rank.inherits()) {
            collect(ranks.get(inherited.toLowerCase(Locale.ROOT)), out, visited);
        }
        for (String perm : rank.permissions()) {
            if (perm == null || perm.isBlank()) continue;
            // a leading '-' denies the node
            if (perm.startsWith("-")) {
                out.put(perm.substring(1), false);
            } else {
                out.put(perm, true);
            }
        }
    }

    private void checkExpiry(Player player) {
        // Works only on players who already have a cached assignment.
        RankStorage.Assignment a = storage.cached(player.getUniqueId());
        if (a == null || !a.expired()) {
            return;
        }
        String back = a.previous() == null ? defaultRank : a.previous();
        // The fallback is stored as permanent, with expiry 0 and no previous rank, so it cannot
        // expire again.
        storage.set(player.getUniqueId(), player.getName(),
                new RankStorage.Assignment(back, 0, null), true);
        Rank expired = ranks.get(a.rank());
        msg(player, "rank-expired",
                Text.phParsed("rank", expired == null ? a.rank() : expired.displayName()),
                Text.phParsed("new_rank", rank(player).displayName()));
        Fx.sound(player, config().getString("sounds.expired", "block.note_block.bass"), 1f, 0.8f);
        applyPermissions(player);
        TeamSync.update(player);
    }

    record Target(UUID uuid, String name) {
    }

    /**
     * Tries an exact online name first, then Bukkit's looser getPlayer match. For offline names,
     * the lookup runs asynchronously and the result comes back on the main thread, so `then`
     * always runs on the main thread. It is never called when no UUID is found. If the user record
     * cannot be loaded, the typed name is used.
     */
    void resolve(CommandSender sender, String name, Consumer<Target> then) {
        Player online = Bukkit.getPlayerExact(name);
        if (online == null) online = Bukkit.getPlayer(name);
        if (online != null) {
            then.accept(new Target(online.getUniqueId(), online.getName()));
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            UUID uuid = plugin.users().findUuid(name);
            User user = uuid == null ? null : plugin.users().loadOffline(uuid);
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (uuid == null) {
                    Text.send(sender, plugin.getConfig().getString("messages.player-not-found"),
                            Text.ph("player", name));
                    return;
                }
                then.accept(new Target(uuid, user != null && user.name() != null ? user.name() : name));
            });
        });
    }

    void setRank(CommandSender by, Target t, Rank rank, long durationSeconds) {
        // Epoch milliseconds, where 0 means permanent: 3600 seconds gives now + 3,600,000.
        long expires = durationSeconds > 0 ? System.currentTimeMillis() + durationSeconds * 1000L : 0L;
        Consumer<RankStorage.Assignment> apply = current -> {
            String previous = null;
            // The fallback is chosen only for temporary ranks. No assignment falls back to the
            // default, a current temporary rank keeps its own fallback, and a permanent rank
            // becomes the fallback. Example: permanent "mod", then a temporary "vip" stores mod,
            // and a later temporary "elite" still stores mod. If the fallback would equal the new
            // rank, the default is used instead.
            if (durationSeconds > 0) {
                if (current == null) previous = defaultRank;
                else if (current.expires() > 0) previous = current.previous();
                else previous = current.rank();
                if (previous != null && previous.equals(rank.id())) previous = defaultRank;
            }
            RankStorage.Assignment assignment = new RankStorage.Assignment(rank.id(), expires, previous);
            Player online = Bukkit.getPlayer(t.uuid());
            storage.set(t.uuid(), t.name(), assignment, online != null);
            String duration = durationSeconds > 0 ? Format.time(durationSeconds) : raw("permanent");
            msg(by, "rank-set", Text.ph("player", t.name()),
                    Text.phParsed("rank", rank.displayName()), Text.ph("duration", duration));
            if (by instanceof Player admin) Fx.sound(admin,
                    config().getString("sounds.success", "entity.player.levelup"), 0.7f, 1.6f);
            if (online != null) {
                applyPermissions(online);
                TeamSync.update(online);
                msg(online, "rank-received", Text.phParsed("rank", rank.displayName()), Text.ph("duration", duration));
                Text.title(online, raw("rank-title"), raw("rank-subtitle"), 10, 50, 15,
                        Text.phParsed("rank", rank.displayName()), Text.ph("duration", duration));
                Fx.sound(online, config().getString("sounds.rank-up", "ui.toast.challenge_complete"), 0.8f, 1.2f);
            }
        };
        // An online player's assignment is read from the cache. For an offline player, the current
        // assignment is queried off the main thread and then applied on it.
        if (Bukkit.getPlayer(t.uuid()) != null) {
            apply.accept(storage.cached(t.uuid()));
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                RankStorage.Assignment current = storage.query(t.uuid());
                Bukkit.getScheduler().runTask(plugin, () -> apply.accept(current));
            });
        }
    }

    /**
     * After the stored assignment is removed, both messages name the default rank, which
     * rank(Player) falls back to when no assignment is cached.
     */
    void resetRank(CommandSender by, Target t) {
        Player online = Bukkit.getPlayer(t.uuid());
        storage.remove(t.uuid());
        if (online != null) {
            applyPermissions(online);
            TeamSync.update(online);
            msg(online, "rank-reset-target", Text.phParsed("rank", ranks.get(defaultRank).displayName()));
        }
        msg(by, "rank-reset", Text.ph("player", t.name()),
                Text.phParsed("rank", ranks.get(defaultRank).displayName()));
    }

    public List<ChatTag> tags() {
        return new ArrayList<>(tags.values());
    }

    /**
     * Null when the user is not loaded, no tag is set, or the stored id is no longer configured.
     */
    public ChatTag selectedTag(Player player) {
        User user = plugin.users().getIfLoaded(player.getUniqueId());
        String id = user == null ? null : user.setting(TAG_SETTING);
        return id == null ? null : tags.get(id);
    }

    String tagDisplay(Player player) {
        ChatTag tag = selectedTag(player);
        // The setting is kept but shows nothing while the player lacks the tag's permission.
        if (tag == null || !player.hasPermission(tag.permission())) return "";
        // The format " <tag>" with display "<gold>Hero" gives " <gold>Hero".
        return tagFormat.replace("<tag>", tag.display());
    }

    void selectTag(Player player, ChatTag tag) {
        // A null tag clears the setting; the team update then refreshes the displayed name.
        plugin.users().get(player).setSetting(TAG_SETTING, tag == null ? null : tag.id());
        TeamSync.update(player);
    }

    String tagFormat() {
        return tagFormat;
    }

    private void registerCommands() {
        RankCommand handler = new RankCommand(this, editor);
        command("rank").aliases("ranks", "setrank")
                .description("Manage player ranks")
                .executor(handler::execute).completer(handler::complete).register();
        command("tags").aliases("tag", "titles")
                .permission("core.tags").playerOnly()
                .description("Choose a chat tag")
                .executor((sender, label, args) -> tagsMenu.open((Player) sender, 0)).register();
    }

    static boolean validId(String id) {
        return ID.matcher(id).matches();
    }

    RankStorage storage() {
        return storage;
    }

    /**
     * MONITOR runs after other handlers, so only logins still allowed are loaded. This happens on
     * the async pre-login thread, so the cache is normally ready at join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            storage.load(event.getUniqueId());
        }
    }

    /**
     * LOWEST runs first, so permissions and team are set before other join handlers. The
     * assignment is loaded here when pre-login did not cache it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        if (storage.cached(p.getUniqueId()) == null) storage.load(p.getUniqueId());
        checkExpiry(p);
        applyPermissions(p);
        TeamSync.update(p);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();
        // Releases the attachment, the cached assignment and any editor state held for this
        // player.
        PermissionAttachment att = attachments.remove(p.getUniqueId());
        if (att != null) p.removeAttachment(att);
        storage.uncache(p.getUniqueId());
        editor.forget(p);
    }
}
