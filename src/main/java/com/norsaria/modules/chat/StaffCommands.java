/*
 * Registers the staff chat commands /broadcast, /clearchat and /mutechat, each of which acts on
 * every online player and echoes to the sender when that sender is not a player. The chat-wide
 * mute state is kept in the module and read and set through module.muted. Messages, sound names
 * and counts come from the module config.
 */
package com.norsaria.modules.chat;

import static com.norsaria.modules.chat.ChatModule.join;
import static com.norsaria.text.Text.ph;

import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Staff utilities: /broadcast, /clearchat, /mutechat. */
final class StaffCommands {

	private final ChatModule module;

	StaffCommands(ChatModule module) {
		this.module = module;
	}

	void register() {
		module.cmd("broadcast").aliases("bc", "announce", "bcast").permission("core.broadcast")
				.description("Broadcast a message to everyone").executor(this::broadcast)
				.completer((sender, args) -> List.of()).register();

		module.cmd("clearchat").aliases("cc", "chatclear").permission("core.clearchat")
				.description("Clear the chat for everyone").executor(this::clear)
				.completer((sender, args) -> List.of()).register();

		module.cmd("mutechat").aliases("chatmute", "lockchat").permission("core.mutechat")
				.description("Mute the chat for everyone").executor(this::mute)
				.completer((sender, args) -> args.length == 1 ? List.of("on", "off") : List.of()).register();
	}

	private void broadcast(CommandSender sender, String label, String[] args) {
		if (args.length == 0) {
			module.msg(sender, "usage-broadcast", ph("label", label));
			return;
		}
		String text = join(args, 0);
		// The text is parsed as markup, so tags the sender types are rendered.
		Component message = Text.parseNoCaps(text);
		// The console gets a single broadcast-format line, while players get the configured
		// broadcast.lines.
		Text.sendPlain(Bukkit.getConsoleSender(), module.raw("broadcast-format"), ph("message", message),
				ph("sender", sender.getName()));
		for (Player player : Bukkit.getOnlinePlayers()) {
			for (String line : module.config().getStringList("broadcast.lines")) {
				// An empty config line is replaced by a space so it still prints as a blank line.
				Text.sendPlain(player, line.isEmpty() ? " " : line, ph("message", message), ph("sender", sender.getName()));
			}
			if (module.config().getBoolean("broadcast.title", false)) {
				// The configured title-text is the title and the message itself is the subtitle,
				// with fixed timing values.
				Text.title(player, module.config().getString("broadcast.title-text", ""), "<message>", 10, 60, 15,
						ph("message", message), ph("sender", sender.getName()));
			}
			Fx.sound(player, module.config().getString("sounds.broadcast", "block.note_block.chime"), 0.8f, 1.2f);
		}
	}

	private void clear(CommandSender sender, String label, String[] args) {
		// At least one blank line is sent even when the configured count is zero or negative; a
		// value of -5 gives 1.
		int lines = Math.max(1, module.config().getInt("clear-chat.lines", 100));
		Component blank = Component.text(" ");
		for (Player player : Bukkit.getOnlinePlayers()) {
			// Players with the bypass permission keep their chat but still receive the notice
			// below.
			if (!player.hasPermission("core.clearchat.bypass")) {
				for (int i = 0; i < lines; i++) {
					player.sendMessage(blank);
				}
			}
			module.msg(player, "chat-cleared", ph("player", sender.getName()));
		}
		// Player senders already got the notice in the loop, so only a non-player sender needs it
		// here.
		if (!(sender instanceof Player)) {
			module.msg(sender, "chat-cleared", ph("player", sender.getName()));
		}
		if (sender instanceof Player player) {
			Fx.sound(player, module.config().getString("sounds.toggle", "ui.button.click"), 0.7f, 1.2f);
		}
	}

	private void mute(CommandSender sender, String label, String[] args) {
		boolean value;
		if (args.length > 0 && args[0].equalsIgnoreCase("on")) {
			value = true;
		} else if (args.length > 0 && args[0].equalsIgnoreCase("off")) {
			value = false;
		} else {
			// No argument, or any word other than on or off, inverts the current mute state.
			value = !module.muted();
		}
		module.muted(value);
		for (Player player : Bukkit.getOnlinePlayers()) {
			module.msg(player, value ? "chat-muted-broadcast" : "chat-unmuted-broadcast", ph("player", sender.getName()));
			Fx.sound(player, module.config().getString(value ? "sounds.mute" : "sounds.unmute", "block.note_block.bass"),
					0.7f, value ? 0.6f : 1.4f);
		}
		// As in clear, the console sender is told separately because the loop reaches only online
		// players.
		if (!(sender instanceof Player)) {
			module.msg(sender, value ? "chat-muted-broadcast" : "chat-unmuted-broadcast", ph("player", sender.getName()));
		}
	}
}
