package com.norsaria.modules.network;

import com.norsaria.compat.Compat;
import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;
import com.norsaria.util.Format;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Daily rewards with a streak.
 *
 * <p>Players claim one reward each calendar day (by the module's configured clock), laid out
 * across a small GUI. The GUI shows every day at once with clear state:
 * <ul>
 *   <li><b>Claimed</b> — the day's streak has been collected.</li>
 *   <li><b>Available</b> — the next day in the streak; click to claim.</li>
 *   <li><b>Locked</b> — a later day that cannot be claimed yet.</li>
 * </ul>
 *
 * <p>Streaks survive restarts (stored per player), can tolerate a configurable number of missed
 * days, and either restart or stay on the final day once the cycle completes. The GUI shows a
 * countdown to the next reset.
 *
 * <p>Player data loads asynchronously on join and is cached, so opening the GUI is instant.
 */
final class DailyRewards implements Listener {

    private final NetworkModule module;

    /** Cached player → streak data. */
    static final class Data {
        /** Length of the current streak. */
        int streak;
        /** Epoch-day of the last claim, {@code -1} when never claimed. */
        long lastDay = -1;
        /** Rewards claimed over all time. */
        int total;
    }

    /** How a day renders in the GUI. */
    enum State { CLAIMED, AVAILABLE, LOCKED }

    /** The daily-reward GUI. */
    static final class Menu extends Gui {
        Menu(int rows, String title) {
            super(rows, title);
        }
    }

    /**
     * Only written on the main thread: load hands query results back through runTask before
     * storing them.
     */
    private final Map<UUID, Data> cache = new HashMap<>();

    DailyRewards(NetworkModule module) {
        this.module = module;
    }

    void init() {
        // last_day defaults to -1, which matches Data's never-claimed value.
        module.plugin().database().createTable(
                "CREATE TABLE IF NOT EXISTS network_daily (uuid TEXT PRIMARY KEY,"
                        + " streak INTEGER NOT NULL DEFAULT 0, last_day INTEGER NOT NULL DEFAULT -1,"
                        + " total INTEGER NOT NULL DEFAULT 0)");
        // Pick up anyone who joined before we were ready.
        for (Player player : Bukkit.getOnlinePlayers()) {
            // No reminder here, so re-enabling the module does not notify everyone again.
            load(player, false);
        }
    }

    void shutdown() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Open menus are closed before the cache is cleared, so no stale GUI stays clickable.
            if (Compat.topInventory(player).getHolder() instanceof Menu) {
                player.closeInventory();
            }
        }
        cache.clear();
    }

    private boolean enabled() {
        return module.config().getBoolean("daily.enabled", true);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        load(event.getPlayer(), true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        cache.remove(event.getPlayer().getUniqueId());
    }

    private void load(Player player, boolean remind) {
        UUID id = player.getUniqueId();
        module.plugin().database().queryAsync(
                "SELECT streak, last_day, total FROM network_daily WHERE uuid = ?",
                rs -> {
                    Data data = new Data();
                    data.streak = rs.getInt(1);
                    data.lastDay = rs.getLong(2);
                    data.total = rs.getInt(3);
                    return data;
                },
                id.toString()).thenAccept(rows -> Bukkit.getScheduler().runTask(module.plugin(), () -> {
            // The player may have left, or the module been disabled, while the query ran.
            if (!module.isEnabled() || !player.isOnline()) {
                return;
            }
            // No stored row means a fresh record: streak 0, lastDay -1.
            cache.put(id, rows.isEmpty() ? new Data() : rows.get(0));
            if (remind) {
                remind(player);
            }
        }));
    }

    /** Tells the player, after a short delay, that their reward for today is waiting. */
    private void remind(Player player) {
        if (!enabled() || !module.config().getBoolean("daily.reminder.enabled", true)
                || !player.hasPermission("core.daily")) {
            return;
        }
        // Seconds become ticks at 20 per second, so 5 gives 100. Negative values clamp to 0.
        long delay = Math.max(0, module.config().getLong("daily.reminder.delay-seconds", 5)) * 20L;
        Bukkit.getScheduler().runTaskLater(module.plugin(), () -> {
            Data data = cache.get(player.getUniqueId());
            if (!module.isEnabled() || !player.isOnline() || data == null) {
                return;
            }
            // Reminds only when today's reward is unclaimed.
            if (data.lastDay != today()) {
                module.msg(player, "daily-reminder");
                module.fx(player, "reminder");
            }
        }, delay);
    }

    /** Persists a player's streak. */
    private void save(UUID id, Data data) {
        module.plugin().database().update(
                "INSERT INTO network_daily (uuid, streak, last_day, total) VALUES (?, ?, ?, ?)"
                        + " ON CONFLICT(uuid) DO UPDATE SET streak = excluded.streak,"
                        + " last_day = excluded.last_day, total = excluded.total",
                id.toString(), data.streak, data.lastDay, data.total);
    }

    /** The current calendar day as an epoch-day, using the configured timezone. */
    private long today() {
        // All day comparisons use this zone, so changing it moves the day boundary.
        return LocalDate.now(module.zone()).toEpochDay();
    }

    /** The number of days in the reward cycle. */
    private int cycle() {
        ConfigurationSection days = module.config().getConfigurationSection("daily.days");
        // The cycle length is the number of keys under daily.days, or 0 when the section is
        // missing.
        return days == null ? 0 : days.getKeys(false).size();
    }

    /** Whether the streak stays on the final day once the cycle completes. */
    private boolean stay() {
        return "stay".equalsIgnoreCase(module.config().getString("daily.after-last-day", "restart"));
    }

    /** Whether a player's streak is still alive as of today. */
    private boolean continues(Data data) {
        if (data.lastDay < 0 || data.streak <= 0) {
            return false;
        }
        long gap = today() - data.lastDay;
        int grace = Math.max(0, module.config().getInt("daily.grace-days", 0));
        // gap 0 or 1 keeps the streak alive. With grace-days 2, a gap of up to 3 (two missed days)
        // still counts.
        return gap <= 1 + grace;
    }

    /** The reward number a player has claimed up to for the current cycle. */
    private int done(Data data) {
        // At least 1, so the modulo below never divides by zero.
        int cycle = Math.max(1, cycle());
        if (data.lastDay == today()) {
            // Claimed today. In restart mode, with cycle 7, streak 7 maps to 7 and streak 8 maps
            // back to 1. Stay mode caps the value at the cycle.
            return stay() ? Math.min(data.streak, cycle) : ((data.streak - 1) % cycle) + 1;
        }
        int effective = continues(data) ? data.streak : 0;
        // Not claimed today. In restart mode, streak 7 of cycle 7 gives 0, so day 1 is next. Stay
        // mode caps at cycle-1, keeping the final day claimable; streak 10 gives 6.
        return stay() ? Math.min(effective, cycle - 1) : effective % cycle;
    }

    private State state(Data data, int day) {
        int done = done(data);
        if (day <= done) {
            return State.CLAIMED;
        }
        // Only the next day is available, and only if nothing was claimed today.
        if (day == done + 1 && data.lastDay != today()) {
            return State.AVAILABLE;
        }
        return State.LOCKED;
    }

    /** Time remaining until the streak window next resets (midnight in the configured timezone). */
    private String untilReset() {
        ZonedDateTime now = ZonedDateTime.now(module.zone());
        // atStartOfDay with a zone picks the first valid instant of the day, even when a clock
        // change skips midnight.
        ZonedDateTime midnight = now.toLocalDate().plusDays(1).atStartOfDay(module.zone());
        return Format.time(Duration.between(now, midnight).getSeconds());
    }

    /** Claims {@code day} for {@code player}. */
    private void claim(Player player, int day) {
        Data data = cache.get(player.getUniqueId());
        if (data == null) {
            module.error(player, "daily-loading");
            return;
        }
        // Checked before the state check so the player sees the reset countdown instead of the
        // locked message.
        if (data.lastDay == today()) {
            module.error(player, "daily-already", Text.ph("reset", untilReset()));
            return;
        }
        if (state(data, day) != State.AVAILABLE) {
            module.error(player, "daily-locked");
            return;
        }

        // Both values are taken before lastDay moves to today. After that, continues would always
        // return true.
        boolean lost = data.streak > 0 && !continues(data);
        data.streak = continues(data) ? data.streak + 1 : 1;
        data.lastDay = today();
        data.total++;
        save(player.getUniqueId(), data);

        if (lost) {
            module.msg(player, "daily-streak-lost");
        }
        Rewards.give(module, player,
                module.config().getConfigurationSection("daily.days." + key(day) + ".rewards"),
                "day", String.valueOf(day), "streak", String.valueOf(data.streak));
        module.msg(player, "daily-claimed", Text.ph("day", day), Text.ph("streak", data.streak));
        module.fx(player, "claim");
        // Reopens the GUI so the new states render.
        open(player);
    }

    /** The config key for a 1-based {@code day} inside the cycle. */
    private String key(int day) {
        ConfigurationSection days = module.config().getConfigurationSection("daily.days");
        if (days == null) {
            return String.valueOf(day);
        }
        List<String> keys = new ArrayList<>(days.getKeys(false));
        // A day maps to the day-th key in config order. Out of range, it falls back to the number
        // itself.
        return day >= 1 && day <= keys.size() ? keys.get(day - 1) : String.valueOf(day);
    }

    /** Resets a player's streak (admin command). */
    void reset(CommandSender sender, UUID id, String name) {
        // The cached copy is reset in place so claims see it without a reload. total is kept.
        Data data = cache.get(id);
        if (data != null) {
            data.streak = 0;
            data.lastDay = -1;
        }
        module.plugin().database().update(
                "UPDATE network_daily SET streak = 0, last_day = -1 WHERE uuid = ?", id.toString());
        module.msg(sender, "daily-reset-done", Text.ph("player", name));
    }

    // --------------------------------------------------------------------------------- GUI

    /** Opens the daily-reward GUI for {@code player}. */
    void open(Player player) {
        if (!enabled()) {
            module.error(player, "daily-disabled");
            return;
        }
        Data data = cache.get(player.getUniqueId());
        if (data == null) {
            module.error(player, "daily-loading");
            return;
        }

        ConfigurationSection gui = module.config().getConfigurationSection("gui.daily");
        if (gui == null) {
            // An empty section lets every lookup below fall back to its default.
            gui = module.config().createSection("gui.daily");
        }
        // Clamped to the 1 to 6 rows a chest GUI can have.
        int rows = Math.max(1, Math.min(6, gui.getInt("rows", 3)));
        Menu menu = new Menu(rows, gui.getString("title", "Daily Rewards"));
        menu.fill(ItemBuilder.pane(Material.BLACK_STAINED_GLASS_PANE));
        menu.border(ItemBuilder.pane(Material.PURPLE_STAINED_GLASS_PANE));

        List<Integer> slots = NetworkModule.ints(gui.getList("slots", List.of(10, 11, 12, 13, 14, 15, 16)));
        int cycle = cycle();

        // Days without a configured slot are not shown.
        for (int day = 1; day <= cycle && day <= slots.size(); day++) {
            State state = state(data, day);
            int slot = slots.get(day - 1);
            // The loop variable is not effectively final, so the lambda needs this copy.
            int target = day;
            // state is a snapshot taken when the GUI opens. claim re-checks against the current
            // data.
            menu.set(slot, icon(gui, day, state), event -> {
                if (state == State.AVAILABLE) {
                    claim(player, target);
                } else {
                    module.fx(player, "click");
                    if (state == State.CLAIMED || data.lastDay == today()) {
                        module.error(player, "daily-already", Text.ph("reset", untilReset()));
                    } else {
                        module.error(player, "daily-locked");
                    }
                }
            });
        }

        int infoSlot = gui.getInt("info-slot", 22);
        if (infoSlot >= 0 && infoSlot < menu.size()) {
            // Shows 0 once the streak has lapsed, but keeps today's streak right after a claim.
            int streak = continues(data) || data.lastDay == today() ? data.streak : 0;
            menu.set(infoSlot, ItemBuilder.fromConfig(gui.getConfigurationSection("info"),
                    Text.ph("streak", streak), Text.ph("total", data.total),
                    Text.ph("reset", untilReset())).build());
        }

        menu.open(player);
        module.fx(player, "open");
    }

    /** Renders one day's icon and overlays its state. */
    private ItemStack icon(ConfigurationSection gui, int day, State state) {
        ConfigurationSection display =
                module.config().getConfigurationSection("daily.days." + key(day) + ".display");
        ItemBuilder item = display == null
                ? ItemBuilder.of(Material.CHEST).name("<white>Day " + day)
                : ItemBuilder.fromConfig(display);

        // State sections are keyed claimed, available and locked.
        ConfigurationSection state_ = gui.getConfigurationSection(state.name().toLowerCase());
        if (state_ != null) {
            item.addLore(state_.getStringList("lore"));
            if (state_.getBoolean("glow")) {
                item.glow();
            }
            String material = state_.getString("material", "");
            Material override = material == null || material.isEmpty() ? null : Material.matchMaterial(material);
            // The stack size shows the day number, capped at 64.
            ItemStack built = item.amount(Math.min(64, day)).build();
            // Unknown materials, and materials with no item form, leave the configured item as it
            // is.
            return override == null || !override.isItem() ? built : built.withType(override);
        }
        return item.amount(Math.min(64, day)).build();
    }
}
