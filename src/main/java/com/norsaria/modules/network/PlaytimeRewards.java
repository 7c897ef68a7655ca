/*
 * Grants rewards once a player's recorded playtime reaches configured milestones. Milestones are
 * rebuilt from config on each use, with their time strings parsed to seconds and sorted ascending.
 * The module's one-minute timer calls tick, which either auto-claims reached milestones or
 * announces each one once per session. The GUI from open lets players claim reached milestones by
 * hand. A claim is stored as a per-user flag under the milestone id, so both paths share that
 * state and neither grants a milestone twice.
 */
package com.norsaria.modules.network;

import com.norsaria.gui.ItemBuilder;
import com.norsaria.gui.PagedGui;
import com.norsaria.text.Text;
import com.norsaria.user.User;
import com.norsaria.util.Format;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

final class PlaytimeRewards implements Listener {

    /**
     * One number, optional whitespace, and an optional unit letter d, h, m or s; a missing unit
     * counts as minutes.
     */
    private static final Pattern PART = Pattern.compile("(\\d+)\\s*([dhms]?)");
    /**
     * Prefix of the per-user flag that marks a milestone as claimed, followed by the milestone id.
     */
    private static final String SETTING = "network.playtime.";

    record Milestone(String id, long seconds, ConfigurationSection section) {
    }

    private final NetworkModule module;
    /**
     * Keys of the form "uuid:milestoneId" for reminders already sent this session, so the minute
     * timer does not repeat them; entries are cleared on quit or on a GUI claim.
     */
    private final Set<String> notified = new HashSet<>();

    PlaytimeRewards(NetworkModule module) {
        this.module = module;
    }

    private boolean enabled() {
        return module.config().getBoolean("playtime-rewards.enabled", true);
    }

    List<Milestone> milestones() {
        List<Milestone> list = new ArrayList<>();
        ConfigurationSection root = module.config().getConfigurationSection("playtime-rewards.milestones");
        if (root == null) {
            return list;
        }
        for (String id : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(id);
            if (section == null) {
                continue;
            }
            // A missing time defaults to "1h". Entries that parse to zero or fail to parse, such
            // as "0m" or "abc", are left out.
            long seconds = parseTime(section.getString("time", "1h"));
            if (seconds > 0) {
                list.add(new Milestone(id, seconds, section));
            }
        }
        // List.sort is stable, so milestones with equal times keep their config key order.
        list.sort((a, b) -> Long.compare(a.seconds(), b.seconds()));
        return list;
    }

    static long parseTime(String input) {
        if (input == null) {
            return -1;
        }
        // Input is lowercased and spaces removed before matching, and characters outside the
        // pattern are skipped. For example, "1h30m" gives 3600 + 1800 = 5400, "90" gives 5400, and
        // "2d" gives 172800.
        Matcher matcher = PART.matcher(input.toLowerCase(Locale.ROOT).replace(" ", ""));
        long total = 0;
        boolean any = false;
        while (matcher.find()) {
            long value = Long.parseLong(matcher.group(1));
            total += switch (matcher.group(2)) {
                case "d" -> value * 86400L;
                case "h" -> value * 3600L;
                case "s" -> value;
                default -> value * 60L;
            };
            any = true;
        }
        return any ? total : -1;
    }

    private boolean claimed(User user, Milestone milestone) {
        return user.flag(SETTING + milestone.id(), false);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        String prefix = event.getPlayer().getUniqueId() + ":";
        notified.removeIf(key -> key.startsWith(prefix));
    }

    /** Runs periodically from the module. */
    void tick() {
        // Config is re-read on every tick, so enabling, auto-claim and milestone edits take effect
        // without a restart.
        if (!enabled()) {
            return;
        }
        boolean auto = module.config().getBoolean("playtime-rewards.auto-claim", false);
        List<Milestone> milestones = milestones();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.hasPermission("core.playtimerewards")) {
                continue;
            }
            User user = module.plugin().users().get(player);
            long played = user.playtime();
            for (Milestone milestone : milestones) {
                if (played < milestone.seconds() || claimed(user, milestone)) {
                    continue;
                }
                if (auto) {
                    give(player, user, milestone);
                } else if (notified.add(player.getUniqueId() + ":" + milestone.id())) {
                    module.msg(player, "playtime-reached", Text.phParsed("milestone", name(milestone)));
                    module.fx(player, "reminder");
                }
            }
        }
    }

    private String name(Milestone milestone) {
        return milestone.section().getString("display.name", milestone.id());
    }

    private void give(Player player, User user, Milestone milestone) {
        // The flag is set before rewards are handed out, so the milestone counts as claimed even
        // if reward delivery goes wrong.
        user.setFlag(SETTING + milestone.id(), true);
        ConfigurationSection rewards = milestone.section().getConfigurationSection("rewards");
        Rewards.give(module, player, rewards, "milestone", milestone.id());
        module.msg(player, "playtime-claimed", Text.phParsed("milestone", name(milestone)));
        module.fx(player, "claim");
    }

    void open(Player player) {
        if (!enabled()) {
            module.error(player, "playtime-disabled");
            return;
        }
        ConfigurationSection cfg = module.config().getConfigurationSection("gui.playtime");
        if (cfg == null) {
            // A missing GUI section is created empty so the lookups below can use their defaults.
            cfg = module.config().createSection("gui.playtime");
        }
        ConfigurationSection gui = cfg;
        User user = module.plugin().users().get(player);
        final UUID id = player.getUniqueId();
        new PagedGui<>(player, gui.getString("title", "Playtime Rewards"), milestones(),
                milestone -> icon(gui, user, milestone), (milestone, click) -> {
            if (claimed(user, milestone)) {
                module.error(player, "playtime-already");
                return;
            }
            long left = milestone.seconds() - user.playtime();
            if (left > 0) {
                module.error(player, "playtime-locked", Text.ph("remaining", Format.time(left)));
                return;
            }
            give(player, user, milestone);
            // After a manual claim the reminder key is dropped, and the menu is reopened so the
            // icons show the new claimed state.
            notified.remove(id + ":" + milestone.id());
            open(player);
        })
                .decorate(menu -> menu.set(4, ItemBuilder.fromConfig(gui.getConfigurationSection("info"),
                        Text.ph("playtime", Format.time(user.playtime()))).head(player.getName()).build()))
                .open();
        module.fx(player, "open");
    }

    private ItemStack icon(ConfigurationSection gui, User user, Milestone milestone) {
        ConfigurationSection display = milestone.section().getConfigurationSection("display");
        ItemBuilder builder = display == null
                ? ItemBuilder.of(Material.CLOCK).name("<white>" + milestone.id())
                : ItemBuilder.fromConfig(display);
        long played = user.playtime();
        // The state name picks the lore section (claimed, available or locked); without that
        // section the milestone's plain display item is shown.
        String state = claimed(user, milestone) ? "claimed"
                : played >= milestone.seconds() ? "available" : "locked";
        ConfigurationSection cfg = gui.getConfigurationSection(state);
        if (cfg == null) {
            return builder.build();
        }
        // Progress is clamped to between 0 and 1; 1800 seconds played toward a 3600-second
        // milestone gives 0.5 and 50 percent.
        double ratio = Math.max(0.0, Math.min(1.0, (double) played / (double) milestone.seconds()));
        builder.addLore(cfg.getStringList("lore"),
                Text.phParsed("progress", bar(gui.getConfigurationSection("progress-bar"), ratio)),
                Text.ph("percent", (int) Math.floor(ratio * 100)),
                Text.ph("remaining", Format.time(Math.max(0, milestone.seconds() - played))));
        if (cfg.getBoolean("glow")) {
            builder.glow();
        }
        return builder.build();
    }

    private static String bar(ConfigurationSection cfg, double ratio) {
        int length = cfg == null ? 20 : Math.max(1, cfg.getInt("length", 20));
        String filled = cfg == null ? "<green>" : cfg.getString("filled", "<green>");
        String empty = cfg == null ? "<dark_gray>" : cfg.getString("empty", "<dark_gray>");
        String symbol = cfg == null ? "|" : cfg.getString("symbol", "|");
        // Filled segments are rounded. With the default length of 20, a ratio of 0.33 gives 6.6,
        // which rounds to 7 filled and 13 empty segments.
        int full = (int) Math.round(ratio * length);
        return filled + symbol.repeat(full) + empty + symbol.repeat(length - full);
    }
}
