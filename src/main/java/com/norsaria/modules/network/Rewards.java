package com.norsaria.modules.network;

import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;

import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Shared reward distributor.
 *
 * <p>A reward block accepts {@code money}; an {@code items} section; a {@code keys: {crate:
 * amount}} map rendered through {@code settings.key-command}; {@code commands} dispatched from
 * the console (a leading {@code /} is stripped); plus {@code messages} and a {@code broadcast}
 * line. Placeholders: {@code <player>}, {@code <uuid>} plus whatever the caller supplies.
 */
final class Rewards {

    private Rewards() {
    }

    static void give(NetworkModule module, Player player, ConfigurationSection rewards,
                     String... tokens) {
        if (rewards == null || player == null) {
            return;
        }
        String[] pairs = withPlayer(player, tokens);

        double money = rewards.getDouble("money", 0);
        if (money > 0) {
            module.plugin().economy().deposit(player.getUniqueId(), money);
        }

        ConfigurationSection items = rewards.getConfigurationSection("items");
        if (items != null) {
            for (String key : items.getKeys(false)) {
                ConfigurationSection section = items.getConfigurationSection(key);
                if (section == null) {
                    continue;
                }
                ItemStack template = ItemBuilder.fromConfig(section).amount(1).build();
                giveAmount(player, template, Math.max(1, section.getInt("amount", 1)));
            }
        }

        // Crate keys through the configured crate command.
        ConfigurationSection keys = rewards.getConfigurationSection("keys");
        if (keys != null) {
            String format = module.config().getString("settings.key-command",
                    "crate give <player> <crate> <amount>");
            for (String crate : keys.getKeys(false)) {
                int amount = keys.getInt(crate, 1);
                if (amount > 0) {
                    dispatch(module, NetworkModule.fill(format,
                            concat(pairs, "crate", crate, "amount", String.valueOf(amount))));
                }
            }
        }

        for (String command : rewards.getStringList("commands")) {
            dispatch(module, NetworkModule.fill(command, pairs));
        }
        for (String line : rewards.getStringList("messages")) {
            Text.sendPlain(player, NetworkModule.fill(line, pairs));
        }
        String broadcast = rewards.getString("broadcast", "");
        if (broadcast != null && !broadcast.isEmpty()) {
            String filled = NetworkModule.fill(broadcast, pairs);
            for (Player online : Bukkit.getOnlinePlayers()) {
                Text.send(online, filled);
            }
            Text.send(Bukkit.getConsoleSender(), filled);
        }
    }

    /** Console dispatch that first strips one leading slash; blank commands are skipped. */
    private static void dispatch(NetworkModule module, String command) {
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        if (cmd.isBlank()) {
            return;
        }
        try {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        } catch (Exception e) {
            // Log and carry on with the remaining rewards.
            module.plugin().getLogger().log(Level.WARNING, "[network] Reward command failed: " + cmd, e);
        }
    }

    /** Hand out {@code amount} of a template, stacked to its max, dropping any overflow. */
    static void giveAmount(Player player, ItemStack template, int amount) {
        int max = Math.max(1, template.getMaxStackSize());
        while (amount > 0) {
            ItemStack stack = template.clone();
            int size = Math.min(max, amount);
            stack.setAmount(size);
            Map<Integer, ItemStack> left = player.getInventory().addItem(stack);
            for (ItemStack rest : left.values()) {
                player.getWorld().dropItem(player.getLocation(), rest,
                        drop -> drop.setOwner(player.getUniqueId()));
            }
            amount -= size;
        }
    }

    private static String[] withPlayer(Player player, String... tokens) {
        return concat(new String[]{"player", player.getName(), "uuid",
                player.getUniqueId().toString()}, tokens);
    }

    private static String[] concat(String[] a, String... b) {
        String[] out = new String[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
