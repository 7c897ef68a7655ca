package com.norsaria.modules.moderation;

import com.norsaria.text.Text;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Event handlers enforcing punishments at runtime: pre-login bans, join reminders, chat and
 * command muting, and sign-based chat bypass.
 */
final class ModerationListener implements Listener {

  private final ModerationModule module;
  private final Set<String> mutedCommands = new HashSet<>();

  ModerationListener(ModerationModule module) {
    this.module = module;
    for (String command : module.config().getStringList("mute.blocked-commands")) {
      // Stored without a leading slash and lowercased, the same form label() returns.
      mutedCommands.add(command.toLowerCase(Locale.ROOT).replaceFirst("^/", ""));
    }
  }

  /** Enforces player and IP bans during pre-login. */
  @EventHandler(priority = EventPriority.HIGH)
  public void onPreLogin(AsyncPlayerPreLoginEvent event) {
    // With no address, ip stays null and the IP-ban lookup below is skipped.
    String ip = event.getAddress() == null ? null : event.getAddress().getHostAddress();
    // The IP is recorded before any kick below, so banned players' addresses are still logged.
    module.storage().recordIp(event.getUniqueId(), event.getName(), ip);
    // If another listener has already refused the login, there is nothing to enforce.
    if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
      return;
    }
    // A player ban is checked first, so its screen wins over any IP ban.
    Punishment ban = module.storage().ban(event.getUniqueId());
    if (ban != null) {
      event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, module.screen(ban));
      notifyAttempt(event.getName(), ban);
      return;
    }
    Punishment ipBan = ip == null ? null : module.storage().ipBan(ip);
    if (ipBan != null && !bypassesIpBan(event)) {
      event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, module.screen(ipBan));
      notifyAttempt(event.getName(), ipBan);
    }
  }

  private boolean bypassesIpBan(AsyncPlayerPreLoginEvent event) {
    // When ipban-kicks-exempt is true, no one bypasses; otherwise ops bypass unless
    // offline-ops-exempt is false.
    if (module.config().getBoolean("settings.ipban-kicks-exempt", false)) {
      return false;
    }
    return module.config().getBoolean("settings.offline-ops-exempt", true)
        && Bukkit.getOfflinePlayer(event.getUniqueId()).isOp();
  }

  private void notifyAttempt(String name, Punishment p) {
    if (!module.config().getBoolean("settings.notify-banned-join-attempts", true)) {
      return;
    }
    // Pre-login runs off the main thread, so the staff notice is posted to the main thread. It is
    // dropped if the module has been disabled by then.
    Bukkit.getScheduler().runTask(module.plugin(), () -> {
      if (module.isEnabled()) {
        module.notifyStaff("join-attempt",
            Text.ph("player", name), Text.ph("reason", p.reason()),
            Text.ph("remaining", module.remaining(p)), Text.ph("id", p.id()));
      }
    });
  }

  /** Re-reminds a muted player about their mute shortly after joining. */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(PlayerJoinEvent event) {
    Player player = event.getPlayer();
    Punishment mute = module.storage().mute(player.getUniqueId());
    if (mute == null || !module.config().getBoolean("mute.remind-on-join", true)) {
      return;
    }
    // 40 ticks is about 2 seconds at 20 ticks per second. The player may have left by then.
    module.later(() -> {
      if (player.isOnline()) {
        module.msg(player, "still-muted", module.placeholders(mute, false));
      }
    }, 40L);
  }

  /** Silences a muted player's chat, messaging them each time with the reason and remaining time. */
  @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
  public void onChat(AsyncChatEvent event) {
    Player player = event.getPlayer();
    Punishment mute = module.storage().mute(player.getUniqueId());
    if (mute == null) {
      return;
    }
    // The event is async, so the sound is scheduled on the main thread below.
    event.setCancelled(true);
    module.msg(player, "you-are-muted", module.placeholders(mute, false));
    Bukkit.getScheduler().runTask(module.plugin(), () -> module.sound(player, "blocked"));
  }

  /**
   * Blocks configured chat-adjacent commands (whispers, party chat, ...) for muted players. An
   * empty {@code blocked-commands} list disables the check entirely.
   */
  @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
  public void onCommand(PlayerCommandPreprocessEvent event) {
    Player player = event.getPlayer();
    // Checked before the storage lookup, so an empty list costs nothing per command.
    if (mutedCommands.isEmpty()) {
      return;
    }
    Punishment mute = module.storage().mute(player.getUniqueId());
    if (mute == null) {
      return;
    }
    String label = label(event.getMessage());
    Set<String> names = new HashSet<>();
    // The typed label is kept even when the command map does not know it.
    names.add(label);
    // Resolve the typed label back to its command, so its real name and all its aliases
    // match the configured blocked list.
    Command command = Bukkit.getCommandMap().getCommand(label);
    if (command != null) {
      names.add(command.getName().toLowerCase(Locale.ROOT));
      command.getAliases().forEach(alias -> names.add(alias.toLowerCase(Locale.ROOT)));
    }
    if (names.stream().noneMatch(mutedCommands::contains)) {
      return;
    }
    event.setCancelled(true);
    module.msg(player, "you-are-muted", module.placeholders(mute, false));
    module.sound(player, "blocked");
  }

  /** Optionally blocks writing text on signs while muted. */
  @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
  public void onSign(SignChangeEvent event) {
    if (!module.config().getBoolean("mute.block-signs", true)) {
      return;
    }
    Player player = event.getPlayer();
    Punishment mute = module.storage().mute(player.getUniqueId());
    if (mute == null) {
      return;
    }
    // Null lines and lines of only whitespace do not count as text, so an empty sign is allowed.
    boolean text = event.lines().stream()
        .anyMatch(line -> line != null && !PlainTextComponentSerializer.plainText().serialize(line).isBlank());
    if (!text) {
      return;
    }
    event.setCancelled(true);
    module.msg(player, "you-are-muted", module.placeholders(mute, false));
    module.sound(player, "blocked");
  }

  /** Extracts the lowercase, plugin-namespace-stripped command label from a raw command line. */
  static String label(String message) {
    // Example: "/minecraft:TELL Bob hi" gives "tell". The namespace is stripped only after cutting
    // at the first space.
    String first = message.startsWith("/") ? message.substring(1) : message;
    int space = first.indexOf(' ');
    if (space >= 0) {
      first = first.substring(0, space);
    }
    int colon = first.indexOf(':');
    if (colon >= 0) {
      first = first.substring(colon + 1);
    }
    return first.toLowerCase(Locale.ROOT);
  }
}
