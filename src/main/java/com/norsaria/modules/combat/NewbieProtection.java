/*
 * Protects new players from PvP until a configured amount of playtime or real time since first
 * join has passed. Remaining time is always computed on demand from config and user data;
 * protectedOnline only records who was protected at the last check so tick can spot the change to
 * unprotected and announce it. The constructor seeds that set from players already online, join
 * and quit keep it in step, and drop removes a player from it before the next tick so manual
 * removal gets no expiry announcement. The /pvp command shows status, lets a protected player give
 * up protection after a confirm step, and lets admins remove or restore the flag.
 */
package com.norsaria.modules.combat;

import com.norsaria.text.Text;
import com.norsaria.user.User;
import com.norsaria.util.Fx;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Newbie PvP protection: new players are protected for the first <newbie-protection.minutes>
 * of playtime (or real time since their first join, depending on the 'count' option).
 * Manual removal is stored in the user's flags.
 */
final class NewbieProtection implements Listener {

    /**
     * User flag that, when true, ends protection regardless of time left; give sets it back to
     * false.
     */
    static final String REMOVED_FLAG = "combat.protection-removed";

    private final CombatModule module;
    /** Protected players online right now - used to detect expiry. */
    private final Set<UUID> protectedOnline = new HashSet<>();

    NewbieProtection(CombatModule module) {
        this.module = module;
        // Seeds the set for players already online when the module is created, so their later
        // expiry is still noticed.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (isProtected(player)) {
                protectedOnline.add(player.getUniqueId());
            }
        }
    }

    boolean enabled() {
        return module.config().getBoolean("newbie-protection.enabled", true);
    }

    /** Seconds of protection still remaining, 0 when it is off, expired or removed. */
    long remaining(Player player) {
        if (!enabled()) {
            return 0;
        }
        User user = module.plugin().users().get(player);
        // The removed flag wins over any remaining time.
        if (user.flag(REMOVED_FLAG, false)) {
            return 0;
        }
        // Minutes become seconds; the default 30 gives 1800.
        long total = module.config().getLong("newbie-protection.minutes", 30) * 60L;
        // Any value other than REALTIME, including a misspelling, counts playtime; REALTIME
        // converts milliseconds since first join to seconds, so 10 minutes after first join leaves
        // 1800 - 600 = 1200 with the defaults.
        String mode = module.config().getString("newbie-protection.count", "PLAYTIME").toUpperCase(Locale.ROOT);
        long elapsed = mode.equals("REALTIME")
                ? (System.currentTimeMillis() - user.firstJoin()) / 1000
                : user.playtime();
        // Clamped so a player past the window gets 0 instead of a negative value.
        return Math.max(0, total - elapsed);
    }

    boolean isProtected(Player player) {
        return remaining(player) > 0;
    }

    void clear() {
        protectedOnline.clear();
    }

    /** Once a second: track newly protected players, notify those whose window is up. */
    void tick() {
        if (!enabled()) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            boolean now = isProtected(player);
            boolean before = protectedOnline.contains(player.getUniqueId());
            // A player can become protected while online, for example after an admin give with
            // time still left, and is then added here.
            if (now && !before) {
                protectedOnline.add(player.getUniqueId());
            }
            // Only a player who was protected last tick and is not now reaches this branch, and
            // drop removes the player from the set first, so manual removal never triggers it.
            if (!now && before) {
                protectedOnline.remove(player.getUniqueId());
                // Natural expiry gets the fanfare; manual removal stays quiet.
                module.msg(player, "protection-expired");
                module.play(player, "protection-expired");
                Text.title(player,
                        module.raw("protection-expired-title"),
                        module.raw("protection-expired-subtitle"),
                        10, 50, 15);
            }
        }
    }

    /** /pvp [status|enable [confirm]|remove <player>|give <player>]. */
    void command(CommandSender sender, String label, String[] args) {
        // No arguments and any unknown word both fall through to the status branch.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "enable", "on" -> {
                if (!(sender instanceof Player player)) {
                    module.msg(sender, "usage-pvp", Text.ph("label", label));
                    return;
                }
                if (!isProtected(player)) {
                    module.msg(player, "protection-none");
                    module.play(player, "error");
                    return;
                }
                // Without "confirm" the player is only prompted, so protection is never dropped by
                // a single command.
                if (args.length >= 2 && args[1].equalsIgnoreCase("confirm")) {
                    drop(player);
                    module.msg(player, "protection-removed");
                    module.play(player, "protection-expired");
                    Fx.dustRing(player.getLocation().add(0, 0.2, 0), Color.RED, 1.0, 28);
                } else {
                    module.msg(player, "protection-confirm", Text.ph("label", label));
                    module.play(player, "info");
                }
            }
            // Give only clears the removed flag and does not reset time, so a player whose window
            // has already run out stays unprotected.
            case "remove", "give" -> {
                if (!sender.hasPermission("core.combat.admin")) {
                    Text.send(sender, module.plugin().getConfig().getString("messages.no-permission"));
                    return;
                }
                if (args.length < 2) {
                    module.msg(sender, "usage-pvp-admin", Text.ph("label", label));
                    return;
                }
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    Text.send(sender, module.plugin().getConfig().getString("messages.player-not-found"),
                            Text.ph("player", args[1]));
                    return;
                }
                // Remove tells the target; give only tells the admin, and tick adds the target to
                // the set within a second if time remains.
                if (sub.equals("remove")) {
                    drop(target);
                    module.msg(sender, "protection-admin-removed", Text.ph("player", target.getName()));
                    module.msg(target, "protection-removed");
                } else {
                    module.plugin().users().get(target).setFlag(REMOVED_FLAG, false);
                    module.msg(sender, "protection-admin-given", Text.ph("player", target.getName()));
                }
            }
            default -> {
                if (!(sender instanceof Player player)) {
                    module.msg(sender, "usage-pvp", Text.ph("label", label));
                    return;
                }
                long left = remaining(player);
                if (left > 0) {
                    module.msg(player, "protection-status",
                            Text.ph("time", CombatModule.time(left)), Text.ph("label", label));
                } else {
                    module.msg(player, "protection-none");
                }
                module.play(player, "info");
            }
        }
    }

    /** Remove a player's protection and stop tracking it. */
    private void drop(Player player) {
        // The flag is stored on the user, so removal survives rejoins.
        module.plugin().users().get(player).setFlag(REMOVED_FLAG, true);
        protectedOnline.remove(player.getUniqueId());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The time shown in the join message is this value from join time, although the message
        // arrives 40 ticks later.
        long left = remaining(player);
        if (left <= 0) {
            return;
        }
        protectedOnline.add(player.getUniqueId());
        Bukkit.getScheduler().runTaskLater(module.plugin(), () -> {
            // Only notify if the player is still online and the module still enabled.
            if (player.isOnline() && module.isEnabled()) {
                module.msg(player, "protection-joined", Text.ph("time", CombatModule.time(left)));
            }
        }, 40);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping quitters means a window that runs out while offline brings no expiry
        // announcement on rejoin, since onJoin skips players with no time left.
        protectedOnline.remove(event.getPlayer().getUniqueId());
    }
}
