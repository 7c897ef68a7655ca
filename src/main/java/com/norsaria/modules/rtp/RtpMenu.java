/*
 * Builds a new random-teleport chest menu from the gui config section each time it opens. The
 * cooldown, the balance and each world's status are read once while the menu is built. They fill
 * the placeholders of the info and world items and are captured by the click handlers. Clicking a
 * usable world closes the menu and hands off to module.start; any other world click plays an error
 * sound and sends a status message.
 */
package com.norsaria.modules.rtp;

import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;
import com.norsaria.util.Format;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Builds the rtp GUI from config. */
final class RtpMenu {

    private final RtpModule module;

    RtpMenu(RtpModule module) {
        this.module = module;
    }

    void open(Player player) {
        ConfigurationSection gui = module.config().getConfigurationSection("gui");
        // Without a gui section, no menu is opened at all.
        if (gui == null) return;

        // Rows are clamped to the range 1–6, e.g. 0 becomes 1 and 8 becomes 6.
        int rows = Math.max(1, Math.min(6, gui.getInt("rows", 3)));
        Gui menu = new Gui(rows, gui.getString("title", "Random Teleport"));

        menu.fill(ItemBuilder.pane(ItemBuilder.material(gui.getString("background"), Material.BLACK_STAINED_GLASS_PANE)));
        // A border is drawn only when the menu has three or more rows.
        if (rows >= 3) {
            menu.border(ItemBuilder.pane(ItemBuilder.material(gui.getString("border"), Material.PURPLE_STAINED_GLASS_PANE)));
        }

        long cooldown = module.cooldownLeft(player);
        // A positive remaining cooldown is formatted as a time; zero or less shows the
        // cooldown-ready text.
        String cooldownText = cooldown > 0 ? Format.time(cooldown) : module.raw("cooldown-ready");
        String balance = module.plugin().economy().format(module.plugin().economy().balance(player.getUniqueId()));

        ConfigurationSection info = gui.getConfigurationSection("info");
        if (info != null) {
            menu.set(info.getInt("slot", 4),
                    ItemBuilder.fromConfig(info, Text.ph("cooldown", cooldownText), Text.ph("balance", balance),
                            Text.ph("player", player.getName())).build());
        }

        for (RtpWorld world : module.worlds()) {
            // Worlds whose slot falls outside the menu are left out rather than causing an error.
            if (world.slot() < 0 || world.slot() >= menu.size()) continue;
            // The status is fixed when the menu opens, and the click handler below uses this value
            // rather than a fresh check.
            String status = status(player, world, cooldown);
            TagResolver[] ph = {
                    Text.phParsed("world", world.displayName()),
                    Text.ph("min", Format.number(world.minRadius())),
                    Text.ph("max", Format.number(world.maxRadius())),
                    Text.ph("cost", world.cost() > 0 ? module.plugin().economy().format(world.cost()) : module.raw("cost-free")),
                    Text.ph("cooldown", cooldownText),
                    Text.phParsed("status", module.raw("status-" + status)),
                    Text.ph("balance", balance)
            };

            // The world's own lore comes first, followed by the shared world-lore lines; both use
            // the same placeholders.
            List<String> lore = new ArrayList<>(world.lore());
            lore.addAll(gui.getStringList("world-lore"));

            ItemBuilder item = ItemBuilder.of(ItemBuilder.material(world.icon(), Material.GRASS_BLOCK))
                    .name(gui.getString("world-name", "<world>"), ph)
                    .lore(lore, ph)
                    .hideFlags();
            if (status.equals("ready") && gui.getBoolean("glow-ready", true)) item.glow();

            menu.set(world.slot(), item.build(), event -> {
                // Ready and expensive both go on to start; unavailable, locked and cooldown send
                // the message keyed gui- plus the status, with the cooldown re-read at click time.
                if (!status.equals("ready") && !status.equals("expensive")) {
                    module.sound(player, "error");
                    module.msg(player, "gui-" + status, Text.phParsed("world", world.displayName()),
                            Text.ph("seconds", Format.time(module.cooldownLeft(player))));
                    return;
                }
                player.closeInventory();
                module.start(player, world, false, null);
            });
        }

        ConfigurationSection close = gui.getConfigurationSection("close");
        // A close button is added only when its configured slot is zero or more.
        if (close != null && close.getInt("slot", -1) >= 0) {
            menu.set(close.getInt("slot"), ItemBuilder.fromConfig(close).build(), event -> {
                module.sound(player, "click");
                player.closeInventory();
            });
        }

        menu.open(player);
        module.trackGui(player);
        module.sound(player, "open");
    }

    private String status(Player player, RtpWorld world, long cooldown) {
        // Checks run in this order and the first match wins, e.g. an unloaded world on cooldown
        // shows unavailable, and a player with the bypass-cost permission is never marked
        // expensive.
        if (Bukkit.getWorld(world.worldName()) == null) return "unavailable";
        if (world.hasPermission() && !player.hasPermission(world.permission())) return "locked";
        if (cooldown > 0) return "cooldown";
        if (world.cost() > 0 && !player.hasPermission("core.rtp.bypass-cost")
                && !module.plugin().economy().has(player.getUniqueId(), world.cost())) return "expensive";
        return "ready";
    }
}
