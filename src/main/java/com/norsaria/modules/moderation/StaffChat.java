/*
 * Runs a staff-only chat channel: a chat message from a holder of PERMISSION is diverted there
 * when it starts with the configured prefix, or when that player has switched on toggle mode with
 * the command. Diverted text goes through send, which formats it with the configured template and
 * delivers it to each online permission holder and to the console, then queues a sound for the
 * same audience on the main thread. The toggled set is the only mutable state. The command and
 * quit handlers write to it, and the chat handler reads it from Paper's asynchronous chat thread.
 */
package com.norsaria.modules.moderation;

import com.norsaria.text.Text;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/** A staff-only channel reachable via a prefix (default {@code #}) or a toggle command. */
final class StaffChat implements Listener {

    /** Permission needed to read and use staff chat. */
    static final String PERMISSION = "core.moderation.staffchat";

    private final ModerationModule module;

    /**
     * A concurrent set, because onChat reads it off the main thread while the command and quit
     * handlers change it.
     */
    private final Set<UUID> toggled = ConcurrentHashMap.newKeySet();

    StaffChat(ModerationModule module) {
        this.module = module;
    }

    void register() {
        module.cmd("staffchat").aliases("sc", "schat").permission(PERMISSION)
                .description("Talk in staff chat or toggle staff-chat mode")
                .executor(this::command).completer((sender, args) -> List.of())
                .register();
    }

    private void command(CommandSender sender, String label, String[] args) {
        // Any arguments send one message and leave the toggle alone. A non-player with no
        // arguments gets the usage text instead.
        if (args.length > 0) {
            send(sender, String.join(" ", args));
        } else if (sender instanceof Player player) {
            // add returns false when the id is already there, so removing it then turns a second
            // call into an "off" switch.
            boolean on = toggled.add(player.getUniqueId());
            if (!on) {
                toggled.remove(player.getUniqueId());
            }
            module.msg(player, on ? "staffchat-on" : "staffchat-off");
            module.sound(player, "toggle");
        } else {
            module.msg(sender, "usage-staffchat", Text.ph("label", label));
        }
    }

    /** Sends {@code message} to every online staff member, console included. */
    void send(CommandSender from, String message) {
        String fmt = module.config().getString("staffchat.format",
                "<dark_gray>[<light_purple>Staff</light_purple>]</dark_gray> <white><player><dark_gray>: <aqua><message>");
        // Non-player senders appear under the configured console name.
        String name = from instanceof Player ? from.getName()
                : module.config().getString("settings.console-name", "Console");
        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (!staff.hasPermission(PERMISSION)) {
                continue;
            }
            Text.sendPlain(staff, fmt, Text.ph("player", name), Text.ph("message", message));
        }
        // The console always gets a copy, with no permission check.
        Text.sendPlain(Bukkit.getConsoleSender(), fmt, Text.ph("player", name), Text.ph("message", message));
        // Fire the per-player ding back on the main thread.
        Bukkit.getScheduler().runTask(module.plugin(), () -> {
            // This list is read again when the task runs, so players who joined or left in between
            // are counted at that later moment.
            for (Player staff : Bukkit.getOnlinePlayers()) {
                if (staff.hasPermission(PERMISSION)) {
                    module.sound(staff, "staffchat");
                }
            }
        });
    }

    /**
     * LOWEST lets this handler cancel the chat before later handlers see it, and ignoreCancelled
     * skips chat already cancelled elsewhere.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (!player.hasPermission(PERMISSION)) {
            return;
        }
        String text = PlainTextComponentSerializer.plainText().serialize(event.message());
        String prefix = module.config().getString("staffchat.prefix", "#");
        // The prefix must be non-empty and followed by at least one character. With prefix "#",
        // the text "#" alone is not routed.
        boolean routed = prefix != null && !prefix.isEmpty()
                && text.startsWith(prefix) && text.length() > prefix.length();
        if (!routed && !toggled.contains(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        // Prefixed text loses the prefix and surrounding spaces, so "# hi" becomes "hi". In toggle
        // mode the whole text is sent unchanged.
        String message = routed ? text.substring(prefix.length()).trim() : text;
        send(player, message);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // The toggle is dropped on quit unless staffchat.keep-toggle-on-quit is true.
        if (!module.config().getBoolean("staffchat.keep-toggle-on-quit", false)) {
            toggled.remove(event.getPlayer().getUniqueId());
        }
    }
}
