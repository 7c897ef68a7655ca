package com.norsaria.modules.combat;

import com.norsaria.text.Text;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The combat-tag countdown on the action bar of tagged players. When a tag runs out the
 * player is untagged with the "untagged" notice.
 */
final class CombatDisplay {

    private final CombatModule module;
    /** Players whose countdown is shown, with the seconds last shown. */
    private final Map<UUID, Long> shown = new HashMap<>();

    CombatDisplay(CombatModule module) {
        this.module = module;
    }

    /** A tag was set or refreshed; the countdown follows the tracker. */
    void tagged(Player player, int seconds) {
        shown.put(player.getUniqueId(), (long) seconds);
        show(player, seconds);
    }

    /** Every 4 ticks: show each countdown that changed, untag whoever has run out. */
    void tick() {
        for (UUID id : List.copyOf(shown.keySet())) {
            Player player = Bukkit.getPlayer(id);
            if (player == null) {
                shown.remove(id);
                continue;
            }
            long left = module.plugin().combat().remaining(player);
            if (left <= 0) {
                module.untag(player, true);
            } else if (shown.put(id, left) != left) {
                show(player, left);
            }
        }
    }

    private void show(Player player, long seconds) {
        Text.actionBar(player, module.raw("tag-actionbar"), Text.ph("seconds", seconds));
    }

    /** Stops the countdown and clears the action bar. */
    void remove(Player player) {
        if (shown.remove(player.getUniqueId()) != null) player.sendActionBar(Component.empty());
    }

    void clearAll() {
        for (UUID id : shown.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) player.sendActionBar(Component.empty());
        }
        shown.clear();
    }
}
