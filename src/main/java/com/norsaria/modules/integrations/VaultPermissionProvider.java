/*
 * Implements Vault's Permission API on top of the ranks module and a per-user setting. Per-player
 * nodes are kept lowercased in one comma-separated setting and mirrored onto one
 * PermissionAttachment per player, tracked in the attachments map: change writes the setting,
 * apply rebuilds the attachment, and forget and removeAll drop it. Group queries walk a rank and
 * its inherited ranks through the ranks module. Group membership changes are not applied directly;
 * they are turned into a configurable console command. Setting writes, attachment work and command
 * dispatch are routed onto the server main thread through sync, and per-player node edits require
 * the player to be online.
 */
package com.norsaria.modules.integrations;

import com.norsaria.NorsaRia;
import com.norsaria.modules.ranks.Rank;
import com.norsaria.modules.ranks.RanksModule;
import com.norsaria.user.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;

/**
 * Vault permission provider backed by NorsaRia. Groups map to ranks from
 * the ranks module. Per-player permission nodes are stored as a user setting
 * and applied to the live Bukkit attachment.
 */
final class VaultPermissionProvider extends net.milkbowl.vault.permission.Permission {

    /**
     * User setting key that holds the player's nodes as one comma-joined string; a node starting
     * with "-" is stored as a negation.
     */
    static final String SETTING = "integrations.permissions";

    /**
     * Player and group names must match these patterns before they are spliced into the group
     * command text, so spaces or other characters cannot add extra arguments.
     */
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    private static final Pattern SAFE_GROUP = Pattern.compile("[a-z0-9_-]{1,24}");

    private final IntegrationsModule module;
    private final NorsaRia core;
    /**
     * At most one attachment per player UUID; apply replaces the entry, and forget and removeAll
     * remove it.
     */
    private final Map<UUID, PermissionAttachment> attachments = new HashMap<>();

    VaultPermissionProvider(IntegrationsModule module) {
        this.module = module;
        this.core = module.plugin();
        // Fills the Vault base class's plugin field with the core plugin instance.
        this.plugin = core;
    }

    @Override public String getName() { return "NorsaRia"; }
    @Override public boolean isEnabled() { return core.isEnabled() && module.isEnabled(); }
    @Override public boolean hasSuperPermsCompat() { return true; }
    @Override public boolean hasGroupSupport() { return true; }

    /**
     * Returns null both for a null name and when no online player has exactly that name.
     */
    private static Player online(String player) {
        return player == null ? null : Bukkit.getPlayerExact(player);
    }

    @Override
    public boolean playerHas(String world, String player, String permission) {
        // Offline names resolve to null, so this overload always reports false for offline
        // players.
        Player online = online(player);
        return online != null && online.hasPermission(permission);
    }

    @Override
    public boolean playerHas(String world, OfflinePlayer offline, String permission) {
        Player online = offline.getPlayer();
        // Online players get Bukkit's full check, including rank and other plugins' permissions.
        // Offline players fall back to an exact match against their stored nodes only, so a stored
        // "-fly" does not match "fly" and rank permissions are ignored.
        if (online != null) return online.hasPermission(permission);
        User user = core.users().getIfLoaded(offline.getUniqueId());
        return user != null && stored(user).contains(permission.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean playerAdd(String world, String player, String permission) {
        Player online = online(player);
        return online != null && change(online, permission, true);
    }

    @Override
    public boolean playerAdd(String world, OfflinePlayer offline, String permission) {
        Player online = offline.getPlayer();
        return online != null && change(online, permission, true);
    }

    @Override
    public boolean playerRemove(String world, String player, String permission) {
        Player online = online(player);
        return online != null && change(online, permission, false);
    }

    @Override
    public boolean playerRemove(String world, OfflinePlayer offline, String permission) {
        Player online = offline.getPlayer();
        return online != null && change(online, permission, false);
    }

    private boolean change(Player player, String permission, boolean add) {
        if (permission == null || permission.isBlank()) return false;
        // Off the main thread the edit is re-run later on it, if the player is still online, and
        // true is returned at once whatever that later run does.
        if (!Bukkit.isPrimaryThread()) {
            sync(() -> { if (player.isOnline()) change(player, permission, add); });
            return true;
        }
        User user = core.users().get(player);
        Set<String> nodes = stored(user);
        String node = permission.toLowerCase(Locale.ROOT);
        // For example, with stored {"a.b"}, adding "A.B" lowercases to an existing node, so
        // nothing is written and true is returned; removing an absent "x" returns false.
        boolean changed = add ? nodes.add(node) : nodes.remove(node);
        if (!changed) return add;
        // An emptied set stores null, clearing the setting instead of leaving an empty string.
        user.setSetting(SETTING, nodes.isEmpty() ? null : String.join(",", nodes));
        // Already on the main thread here, so sync runs apply immediately.
        sync(() -> apply(player));
        return true;
    }

    /**
     * Builds a fresh mutable set on every call, keeping insertion order, so change can edit it and
     * join it back. For example, "a, b,,c" gives [a, b, c], with blank entries skipped and entries
     * trimmed.
     */
    private static Set<String> stored(User user) {
        String raw = user.setting(SETTING);
        Set<String> nodes = new LinkedHashSet<>();
        if (raw == null || raw.isBlank()) return nodes;
        for (String node : raw.split(",")) if (!node.isBlank()) nodes.add(node.trim());
        return nodes;
    }

    void apply(Player player) {
        // The old attachment is removed before a new one is built, and an IllegalArgumentException
        // from removeAttachment is swallowed so a stale attachment does not abort the rebuild.
        PermissionAttachment old = attachments.remove(player.getUniqueId());
        if (old != null) try { player.removeAttachment(old); } catch (IllegalArgumentException ignored) { }
        User user = core.users().getIfLoaded(player.getUniqueId());
        // With no loaded user or no stored nodes, the player is left without any attachment from
        // this provider.
        if (user == null) return;
        Set<String> nodes = stored(user);
        if (nodes.isEmpty()) return;
        PermissionAttachment attachment = player.addAttachment(core);
        for (String node : nodes) {
            // For example, "-fly" sets fly to false, while "fly" sets it to true.
            if (node.startsWith("-")) attachment.setPermission(node.substring(1), false);
            else attachment.setPermission(node, true);
        }
        attachments.put(player.getUniqueId(), attachment);
        // Resends the command tree so the commands a client can see follow the new permissions.
        player.updateCommands();
    }

    void forget(Player player) {
        PermissionAttachment old = attachments.remove(player.getUniqueId());
        if (old != null) try { player.removeAttachment(old); } catch (IllegalArgumentException ignored) { }
    }

    void removeAll() {
        for (var entry : attachments.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            // Attachments of players who are no longer online are only dropped from the map.
            if (player != null) try { player.removeAttachment(entry.getValue()); }
            catch (IllegalArgumentException ignored) { }
        }
        attachments.clear();
    }

    /**
     * Runs inline on the main thread; otherwise it schedules the task for the next tick, and
     * silently drops it if the plugin is disabled.
     */
    private void sync(Runnable runnable) {
        if (Bukkit.isPrimaryThread()) runnable.run();
        else if (core.isEnabled()) Bukkit.getScheduler().runTask(core, runnable);
    }

    private static RanksModule ranks() { return RanksModule.instance(); }

    /**
     * With a null player this returns the default rank id, or "default" without a ranks module.
     * Without a ranks module it uses the prefixes rank id. Otherwise the player's own rank comes
     * first, followed by inherited ranks depth-first, which getPrimaryGroup relies on.
     */
    private String[] groupsOf(Player player) {
        RanksModule ranks = ranks();
        if (player == null) return new String[] { ranks == null ? "default" : ranks.defaultRankId() };
        if (ranks == null) return new String[] { NorsaRia.get().prefixes().rankId(player) };
        LinkedHashSet<String> out = new LinkedHashSet<>();
        collect(ranks, ranks.rank(player), out);
        return out.toArray(String[]::new);
    }

    private static void collect(RanksModule ranks, Rank rank, Set<String> out) {
        // out.add also acts as the cycle guard: if A inherits B and B inherits A, the result is
        // [A, B].
        if (rank == null || !out.add(rank.id())) return;
        for (String parent : rank.inherits()) collect(ranks, ranks.rank(parent), out);
    }

    @Override
    public boolean groupHas(String world, String group, String permission) {
        RanksModule ranks = ranks();
        if (ranks == null || permission == null) return false;
        Map<String, Boolean> nodes = new HashMap<>();
        // Parents are collected before the rank's own nodes, so a child's "-fly" overrides a
        // parent's "fly" and the result is false; a permission found nowhere is also false.
        collectNodes(ranks, ranks.rank(group), nodes, new HashSet<>());
        Boolean value = nodes.get(permission.toLowerCase(Locale.ROOT));
        return value != null && value;
    }

    private static void collectNodes(RanksModule ranks, Rank rank, Map<String, Boolean> nodes, Set<String> visited) {
        // visited stops inheritance cycles and counts a rank reached twice only once.
        if (rank == null || !visited.add(rank.id())) return;
        for (String parent : rank.inherits()) collectNodes(ranks, ranks.rank(parent), nodes, visited);
        for (String node : rank.permissions()) {
            if (node == null || node.isBlank()) continue;
            if (node.startsWith("-")) nodes.put(node.substring(1).toLowerCase(Locale.ROOT), false);
            else nodes.put(node.toLowerCase(Locale.ROOT), true);
        }
    }

    // Rank permissions cannot be edited through Vault.
    @Override public boolean groupAdd(String world, String group, String permission) { return false; }
    @Override public boolean groupRemove(String world, String group, String permission) { return false; }

    @Override
    public boolean playerInGroup(String world, String player, String group) {
        // The group is lowercased but the rank ids are compared as returned; an offline name
        // yields only the default group.
        return group != null && Arrays.asList(groupsOf(online(player)))
            .contains(group.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean playerInGroup(String world, OfflinePlayer player, String group) {
        return group != null && Arrays.asList(groupsOf(player.getPlayer()))
            .contains(group.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean playerAddGroup(String world, String player, String group) {
        return setGroup(player, group, true);
    }

    @Override
    public boolean playerAddGroup(String world, OfflinePlayer player, String group) {
        return setGroup(player.getName(), group, true);
    }

    @Override
    public boolean playerRemoveGroup(String world, String player, String group) {
        return setGroup(player, group, false);
    }

    @Override
    public boolean playerRemoveGroup(String world, OfflinePlayer player, String group) {
        return setGroup(player.getName(), group, false);
    }

    /**
     * Validates the name and the group, then dispatches a console command built from config on the
     * main thread. True means the command was queued, not that it succeeded. For example, the
     * default template with Steve and VIP gives "rank set Steve vip".
     */
    private boolean setGroup(String player, String group, boolean add) {
        RanksModule ranks = ranks();
        if (ranks == null || player == null || group == null ||
            !SAFE_NAME.matcher(player).matches()) return false;
        String id = group.toLowerCase(Locale.ROOT);
        if (!SAFE_GROUP.matcher(id).matches() || ranks.rank(id) == null) return false;
        // Removal is refused when the player is online and their current rank differs from the
        // group; offline removals skip this check.
        if (!add) {
            Player online = online(player);
            if (online != null && !ranks.rank(online).id().equals(id)) return false;
        }
        String template = module.config().getString(add
            ? "vault.permission.add-group-command" : "vault.permission.remove-group-command",
            add ? "rank set {player} {group}" : "rank reset {player}");
        if (template == null || template.isBlank()) return false;
        String command = template.replace("{player}", player).replace("{group}", id);
        // A leading slash is stripped because dispatchCommand expects the command without it.
        if (command.startsWith("/")) command = command.substring(1);
        // Copied into an effectively final local so the lambda can capture it.
        String line = command;
        sync(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line));
        return true;
    }

    @Override
    public String[] getPlayerGroups(String world, String player) {
        return groupsOf(online(player));
    }

    @Override
    public String[] getPlayerGroups(String world, OfflinePlayer player) {
        return groupsOf(player.getPlayer());
    }

    @Override
    public String getPrimaryGroup(String world, String player) {
        // Element zero is the player's own rank as ordered by groupsOf.
        return groupsOf(online(player))[0];
    }

    @Override
    public String getPrimaryGroup(String world, OfflinePlayer player) {
        return groupsOf(player.getPlayer())[0];
    }

    @Override
    public String[] getGroups() {
        RanksModule ranks = ranks();
        if (ranks == null) return new String[] { "default" };
        List<String> ids = new ArrayList<>();
        // Group order follows sortedRanks.
        for (Rank rank : ranks.sortedRanks()) ids.add(rank.id());
        return ids.toArray(String[]::new);
    }
}
