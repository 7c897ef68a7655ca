/*
 * Lets staff toggle a "frozen" state on online players and enforces it by cancelling any move that
 * would take a frozen player into another block. All state is one concurrent set of uuids, shared
 * by the command executor, the repeating reminder task and the move listener. register wires the
 * command and its tab completion, start schedules the reminders, and shutdown messages every
 * online frozen player before emptying the set. Nothing is persisted, so freezes last only until
 * shutdown.
 */
package com.norsaria.modules.moderation;

import com.norsaria.command.CoreCommand;
import com.norsaria.text.Text;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/** {@code /freeze <player>}: holds a player in place until staff run it again. */
final class FreezeManager implements Listener {

    static final String PERMISSION = "core.moderation.freeze";

    private final ModerationModule module;
    /** Frozen players by uuid; a frozen player who rejoins is still frozen. */
    private final Set<UUID> frozen = ConcurrentHashMap.newKeySet();

    FreezeManager(ModerationModule module) {
        this.module = module;
    }

    void register() {
        module.cmd("freeze").permission(PERMISSION).description("Freeze or unfreeze a player")
                .executor(this::command)
                .completer((sender, args) -> args.length == 1 ? CoreCommand.players() : List.of())
                .register();
    }

    /** Reminds frozen players every {@code freeze.reminder-seconds} (at least 1). */
    void start() {
        // Config seconds are clamped to at least 1 and turned into ticks at 20 per second: 10
        // gives 200 ticks, while 0 or a negative value gives 20.
        long period = Math.max(1, module.config().getLong("freeze.reminder-seconds", 10)) * 20L;
        module.repeat(() -> {
            // Offline frozen players are skipped but stay in the set, so the reminders resume once
            // they are back online.
            for (UUID uuid : frozen) {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) module.msg(player, "frozen");
            }
        }, period, period);
    }

    /** Unfreezes everyone, telling those online. */
    void shutdown() {
        for (UUID uuid : frozen) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) module.msg(player, "unfrozen");
        }
        // The set is cleared only after the loop, because the loop needs the uuids to find who to
        // tell.
        frozen.clear();
    }

    private boolean isFrozen(Player player) {
        return frozen.contains(player.getUniqueId());
    }

    private void command(CommandSender sender, String label, String[] args) {
        if (args.length == 0) {
            module.msg(sender, "usage-freeze", Text.ph("label", label));
            if (sender instanceof Player player) module.sound(player, "error");
            return;
        }
        // An exact name match is required, so a partial name reports the player as not online.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            module.msg(sender, "not-online", Text.ph("player", args[0]));
            if (sender instanceof Player player) module.sound(player, "error");
            return;
        }
        // Unfreezing is always allowed; freezing honours the self and exempt checks of punishments.
        boolean freeze = !isFrozen(target);
        // When module.blocked returns true, the method returns here, so nothing is added and
        // neither player gets a message or sound from this method.
        if (freeze && module.blocked(sender, Target.of(target))) return;
        if (freeze) frozen.add(target.getUniqueId());
        else frozen.remove(target.getUniqueId());
        module.msg(target, freeze ? "frozen" : "unfrozen");
        module.sound(target, freeze ? "blocked" : "toggle");
        module.msg(sender, freeze ? "freeze-done" : "unfreeze-done", Text.ph("player", target.getName()));
        if (sender instanceof Player player) module.sound(player, "success");
    }

    /** A frozen player may look around but not leave their block. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // A move that stays inside the same block, such as turning the head, is never cancelled.
        if (event.hasChangedBlock() && isFrozen(event.getPlayer())) {
            event.setCancelled(true);
        }
    }
}
