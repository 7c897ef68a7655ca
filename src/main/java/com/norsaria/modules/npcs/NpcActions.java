/*
 * Runs the click actions of an NPC. runAll walks the action lines and hands each one to run. run
 * reads an optional bracketed type, puts the clicking player's name in place of {player} and
 * dispatches on the type. A line with no type runs as a player command. Crate lines and left-click
 * previews go to the crates module only while it is present and enabled; otherwise the player gets
 * the crates-disabled message.
 */
package com.norsaria.modules.npcs;

import com.norsaria.modules.crates.CratesModule;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Runs NPC click actions. Lines may carry a bracketed type:
 * {@code [player]}, {@code [console]}, {@code [message]}, {@code [broadcast]},
 * {@code [actionbar]}, {@code [title]}, {@code [sound]}, {@code [crate]}, {@code [close]}.
 * A bare line runs as a player command.
 */
final class NpcActions {

    static final List<String> TYPES = List.of("[player]", "[console]", "[message]",
            "[broadcast]", "[actionbar]", "[title]", "[sound]", "[crate]", "[close]");

    private final NpcModule module;

    NpcActions(NpcModule module) {
        this.module = module;
    }

    void runAll(Player player, Npc npc) {
        // Iterates a snapshot of the list, so changes to npc.actions made by an action do not
        // disturb this loop. Each line has its own try, so one failing action is logged and the
        // rest still run.
        for (String action : List.copyOf(npc.actions)) {
            try {
                run(player, npc, action);
            } catch (Exception e) {
                module.plugin().getLogger().warning("[npcs] Action '" + action
                        + "' of NPC '" + npc.id + "' failed: " + e.getMessage());
            }
        }
    }

    void run(Player player, Npc npc, String action) {
        String trimmed = action.trim();
        String type = "player";
        String value = trimmed;
        // The prefix needs a closing bracket after the first character. For example "[console]
        // give {player} diamond" gives type "console" and value "give {player} diamond". "[broken
        // cmd" has no bracket and runs whole as a player command. "[]x" yields an empty type,
        // which is logged as unknown.
        if (trimmed.startsWith("[") && trimmed.indexOf(']') > 0) {
            type = trimmed.substring(1, trimmed.indexOf(']')).toLowerCase(Locale.ROOT);
            value = trimmed.substring(trimmed.indexOf(']') + 1).trim();
        }
        // Substitution happens after the prefix is split off, so it applies to the value of every
        // action type.
        value = value.replace("{player}", player.getName());

        switch (type) {
            case "player" -> player.performCommand(stripSlash(value));
            case "console" -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), stripSlash(value));
            case "message" -> Text.sendPlain(player, value);
            case "broadcast" -> {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    Text.sendPlain(online, value);
                }
            }
            case "actionbar" -> Text.actionBar(player, value);
            case "title" -> {
                // Splits at the first bar only. "Hi|There|x" gives title "Hi" and subtitle
                // "There|x". With no bar the subtitle is empty.
                String[] parts = value.split("\\|", 2);
                Text.title(player, parts[0], parts.length > 1 ? parts[1] : "", 10, 50, 15);
            }
            case "sound" -> sound(player, value);
            case "crate" -> openCrate(player, npc, value);
            case "close" -> player.closeInventory();
            default -> module.plugin().getLogger().warning("[npcs] Unknown action type ["
                    + type + "] on NPC '" + npc.id + "'.");
        }
    }

    private static void sound(Player player, String value) {
        // Format is "name [volume] [pitch]". For example "ui.button.click 0.5 1.2" gives volume
        // 0.5 and pitch 1.2. If the volume fails to parse, the pitch is never read and both stay
        // 1. Repeated spaces make empty parts that fail to parse in the same way.
        String[] parts = value.split(" ");
        float volume = 1f;
        float pitch = 1f;
        try {
            if (parts.length > 1) {
                volume = Float.parseFloat(parts[1]);
            }
            if (parts.length > 2) {
                pitch = Float.parseFloat(parts[2]);
            }
        } catch (NumberFormatException ignored) {
        }
        Fx.sound(player, parts[0], volume, pitch);
    }

    /** Opens a crate at the NPC, hiding its hologram while the crate plays out. */
    void openCrate(Player player, Npc npc, String crateId) {
        CratesModule crates = module.plugin().modules().get(CratesModule.class);
        if (crates == null || !crates.isEnabled()) {
            module.msg(player, "crates-disabled");
            return;
        }
        // Uses the live entity position while spawned and the stored location otherwise. The two
        // callbacks hide the hologram and show it again.
        crates.openFromNpc(player, crateId, npc.isSpawned() ? npc.entity.getLocation() : npc.location(),
                () -> module.manager().setHologramHidden(npc, true),
                () -> module.manager().setHologramHidden(npc, false));
    }

    /** Preview handler for LEFT-CLICK behavior. Hands off to {@code CratesModule.preview}. */
    boolean preview(Player player, String crateId) {
        CratesModule crates = module.plugin().modules().get(CratesModule.class);
        if (crates == null || !crates.isEnabled()) {
            module.msg(player, "crates-disabled");
            return false;
        }
        // Returns false when crates are unavailable; otherwise returns whatever the crates module
        // reports.
        return crates.preview(player, crateId);
    }

    private static String stripSlash(String command) {
        // Removes at most one leading slash, so "//home" becomes "/home".
        return command.startsWith("/") ? command.substring(1) : command;
    }
}
