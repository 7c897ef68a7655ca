/*
 * Handles the tools command. With no arguments a player gets a preview menu and any other sender
 * gets the usage message; give hands a chosen tool to an online player; list prints the known tool
 * ids. complete suggests arguments in the same layout.
 */
package com.norsaria.modules.tools;

import com.norsaria.gui.ItemBuilder;
import com.norsaria.gui.PagedGui;
import com.norsaria.text.Text;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The {@code /tools} command: a preview menu, {@code give} and {@code list}.
 */
final class ToolsCommand {

    private final ToolsModule module;

    ToolsCommand(ToolsModule module) {
        this.module = module;
    }

    void execute(CommandSender sender, String label, String[] args) {
        if (args.length == 0) {
            if (sender instanceof Player player) preview(player);
            else module.msg(sender, "usage");
            return;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "give" -> give(sender, args);
            case "list" -> module.msg(sender, "tool-list", Text.ph("tools", String.join(", ", module.toolIds())));
            default -> module.error(sender, "usage");
        }
    }

    private void give(CommandSender sender, String[] args) {
        // Expected layout: give <player> <tool> [amount] [uses], so fewer than three arguments is
        // a usage error.
        if (args.length < 3) { module.error(sender, "usage"); return; }

        // Matches only an online player with exactly this name.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            Text.send(sender, module.plugin().getConfig().getString("messages.player-not-found"),
                    Text.ph("player", args[1]));
            if (sender instanceof Player p) module.fx(p, "error");
            return;
        }

        ToolDef def = module.tool(args[2]);
        if (def == null) {
            module.error(sender, "unknown-tool", Text.ph("tool", args[2]),
                    Text.ph("tools", String.join(", ", module.toolIds())));
            return;
        }

        int amount = 1;
        // -1 means no uses argument was given and is passed on to giveTools as is.
        int uses = -1;
        if (args.length >= 4) {
            // number returns -1 on bad input, which cannot clash with a valid value because each
            // minimum is at least 1; amount is limited to 1 to 64.
            amount = number(sender, args[3], 1, 64);
            if (amount < 0) return;
        }
        if (args.length >= 5) {
            uses = number(sender, args[4], 1, 1_000_000);
            if (uses < 0) return;
        }

        module.giveTools(target, def, amount, uses);
        module.msg(sender, "given", Text.ph("amount", amount), Text.ph("tool", def.id()),
                Text.ph("player", target.getName()));
    }

    private int number(CommandSender sender, String input, int min, int max) {
        try {
            int value = Integer.parseInt(input);
            // Out-of-range and non-numeric input both fall through to the same invalid-number
            // error.
            if (value >= min && value <= max) return value;
        } catch (NumberFormatException ignored) { }
        module.error(sender, "invalid-number", com.norsaria.text.Text.ph("input", input));
        return -1;
    }

    private void preview(Player player) {
        String hint = module.config().getString("gui.preview.hint", "<yellow>Click to get one");
        // Lists every defined tool, not only those for sale, and each click gives a new tool at
        // default uses without any payment.
        new PagedGui<>(player, module.config().getString("gui.preview.title", "Special Tools"),
                module.tools(), def -> ItemBuilder.of(module.items().create(def, -1))
                .addLore(List.of("", hint)).build(),
                (def, click) -> { ItemStack tool = module.items().create(def, -1); ToolItems.give(player, tool); module.fx(player, "give"); }).open();
        module.fx(player, "open");
    }

    List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) return List.of("give", "list");
        if (!args[0].equalsIgnoreCase("give")) return List.of();
        // Suggestions follow argument positions: player names, then tool ids, then sample amounts
        // and sample use counts.
        return switch (args.length) {
            case 2 -> ToolsModule.players();
            case 3 -> module.toolIds();
            case 4 -> List.of("1", "2", "5", "10");
            case 5 -> List.of("10", "25", "50", "100");
            default -> List.of();
        };
    }
}
