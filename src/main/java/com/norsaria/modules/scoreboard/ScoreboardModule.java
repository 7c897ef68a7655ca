package com.norsaria.modules.scoreboard;

import com.norsaria.NorsaRia;
import com.norsaria.text.Text;
import com.norsaria.user.User;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The animated per-player sidebar: a private scoreboard per player, per-world layouts, animated title
 * frames and placeholder lines refreshed on the update-interval.
 *
 * <p>Runtime is one 1-tick task that advances title frames on each layout's own cadence and rebuilds
 * lines every update-interval.
 */
public final class ScoreboardModule extends com.norsaria.module.Module implements Listener {

    /** User flag marking a player's sidebar as hidden. */
    static final String HIDDEN_FLAG = "scoreboard.hidden";

    private record Layout(
            String id,
            List<String> worlds,
            List<String> titleFrames,
            int titleInterval,
            List<String> lines
    ) {
    }

    private final Map<UUID, PlayerBoard> boards = new HashMap<>();
    /** Insertion-ordered so the first matching world rule wins deterministically. */
    private final Map<String, Layout> layouts = new LinkedHashMap<>();
    /** Cache for lines with no placeholders — same built component instance for the whole session. */
    private final Map<String, Component> staticCache = new HashMap<>();
    private Layout fallback;
    private List<String> disabledWorlds = List.of();
    private Placeholders.Settings settings;
    private int updateInterval;
    private boolean defaultVisible;
    private long tick;

    public ScoreboardModule(NorsaRia plugin) {
        super(plugin, "scoreboard");
    }

    @Override
    public String displayName() {
        return "Scoreboard";
    }

    @Override
    public String description() {
        return "Animated per-player sidebar dashboard";
    }

    @Override
    public Material icon() {
        return Material.PAINTING;
    }

    @Override
    protected void onEnable() {
        load();
        listen(this);
        command("sb")
                .aliases("scoreboard", "togglesb", "sidebar")
                .permission("core.scoreboard")
                .playerOnly()
                .description("Toggle your scoreboard")
                .executor(this::execute)
                .completer((sender, args) -> args.length == 1 ? List.of("toggle", "on", "off") : List.of())
                .register();
        // Players already online when the module enables would otherwise have no board until they
        // rejoin.
        for (Player player : Bukkit.getOnlinePlayers()) {
            create(player);
        }
        // Runs every tick; tick() decides which boards do real work.
        timer(this::tick, 1L, 1L);
    }

    @Override
    protected void onDisable() {
        boards.values().forEach(PlayerBoard::destroy);
        boards.clear();
        staticCache.clear();
    }

    // region config

    private void load() {
        ConfigurationSection config = config();
        // The PlaceholderAPI lookup is redone on every load, so a later-enabled PlaceholderAPI
        // gets picked up.
        Placeholders.resetPapi();
        settings = Placeholders.Settings.from(config.getConfigurationSection("placeholders"));
        // At least 1, because tick() takes a modulo by this value.
        updateInterval = Math.max(1, config.getInt("update-interval", 20));
        defaultVisible = config.getBoolean("default-visible", true);
        disabledWorlds = config.getStringList("disabled-worlds");

        List<String> globalFrames = config.getStringList("title.frames");
        if (globalFrames.isEmpty()) {
            // A single title.text becomes a one-frame animation.
            globalFrames = List.of(config.getString("title.text", "<gradient:#a855f7:#ec4899><b>SMP</b>"));
        }
        int globalInterval = Math.max(1, config.getInt("title.interval", 3));

        layouts.clear();
        fallback = null;
        ConfigurationSection boardsSection = config.getConfigurationSection("boards");
        if (boardsSection != null) {
            for (String id : boardsSection.getKeys(false)) {
                ConfigurationSection board = boardsSection.getConfigurationSection(id);
                if (board == null) {
                    continue;
                }
                List<String> frames = board.getStringList("title.frames");
                // `title: <single string>` is a one-frame animation.
                if (frames.isEmpty() && board.isString("title")) {
                    frames = List.of(board.getString("title"));
                }
                Layout layout = new Layout(
                        id,
                        board.getStringList("worlds"),
                        frames.isEmpty() ? globalFrames : frames,
                        frames.isEmpty() ? globalInterval : Math.max(1, board.getInt("title.interval", globalInterval)),
                        board.getStringList("lines"));
                // Keys are lower-cased, while boards keep the id's original case, so tick()
                // lower-cases before looking up.
                layouts.put(id.toLowerCase(Locale.ROOT), layout);
                // A world-less layout is the any-world default; the explicitly-named "default" wins ties.
                if (layout.worlds().isEmpty() && (fallback == null || id.equalsIgnoreCase("default"))) {
                    fallback = layout;
                }
            }
        }
        if (fallback == null) {
            // A placeholder fallback, so layoutFor() never returns null.
            fallback = new Layout("default", List.of(), globalFrames, globalInterval,
                    List.of("<gray>Edit <white>modules/scoreboard.yml"));
        }
    }

    // endregion

    // region command

    private void execute(CommandSender sender, String label, String[] args) {
        Player player = (Player) sender;
        User user = plugin.users().get(player);
        // The flag means hidden. Its default is !defaultVisible, so a player who never toggled
        // follows the config.
        boolean visible = !user.flag(HIDDEN_FLAG, !defaultVisible);
        String action = args.length == 0 ? "toggle" : args[0].toLowerCase(Locale.ROOT);
        boolean next;
        switch (action) {
            case "on", "show" -> next = true;
            case "off", "hide" -> next = false;
            case "toggle" -> next = !visible;
            default -> {
                msg(player, "usage", Text.ph("label", label));
                return;
            }
        }
        // Stored inverted, as hidden = !next.
        user.setFlag(HIDDEN_FLAG, !next);
        refresh(player);
        msg(player, next ? "enabled" : "disabled");
        Fx.sound(player, config().getString(next ? "sounds.enable" : "sounds.disable",
                "ui.button.click"), 0.7f, next ? 1.4f : 0.8f);
    }

    // endregion

    // region boards

    /** Gives {@code player} a fresh board and renders it. Stale boards (reload mid-session) are replaced. */
    private void create(Player player) {
        // The old board is removed and destroyed first, so its scoreboard is unhooked before the
        // new one is set.
        PlayerBoard stale = boards.remove(player.getUniqueId());
        if (stale != null) {
            stale.destroy();
        }
        PlayerBoard board = new PlayerBoard(player);
        boards.put(player.getUniqueId(), board);
        refresh(player);
    }

    /** Re-evaluates visibility and renders the right layout immediately — called on join/world/toggle. */
    public void refresh(Player player) {
        PlayerBoard board = boards.get(player.getUniqueId());
        if (board == null) {
            return;
        }
        boolean visible = shouldShow(player);
        // Layout and render happen before the sidebar is shown, so the first visible frame is
        // already filled.
        if (visible) {
            Layout layout = layoutFor(player);
            board.layout(layout.id());
            render(board, layout, true);
        }
        board.visible(visible);
    }

    private boolean shouldShow(Player player) {
        if (Placeholders.worldMatches(player.getWorld().getName(), disabledWorlds)) {
            return false;
        }
        User user = plugin.users().getIfLoaded(player.getUniqueId());
        // A user who is not loaded yet follows default-visible.
        return user == null ? defaultVisible : !user.flag(HIDDEN_FLAG, !defaultVisible);
    }

    private Layout layoutFor(Player player) {
        String world = player.getWorld().getName();
        for (Layout layout : layouts.values()) {
            // World-less layouts are skipped here and reached only through fallback. The first
            // matching layout in config order wins.
            if (!layout.worlds().isEmpty() && Placeholders.worldMatches(world, layout.worlds())) {
                return layout;
            }
        }
        return fallback;
    }

    // endregion

    // region ticking

    /**
     * The only repeating pass: each player's board advances its own title frame on the layout's own
     * cadence and rebuilds its lines on the global update-interval.
     */
    private void tick() {
        tick += 1;
        // With update-interval 20, lines are rebuilt on ticks 20, 40, 60 and so on.
        boolean updateLines = tick % updateInterval == 0;
        for (PlayerBoard board : boards.values()) {
            Player player = board.player();
            // Offline players keep their board until the quit event removes it; they are only
            // skipped here.
            if (!player.isOnline()) {
                continue;
            }
            if (!board.visible()) {
                // Hidden boards do not animate; every update-interval they are re-checked and get a full
                // refresh once they should be shown again.
                if (updateLines && shouldShow(player)) {
                    refresh(player);
                }
                continue;
            }
            // If a reload removed the board's layout, the fallback is used instead.
            Layout layout = layouts.getOrDefault(board.layout().toLowerCase(Locale.ROOT), fallback);
            boolean updateTitle = tick % layout.titleInterval() == 0;
            if (updateTitle) {
                // The frame advances before render, so render() draws the new frame.
                board.nextTitleFrame(layout.titleFrames().size());
            }
            if (!updateTitle && !updateLines) {
                continue;
            }
            render(board, layout, updateLines);
        }
    }

    private void render(PlayerBoard board, Layout layout, boolean lines) {
        Player player = board.player();
        TagResolver resolver = Placeholders.of(player, settings);
        List<String> frames = layout.titleFrames();
        if (!frames.isEmpty()) {
            // The modulo keeps the index in range if the frame list became shorter after a reload.
            board.title(parse(player, frames.get(board.titleFrame() % frames.size()), resolver));
        }
        if (!lines) {
            return;
        }
        List<Component> rendered = new ArrayList<>(layout.lines().size());
        for (String raw : layout.lines()) {
            rendered.add(parse(player, raw, resolver));
        }
        board.lines(rendered);
    }

    /**
     * Static lines (no placeholder / no PAPI) return a cached component; dynamic lines resolve
     * PlaceholderAPI first, then MiniMessage with the built-ins.
     */
    private Component parse(Player player, String raw, TagResolver resolver) {
        if (!Placeholders.dynamic(raw)) {
            // Keyed by the raw line text, so identical static lines share one component across all
            // layouts.
            return staticCache.computeIfAbsent(raw, Text::parse);
        }
        return Text.parse(Placeholders.papi(player, raw), resolver);
    }

    // endregion

    // region events

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // MONITOR priority runs after every other join handler.
        create(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // The board is removed from the map before it is destroyed, so the next tick never sees a
        // destroyed board.
        PlayerBoard board = boards.remove(event.getPlayer().getUniqueId());
        if (board != null) {
            board.destroy();
        }
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // Immediate re-pick: disabled-world rules and layout swaps apply on arrival, not a tick later.
        refresh(event.getPlayer());
    }

    // endregion
}
