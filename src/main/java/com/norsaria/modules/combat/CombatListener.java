package com.norsaria.modules.combat;

import com.norsaria.text.Text;
import com.norsaria.user.User;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * PvP: tags both players on a hit (duels excluded), blocks PvP in disabled worlds and for
 * newbie-protected players, punishes combat logging and counts kills, deaths and streaks.
 */
final class CombatListener implements Listener {

    private final CombatModule module;
    /** Name of the last opponent per tagged player, the killer of a combat log. */
    private final Map<UUID, String> lastOpponent = new HashMap<>();

    CombatListener(CombatModule module) {
        this.module = module;
    }

    /** The player behind a hit: the damager itself, or the shooter of a projectile. */
    private static Player attacker(Entity damager) {
        if (damager instanceof Player player) return player;
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) return shooter;
        return null;
    }

    /** Runs last, so hits other plugins or modules (regions) cancelled never tag anyone. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        Player attacker = attacker(event.getDamager());
        // Hitting yourself (an own arrow) is no PvP.
        if (attacker == null || attacker.equals(victim)) return;
        // Duels run their own fights.
        if (module.inDuel(victim) || module.inDuel(attacker)) return;
        if (module.pvpDisabled(victim.getWorld())) {
            event.setCancelled(true);
            deny(attacker, "pvp-disabled");
            return;
        }
        if (module.protection().isProtected(victim)) {
            event.setCancelled(true);
            deny(attacker, "protected-target", Text.ph("player", victim.getName()));
            return;
        }
        if (module.protection().isProtected(attacker)) {
            event.setCancelled(true);
            deny(attacker, "protected-self", Text.ph("time", CombatModule.time(module.protection().remaining(attacker))));
            return;
        }
        module.tag(victim, attacker);
        module.tag(attacker, victim);
        lastOpponent.put(victim.getUniqueId(), attacker.getName());
        lastOpponent.put(attacker.getUniqueId(), victim.getName());
    }

    /** A blocked hit: an action bar, since it repeats with every swing. */
    private void deny(Player attacker, String key, TagResolver... placeholders) {
        Text.actionBar(attacker, module.raw(key), placeholders);
        module.play(attacker, "error");
    }

    /** Logging out while tagged: killed, announced and the combat-log commands run. */
    @EventHandler(priority = EventPriority.LOW)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        String opponent = lastOpponent.remove(player.getUniqueId());
        if (!module.plugin().combat().isTagged(player) || module.inDuel(player)) {
            module.untag(player, false);
            return;
        }
        // The kill drops the inventory and counts the death through the death event below.
        if (!player.isDead()) player.setHealth(0);
        module.broadcast(module.config().getString("messages.combat-logged"), Text.ph("player", player.getName()),
                Text.ph("killer", opponent == null ? "" : opponent));
        module.runCommands(module.config().getStringList("combat-log-commands"), player.getName(), opponent);
        module.untag(player, false);
    }

    /** Deaths outside duels: stats, streaks and the kill commands. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        if (module.inDuel(victim)) return;
        module.untag(victim, false);
        lastOpponent.remove(victim.getUniqueId());
        module.plugin().users().get(victim).addDeath();
        Player killer = victim.getKiller();
        String killerName = killer == null || killer.equals(victim) ? null : killer.getName();
        if (killerName == null) return;
        User user = module.plugin().users().get(killer);
        user.addKill();
        module.runCommands(module.config().getStringList("kill-commands"), victim.getName(), killerName);
        // streaks.<n>: the announcement for a streak of exactly n kills.
        module.broadcast(module.config().getString("streaks." + user.streak()),
                Text.ph("player", killerName), Text.ph("streak", user.streak()));
    }
}
