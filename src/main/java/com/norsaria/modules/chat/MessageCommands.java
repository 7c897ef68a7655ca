/*
 * Registers the private-message commands through the module's command builder and handles them:
 * /msg and /reply both end in send, which applies ignore and message-toggle checks, shows the
 * message to both sides, plays sounds, records each side as the other's reply partner, then copies
 * the exchange to social spies. The lastPartner map is the state shared between send, /reply and
 * forget; the console takes part under the CONSOLE key. /ignore reads the player's ignored set
 * from the module, changes it and hands it back through module.ignored(player, set). /socialspy
 * and /mentions share toggle, which flips a per-user flag.
 */
package com.norsaria.modules.chat;

import static com.norsaria.modules.chat.ChatModule.join;
import static com.norsaria.text.Text.ph;

import com.norsaria.command.CoreCommand;
import com.norsaria.modules.scoreboard.Placeholders;
import com.norsaria.text.Text;
import com.norsaria.user.User;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Private messaging family: /msg, /reply, /ignore, /socialspy, /mentions. */
final class MessageCommands {

	/** Stable id used as a last-partner key for the console. */
	private static final UUID CONSOLE = new UUID(0, 0);

	private final ChatModule module;

	/** Last conversation partner per participant, for /reply. */
	private final Map<UUID, UUID> lastPartner = new ConcurrentHashMap<>();

	MessageCommands(ChatModule module) {
		this.module = module;
	}

	void register() {
		module.cmd("msg").aliases("tell", "w", "whisper", "m", "pm", "message").permission("core.msg")
				.description("Send a private message").executor((sender, label, args) -> {
					// A target name plus at least one word is required; the message is every
					// argument after the name, joined by join(args, 1).
					if (args.length < 2) {
						module.msg(sender, "usage-msg", ph("label", label));
						return;
					}
					Player target = Bukkit.getPlayer(args[0]);
					// A player who cannot see the target gets the same not-found reply as for an
					// offline name, so hidden players cannot be detected; the console skips the
					// visibility check.
					if (target == null || (sender instanceof Player p && !canSee(p, target))) {
						Text.send(sender, module.plugin().getConfig().getString("messages.player-not-found"), ph("player", args[0]));
						return;
					}
					send(sender, target, join(args, 1));
				})
				.completer((sender, args) -> args.length == 1 ? visibleNames(sender) : List.of()).register();

		module.cmd("reply").aliases("r").permission("core.msg").description("Reply to your last private message")
				.executor((sender, label, args) -> {
					if (args.length == 0) {
						module.msg(sender, "usage-reply", ph("label", label));
						return;
					}
					// The console is looked up under CONSOLE, so it can reply too.
					UUID partner = lastPartner.get(id(sender));
					if (partner == null) {
						module.msg(sender, "no-reply");
						return;
					}
					// A console partner is sent to directly, since Bukkit.getPlayer has no entry
					// for it.
					if (partner.equals(CONSOLE)) {
						send(sender, Bukkit.getConsoleSender(), join(args, 0));
						return;
					}
					Player target = Bukkit.getPlayer(partner);
					// The partner may have left or vanished since the last exchange.
					if (target == null || (sender instanceof Player p && !canSee(p, target))) {
						module.msg(sender, "reply-offline");
						return;
					}
					send(sender, target, join(args, 0));
				})
				.completer((sender, args) -> List.of()).register();

		module.cmd("ignore").aliases("unignore").permission("core.ignore").playerOnly()
				.description("Ignore or unignore a player")
				.executor((sender, label, args) -> ignore((Player) sender, label, args))
				.completer((sender, args) -> args.length == 1 ? visibleNames(sender) : List.of()).register();

		module.cmd("socialspy").aliases("spy").permission("core.socialspy").playerOnly()
				.description("See private messages of other players")
				.executor((sender, label, args) -> toggle((Player) sender, "chat.socialspy", false,
						"socialspy-on", "socialspy-off", args))
				.completer((sender, args) -> args.length == 1 ? List.of("on", "off") : List.of()).register();

		// No permission is set and the flag's fallback is true, so mention sounds are on until a
		// player turns them off.
		module.cmd("mentions").aliases("togglementions", "pings").playerOnly()
				.description("Toggle mention sounds")
				.executor((sender, label, args) -> toggle((Player) sender, "chat.mentions", true,
						"mentions-on", "mentions-off", args))
				.completer((sender, args) -> args.length == 1 ? List.of("on", "off") : List.of()).register();
	}

	private void send(CommandSender sender, CommandSender target, String text) {
		// Reached when a player messages their own name; the comparison is by reference.
		if (sender == target) {
			module.msg(sender, "msg-self");
			return;
		}
		// Blocked if either side ignores the other, or the target has messages turned off.
		if (sender instanceof Player from && target instanceof Player to) {
			// Checks run in order: the target ignores the sender, then the sender ignores the
			// target, then the target has messages off. The exempt permission lifts only the last,
			// and the console skips all three.
			if (module.ignores(to, from)) {
				module.msg(sender, "msg-ignored", ph("player", to.getName()));
				return;
			}
			if (module.ignored(from).contains(to.getUniqueId())) {
				module.msg(sender, "msg-you-ignore", ph("player", to.getName()));
				return;
			}
			if (module.plugin().users().get(to).flag("msg.toggle", false) && !from.hasPermission("core.chat.ignore.exempt")) {
				module.msg(sender, "msg-disabled", ph("player", to.getName()));
				return;
			}
		}

		// Player text is styled by the formatter for that sender; console text has its MiniMessage
		// tags escaped and is shown in white, so tags typed at the console appear literally.
		Component body = sender instanceof Player fromPlayer ? module.formatter().style(fromPlayer, text)
				: Text.parseNoCaps("<white>" + Text.mini().escapeTags(text));
		Component fromName = name(sender);
		Component toName = name(target);
		// Both sides get the same three placeholders; only the template differs between msg-to and
		// msg-from.
		Text.sendPlain(sender, module.raw("msg-to"), ph("target", toName), ph("sender", fromName), ph("message", body));
		Text.sendPlain(target, module.raw("msg-from"), ph("target", toName), ph("sender", fromName), ph("message", body));

		if (target instanceof Player toPlayer) {
			Fx.sound(toPlayer, module.config().getString("sounds.msg-receive", "entity.experience_orb.pickup"), 0.7f, 1.5f);
		}
		if (sender instanceof Player fromPlayer) {
			Fx.sound(fromPlayer, module.config().getString("sounds.msg-send", "ui.button.click"), 0.4f, 1.8f);
		}

		// Both directions are stored so either side can /reply. A later exchange overwrites: if A
		// messages B and then C messages B, B replies to C while A still replies to B.
		lastPartner.put(id(sender), id(target));
		lastPartner.put(id(target), id(sender));
		spy(sender, target, fromName, toName, body);
	}

	/** Relays the exchange to social-spying staff who aren't a party to it. */
	private void spy(CommandSender sender, CommandSender target, Component fromName, Component toName, Component body) {
		String format = module.raw("msg-spy");
		for (Player spy : Bukkit.getOnlinePlayers()) {
			// The two parties are skipped even when they are spying, so they do not see the
			// exchange twice.
			if (spy == sender || spy == target || !spy.hasPermission("core.socialspy")) {
				continue;
			}
			// Only spies whose user record is already loaded are considered; no record is loaded
			// here.
			User user = module.plugin().users().getIfLoaded(spy.getUniqueId());
			if (user != null && user.flag("chat.socialspy", false)) {
				Text.sendPlain(spy, format, ph("sender", fromName), ph("target", toName), ph("message", body));
			}
		}
	}

	private Component name(CommandSender sender) {
		if (sender instanceof Player player) {
			return module.formatter().name(player);
		}
		return Text.parse(module.raw("console-name"));
	}

	private static UUID id(CommandSender sender) {
		return sender instanceof Player player ? player.getUniqueId() : CONSOLE;
	}

	private static boolean canSee(Player viewer, Player other) {
		// The vanish-see permission overrides only the vanish check, not Bukkit's own canSee.
		return viewer.canSee(other) && (!Placeholders.isVanished(other) || viewer.hasPermission("core.vanish.see"));
	}

	private static List<String> visibleNames(CommandSender sender) {
		if (sender instanceof Player player) {
			List<String> names = new ArrayList<>();
			for (Player other : Bukkit.getOnlinePlayers()) {
				if (other != player && canSee(player, other)) {
					names.add(other.getName());
				}
			}
			return names;
		}
		// Non-player senders get CoreCommand.players() without any visibility filtering.
		return CoreCommand.players();
	}

	/** Drops the stored reply partner for the given id. */
	void forget(UUID uuid) {
		// Only this id's own entry is removed; others whose partner is this id keep it, and their
		// /reply then ends at the reply-offline check.
		lastPartner.remove(uuid);
	}

	// ------------------------------------------------------------- /ignore

	private void ignore(Player player, String label, String[] args) {
		Set<UUID> ignored = module.ignored(player);
		if (args.length == 0) {
			if (ignored.isEmpty()) {
				module.msg(player, "ignore-list-empty", ph("label", label));
				return;
			}
			List<String> names = new ArrayList<>();
			for (UUID uuid : ignored) {
				OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
				// Players with no known name are listed by the first 8 characters of their UUID.
				names.add(offline.getName() == null ? uuid.toString().substring(0, 8) : offline.getName());
			}
			module.msg(player, "ignore-list", ph("players", String.join(", ", names)), ph("count", names.size()));
			return;
		}

		Player target = Bukkit.getPlayer(args[0]);
		UUID targetId = target != null ? target.getUniqueId() : null;
		String targetName = target != null ? target.getName() : args[0];
		// With no online match, the ignored set is searched by case-insensitive name, so a player
		// who is offline can be unignored but not newly ignored.
		if (targetId == null) {
			for (UUID uuid : ignored) { // allow un-ignoring a now-offline player by name
				OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
				if (offline.getName() != null && offline.getName().equalsIgnoreCase(args[0])) {
					targetId = uuid;
					targetName = offline.getName();
				}
			}
		}
		if (targetId == null) {
			Text.send(player, module.plugin().getConfig().getString("messages.player-not-found"), ph("player", args[0]));
			return;
		}
		if (targetId.equals(player.getUniqueId())) {
			module.msg(player, "ignore-self");
			return;
		}

		// Removal happens before the label is checked, so /ignore on a player already ignored
		// unignores them.
		if (ignored.remove(targetId)) {
			module.ignored(player, ignored);
			module.msg(player, "unignored", ph("player", targetName));
			Fx.sound(player, module.config().getString("sounds.toggle", "ui.button.click"), 0.7f, 1.4f);
			return;
		}
		// /unignore never adds an entry.
		if (label.toLowerCase(Locale.ROOT).equals("unignore")) {
			module.msg(player, "not-ignored", ph("player", targetName));
			return;
		}
		// The exemption is checked only for an online target; an offline target can reach this
		// point only if it is already in the set, and that case returned above.
		if (target != null && target.hasPermission("core.chat.ignore.exempt")) {
			module.msg(player, "ignore-exempt", ph("player", targetName));
			return;
		}
		ignored.add(targetId);
		// The changed set is stored back through the module.
		module.ignored(player, ignored);
		module.msg(player, "ignored", ph("player", targetName));
		Fx.sound(player, module.config().getString("sounds.toggle", "ui.button.click"), 0.7f, 0.8f);
	}

	private void toggle(Player player, String flag, boolean fallback, String onKey, String offKey, String[] args) {
		User user = module.plugin().users().get(player);
		boolean value;
		// An explicit on or off sets the flag; anything else inverts the stored value, read with
		// the fallback when unset. For example, mentions never set reads as true, so a bare
		// /mentions sets it to false.
		if (args.length > 0 && args[0].equalsIgnoreCase("on")) {
			value = true;
		} else if (args.length > 0 && args[0].equalsIgnoreCase("off")) {
			value = false;
		} else {
			value = !user.flag(flag, fallback);
		}
		user.setFlag(flag, value);
		module.msg(player, value ? onKey : offKey);
		Fx.sound(player, module.config().getString("sounds.toggle", "ui.button.click"), 0.7f, value ? 1.5f : 0.8f);
	}
}
