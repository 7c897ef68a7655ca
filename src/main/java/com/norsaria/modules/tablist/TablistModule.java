/*
 * Drives each online player's player list. A one-tick repeating timer advances the header and
 * footer frame indices, each on its own interval, and every update-interval ticks it re-renders
 * every player's list name, list order and team entry. onEnable reads all settings, registers the
 * listener, installs teamEntry as the TeamSync provider and force-refreshes players already
 * online. onDisable clears that provider and resets names, header, footer and order. Frames that
 * Placeholders.dynamic rejects are parsed once and cached by their raw text. The last list name
 * sent to each player is remembered so an unchanged one is not resent.
 */
package com.norsaria.modules.tablist;

import com.norsaria.NorsaRia;
import com.norsaria.compat.Compat;
import com.norsaria.module.Module;
import com.norsaria.modules.scoreboard.Placeholders;
import com.norsaria.modules.scoreboard.TeamSync;
import com.norsaria.text.Text;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Animated tab header/footer, rank-sorted player list, an optional list-name and team-based
 * sorted nametags. Shares the placeholder registry with the scoreboard module and re-renders
 * the frames on its own timing.
 */
public final class TablistModule extends Module implements Listener {

    private List<String> headerFrames, footerFrames;
    /**
     * All three intervals count timer runs and are clamped to at least 1 in onEnable, so the
     * modulo checks in tick never divide by zero.
     */
    private int headerInterval, footerInterval, updateInterval;

    private boolean listNames;
    private String listFormat;

    /**
     * listOrder is true only when the config allows it and Compat reports that player list order
     * is available on this server.
     */
    private boolean sorting, listOrder;

    private boolean nametags;
    private String nametagPrefix, nametagSuffix;
    private boolean nametagColor;
    private boolean hideNametags;

    private Placeholders.Settings settings;

    /** Frames without dynamic placeholders are the same for every player - parse each once. */
    private final Map<String, Component> staticCache = new HashMap<>();
    /**
     * Holds the last list name sent per player UUID; entries are dropped on quit and cleared on
     * disable.
     */
    private final Map<UUID, Component> lastNames = new HashMap<>();

    /**
     * Frame indices wrap modulo their frame counts; tick counts timer runs.
     */
    private int headerFrame, footerFrame;
    private long tick;

    public TablistModule(NorsaRia plugin) {
        super(plugin, "tablist");
    }

    @Override
    public String displayName() {
        return "Tablist";
    }

    @Override
    public String description() {
        return "Animated tab header/footer, rank sorting and nametags";
    }

    @Override
    public Material icon() {
        return Material.OAK_SIGN;
    }

    @Override
    protected void onEnable() {
        Placeholders.resetPapi();
        settings = Placeholders.Settings.from(config().getConfigurationSection("placeholders"));

        headerFrames = frames("header");
        footerFrames = frames("footer");
        headerInterval = Math.max(1, config().getInt("header.interval", 5));
        footerInterval = Math.max(1, config().getInt("footer.interval", 5));
        updateInterval = Math.max(1, config().getInt("update-interval", 20));

        listNames = config().getBoolean("list-name.enabled", true);
        listFormat = config().getString("list-name.format", "<rank><name><tag>");

        sorting = config().getBoolean("sorting.enabled", true);
        // If the platform lacks list order, the order is never set, even when the config enables
        // it.
        listOrder = config().getBoolean("sorting.use-list-order", true) && Compat.hasPlayerListOrder();

        nametags = config().getBoolean("nametag.enabled", true);
        nametagPrefix = config().getString("nametag.prefix", "<rank>");
        nametagSuffix = config().getString("nametag.suffix", "<tag>");
        nametagColor = config().getBoolean("nametag.color-name", true);
        hideNametags = config().getBoolean("nametag.hide", false);

        listen(this);
        // Must be installed before the refresh loop below, because refresh calls TeamSync.update,
        // which builds entries through teamEntry.
        TeamSync.provider(this::teamEntry);

        for (Player player : Bukkit.getOnlinePlayers()) {
            refresh(player, true);
        }
        // Runs every tick after a one-tick delay; tick decides which work is due.
        timer(this::tick, 1L, 1L);
    }

    @Override
    protected void onDisable() {
        TeamSync.provider(null);
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.playerListName(null);
            player.sendPlayerListHeaderAndFooter(Component.empty(), Component.empty());
            // Resets the list order to 0 only when this module was setting it.
            if (listOrder) Compat.playerListOrder(player, 0);
        }
        lastNames.clear();
        staticCache.clear();
    }

    private List<String> frames(String path) {
        List<String> frames = config().getStringList(path + ".frames");
        // Accepts a single string as well as a list; if neither is present the list is empty and
        // that side renders as an empty component.
        if (frames.isEmpty() && config().isString(path + ".frames")) {
            frames = List.of(config().getString(path + ".frames"));
        }
        return frames;
    }

    private void tick() {
        tick++;
        // With headerInterval 5 and three frames, ticks 5, 10 and 15 move the index 0→1→2→0.
        boolean headerDue = !headerFrames.isEmpty() && tick % headerInterval == 0;
        boolean footerDue = !footerFrames.isEmpty() && tick % footerInterval == 0;
        if (headerDue) headerFrame = (headerFrame + 1) % headerFrames.size();
        if (footerDue) footerFrame = (footerFrame + 1) % footerFrames.size();
        boolean namesDue = tick % updateInterval == 0;
        // Returns early on ticks when nothing is due, so no per-player work happens.
        if (!headerDue && !footerDue && !namesDue) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Header and footer are re-rendered whenever anything is due, so their placeholders
            // also refresh at the names interval.
            if (headerDue || footerDue || namesDue) sendHeaderFooter(player);
            if (namesDue) refresh(player, false);
        }
    }

    private void sendHeaderFooter(Player player) {
        TagResolver resolver = Placeholders.of(player, settings);
        // An empty frame list yields an empty component; otherwise the current index is taken
        // modulo the list size.
        Component header = headerFrames.isEmpty() ? Component.empty()
                : parse(player, headerFrames.get(headerFrame % headerFrames.size()), resolver);
        Component footer = footerFrames.isEmpty() ? Component.empty()
                : parse(player, footerFrames.get(footerFrame % footerFrames.size()), resolver);
        player.sendPlayerListHeaderAndFooter(header, footer);
    }

    private Component parse(Player player, String raw, TagResolver resolver) {
        if (!Placeholders.dynamic(raw)) {
            // Static frames are parsed without the player's resolver and shared by all players.
            return staticCache.computeIfAbsent(raw, Text::parse);
        }
        // Placeholders.papi is applied to the raw text first, and the result is then parsed with
        // the per-player resolver.
        return Text.parse(Placeholders.papi(player, raw), resolver);
    }

    /** Re-render a player's list name + sort order + nametag (on join and periodically). */
    public void refresh(Player player, boolean force) {
        if (listNames) {
            Component name = Text.parse(Placeholders.papi(player, listFormat), Placeholders.of(player, settings));
            // force skips the comparison; a missing cache entry compares as null, so the first
            // render is always sent.
            if (force || !Objects.equals(lastNames.get(player.getUniqueId()), name)) {
                lastNames.put(player.getUniqueId(), name);
                player.playerListName(name);
            }
        }
        if (sorting && listOrder) {
            int weight = plugin.prefixes().weight(player);
            // The order is written only when it differs from the weight, and negative weights are
            // stored as 0.
            if (Compat.playerListOrder(player) != weight) {
                Compat.playerListOrder(player, Math.max(0, weight));
            }
        }
        // Runs whatever the flags are, so the team entry is rebuilt on every refresh.
        TeamSync.update(player);

        // Unforced refreshes leave header and footer to tick.
        if (force) sendHeaderFooter(player);
    }

    private TeamSync.Entry teamEntry(Player player) {
        // Clamping to 0..9999 keeps the sort key at exactly four digits.
        int weight = Math.max(0, Math.min(9999, plugin.prefixes().weight(player)));
        // Inverts the weight so higher ranks sort first by team name: weight 100 gives 9899 and
        // weight 5 gives 9994. With sorting off, every key is 0000, so teams differ only by player
        // name.
        String sortKey = sorting ? String.format("%04d", 9999 - weight) : "0000";
        // Appending the player name gives each player a separate team.
        String team = "cots" + sortKey + player.getName();
        Component prefix = Component.empty();
        Component suffix = Component.empty();
        // Stays null when nametags or name coloring are disabled.
        NamedTextColor color = null;
        if (nametags) {
            TagResolver resolver = Placeholders.of(player, settings);
            prefix = Text.parse(Placeholders.papi(player, nametagPrefix), resolver);
            suffix = Text.parse(Placeholders.papi(player, nametagSuffix), resolver);
            if (nametagColor) color = nameColor(player);
        }
        return new TeamSync.Entry(team, prefix, suffix, color, hideNametags);
    }

    private NamedTextColor nameColor(Player player) {
        String style = plugin.prefixes().nameStyle(player);
        if (style == null || style.isEmpty()) return NamedTextColor.WHITE;
        // The appended character gives the style tags text to wrap, and nearestTo maps an RGB
        // color to the closest named color.
        TextColor color = firstColor(Text.parseNoCaps(style + "x"));
        return color == null ? NamedTextColor.WHITE : NamedTextColor.nearestTo(color);
    }

    /**
     * Depth-first search that returns a node's own color before looking at its children.
     */
    private static TextColor firstColor(Component component) {
        if (component.color() != null) return component.color();
        for (Component child : component.children()) {
            TextColor found = firstColor(child);
            if (found != null) return found;
        }
        return null;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        refresh(event.getPlayer(), true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Drops the player's team and cached list name.
        TeamSync.remove(event.getPlayer());
        lastNames.remove(event.getPlayer().getUniqueId());
    }
}
