/*
 * Provides the /stats and /settings menus. /stats shows the viewer's own profile, or, with
 * core.stats.others, a named player resolved through the module's lookupUser. It builds one
 * placeholder set from that User and uses it for the title and every configured item. /settings
 * shows each visible boolean user flag as a toggle item; a click flips the stored flag and redraws
 * all toggles in the same Gui. Both menus use decorate for the fill and border panes and
 * closeButton for an optional close slot.
 */
package com.norsaria.modules.utility;

import com.norsaria.NorsaRia;
import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;
import com.norsaria.user.User;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;

import java.util.List;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.SkullMeta;

final class UtilityMenus {

    private final UtilityModule module;
    private final NorsaRia plugin;

    UtilityMenus(UtilityModule module) {
        this.module = module;
        this.plugin = module.plugin();
    }

    void register() {
        module.cmd("stats", "core.stats")
                .aliases("profile")
                .playerOnly()
                .executor((sender, label, args) -> {
                    Player player = (Player) sender;
                    // With no argument, players see their own stats without needing the others
                    // permission.
                    if (args.length == 0) {
                        openStats(player, plugin.users().get(player));
                        return;
                    }
                    if (!player.hasPermission("core.stats.others")) {
                        module.noPermission(player);
                        return;
                    }
                    // lookupUser may call back a tick or more later, after a storage load, which
                    // is why openStats first checks that the viewer is still online.
                    module.lookupUser(player, args[0], user -> openStats(player, user));
                })
                .completer((sender, args) -> args.length == 1 && sender.hasPermission("core.stats.others")
                        ? module.visibleNames(sender) : List.of())
                .register();

        module.cmd("settings", "core.settings")
                .aliases("prefs", "toggles")
                .playerOnly()
                .executor((sender, label, args) -> openSettings((Player) sender))
                .completer((sender, args) -> List.of())
                .register();
    }

    private void openStats(Player viewer, User user) {
        // Guards the delayed path from lookupUser: the viewer may have quit while the user was
        // loading.
        if (!viewer.isOnline()) return;
        ConfigurationSection config = module.config().getConfigurationSection("stats-gui");
        if (config == null) return;

        Player live = Bukkit.getPlayer(user.uuid());
        // A vanished player the viewer may not see is reported as offline, matching how lookups
        // treat them.
        boolean online = live != null && !module.hiddenFrom(live, viewer);
        // The same resolvers serve the Gui title and every item, so each placeholder here is
        // usable in both. The status placeholder is parsed as markup and falls back to an empty
        // string.
        TagResolver[] placeholders = {
                Text.ph("player", user.name()),
                Text.ph("kills", Format.number(user.kills())),
                Text.ph("deaths", Format.number(user.deaths())),
                Text.ph("kdr", user.kdr()),
                Text.ph("streak", user.streak()),
                Text.ph("best_streak", user.bestStreak()),
                Text.ph("playtime", Format.time(user.playtime())),
                Text.ph("balance", plugin.economy().format(user.balance())),
                Text.ph("first_join", module.date(user.firstJoin())),
                Text.phParsed("status", module.config().getString(online ? "stats-gui.status-online"
                        : "stats-gui.status-offline", "")),
        };

        Gui gui = new Gui(config.getInt("rows", 4), config.getString("title", "Stats"), placeholders);
        decorate(gui, config);

        ConfigurationSection items = config.getConfigurationSection("items");
        if (items != null) {
            for (String key : items.getKeys(false)) {
                ConfigurationSection item = items.getConfigurationSection(key);
                if (item == null) continue;
                ItemBuilder builder = ItemBuilder.fromConfig(item, placeholders);
                // player-head only changes the item when its meta is a SkullMeta, meaning the
                // configured material must already be a player head.
                if (item.getBoolean("player-head")) {
                    builder.meta(meta -> {
                        if (meta instanceof SkullMeta skull) {
                            skull.setOwningPlayer(Bukkit.getOfflinePlayer(user.uuid()));
                        }
                    });
                }
                // An item without a slot key lands in slot 0.
                gui.set(item.getInt("slot"), builder.build());
            }
        }

        closeButton(gui, config, viewer);
        gui.open(viewer);
        module.play(viewer, "open");
        Fx.spawn(viewer.getLocation().add(0, 1, 0), Particle.ENCHANT, 30, 0.5, 0.5);
    }

    private void openSettings(Player player) {
        ConfigurationSection config = module.config().getConfigurationSection("settings-gui");
        if (config == null) return;
        Gui gui = new Gui(config.getInt("rows", 4), config.getString("title", "Settings"));
        decorate(gui, config);
        renderToggles(gui, config, player);
        closeButton(gui, config, player);
        gui.open(player);
        module.play(player, "open");
    }

    /**
     * Skips toggles that are disabled or whose non-empty permission the player lacks. The stored
     * flag name defaults to the section key, and on-value inverts the display: with on-value
     * false, a stored false shows as ON.
     */
    private void renderToggles(Gui gui, ConfigurationSection config, Player player) {
        ConfigurationSection toggles = config.getConfigurationSection("toggles");
        if (toggles == null) return;
        User user = plugin.users().get(player);
        for (String key : toggles.getKeys(false)) {
            ConfigurationSection toggle = toggles.getConfigurationSection(key);
            if (toggle == null || !toggle.getBoolean("enabled", true)) continue;
            String permission = toggle.getString("permission", "");
            if (permission != null && !permission.isEmpty() && !player.hasPermission(permission)) continue;

            String flag = toggle.getString("key", key);
            boolean onValue = toggle.getBoolean("on-value", true);
            // Example: with default true, on-value true and no stored flag, value is true, so isOn
            // is true, the status-on text is used and the glint is shown.
            boolean value = user.flag(flag, toggle.getBoolean("default", true));
            boolean isOn = value == onValue;
            var status = Text.phParsed("status", config.getString(isOn ? "status-on" : "status-off",
                    isOn ? "ON" : "OFF"));
            ItemBuilder builder = ItemBuilder.fromConfig(toggle, status).meta(meta -> meta.setEnchantmentGlintOverride(isOn));
            // material-on and material-off override the item type for the current state; when the
            // name is missing or unresolved, the configured material stays.
            Material stateIcon = ItemBuilder.material(toggle.getString(isOn ? "material-on" : "material-off"), null);
            if (stateIcon != null) builder = ItemBuilder.of(builder.build().withType(stateIcon));

            gui.set(toggle.getInt("slot"), builder.build(), event -> {
                // The flag is read again at click time instead of using the captured value, so a
                // handler from an older render still flips the current state.
                boolean next = !user.flag(flag, toggle.getBoolean("default", true));
                user.setFlag(flag, next);
                boolean nextOn = next == onValue;
                module.play(player, nextOn ? "toggle-on" : "toggle-off");
                Fx.spawn(player.getLocation().add(0, 1, 0), nextOn ? Particle.HAPPY_VILLAGER : Particle.SMOKE,
                        10, 0.4, 0.01);
                module.msg(player, nextOn ? "setting-on" : "setting-off",
                        Text.phParsed("setting", toggle.getString("display", key)));
                // Redrawing sets each visible toggle's slot again with a fresh status, icon and
                // click handler.
                renderToggles(gui, config, player);
            });
        }
    }

    private static void decorate(Gui gui, ConfigurationSection config) {
        // The fill defaults to black panes; a border is drawn only when one is configured, with
        // purple panes as the fallback material.
        gui.fill(ItemBuilder.pane(ItemBuilder.material(config.getString("fill"), Material.BLACK_STAINED_GLASS_PANE)));
        String border = config.getString("border", "");
        if (border != null && !border.isEmpty()) {
            gui.border(ItemBuilder.pane(ItemBuilder.material(border, Material.PURPLE_STAINED_GLASS_PANE)));
        }
    }

    private void closeButton(Gui gui, ConfigurationSection config, Player viewer) {
        ConfigurationSection close = config.getConfigurationSection("close");
        if (close == null) return;
        // The default slot is size minus 5; for a 36-slot, four-row menu that is 31, the middle of
        // the bottom row.
        gui.set(close.getInt("slot", gui.size() - 5), ItemBuilder.fromConfig(close).build(), event -> {
            viewer.closeInventory();
            module.play(viewer, "close");
        });
    }
}
