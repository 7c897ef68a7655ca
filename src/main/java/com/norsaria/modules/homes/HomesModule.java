/*
 * Manages per-player homes: the sethome, home, delhome and homes commands each fetch the player's
 * homes through the storage callback before acting, and every such callback first rechecks that
 * the player is still online. onEnable compiles the name pattern, initialises storage, loads homes
 * for players already online, then registers commands and a timer that prunes stale overwrite
 * confirmations; onDisable closes tracked menus and clears all shared state. Overwriting an
 * existing home needs either a trailing "confirm" argument or a repeat within the confirmation
 * window, recorded per player in the overwrites map. Joining loads a player's homes asynchronously
 * and quitting unloads them and drops pending state.
 */
package com.norsaria.modules.homes;

import com.norsaria.NorsaRia;
import com.norsaria.command.CoreCommand;
import com.norsaria.compat.Compat;
import com.norsaria.gui.Gui;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** Per-player homes with permission limits, a GUI menu and teleports. */
public final class HomesModule extends com.norsaria.module.Module implements Listener {

  /**
   * Permission nodes under this prefix carry a limit as their suffix, either a number or
   * "unlimited" / "*"; matching is done after lowercasing the node.
   */
  private static final String LIMIT_PREFIX = "core.homes.limit.";

  private final HomeStorage storage;
  private final HomesMenu menu;
  /**
   * Pending overwrite confirmations keyed by player UUID; entries are removed when used, on quit,
   * by the periodic timer, or on disable.
   */
  private final Map<UUID, PendingOverwrite> overwrites = new HashMap<>();
  /**
   * Menus recorded by trackGui, kept so onDisable can close them.
   */
  private final Map<UUID, Inventory> openGuis = new HashMap<>();
  /**
   * Compiled in onEnable, so it is null until the module is enabled.
   */
  private Pattern namePattern;

  public HomesModule(NorsaRia plugin) {
    super(plugin, "homes");
    this.storage = new HomeStorage(plugin);
    this.menu = new HomesMenu(this);
  }

  @Override public String displayName() { return "Homes"; }
  @Override public String description() { return "Set, list and teleport to homes"; }
  @Override public Material icon() { return Material.RED_BED; }

  @Override
  protected void onEnable() {
    try {
      // A bad regex in config falls back to the built-in pattern instead of failing enable.
      namePattern = Pattern.compile(config().getString("name-pattern", "^[A-Za-z0-9_-]{1,16}$"));
    } catch (PatternSyntaxException e) {
      plugin.getLogger().warning("[homes] Invalid name-pattern, using the default.");
      namePattern = Pattern.compile("^[A-Za-z0-9_-]{1,16}$");
    }
    storage.init();
    // Players already online when the module enables get no join event, so their homes are loaded
    // here directly.
    for (Player p : Bukkit.getOnlinePlayers()) storage.loadSync(p.getUniqueId());
    listen(this);

    command("sethome").aliases("createhome", "addhome").permission("core.homes").playerOnly()
        .description("Set a home at your location")
        .executor((s, label, args) -> setHome((Player) s, label, args))
        .completer((s, args) -> args.length == 1 ? ownNames((Player) s) : List.of())
        .register();
    command("home").aliases("h").permission("core.homes").playerOnly()
        .description("Teleport to a home")
        .executor((s, label, args) -> home((Player) s, args))
        .completer((s, args) -> args.length == 1 ? ownNames((Player) s) : List.of())
        .register();
    command("delhome").aliases("removehome", "rmhome").permission("core.homes").playerOnly()
        .description("Delete a home")
        .executor((s, label, args) -> delHome((Player) s, label, args))
        .completer((s, args) -> args.length == 1 ? ownNames((Player) s) : List.of())
        .register();
    command("homes").aliases("listhomes").permission("core.homes").playerOnly()
        .description("Open your homes (admins: /homes <player>)")
        .executor((s, label, args) -> homes((Player) s, args))
        .completer((s, args) -> args.length == 1 && s.hasPermission("core.homes.admin")
            ? CoreCommand.players() : List.of())
        .register();

    // Only cleanup: setHome also checks expiry itself, so this just stops unconfirmed entries from
    // lingering.
    timer(() -> overwrites.values().removeIf(p -> p.expires() < System.currentTimeMillis()),
        200L, 200L);
  }

  @Override
  protected void onDisable() {
    for (var entry : openGuis.entrySet()) {
      Player p = Bukkit.getPlayer(entry.getKey());
      // The inventory is closed only if the tracked menu is still on top, so a different inventory
      // opened later is left alone.
      if (p != null && Compat.topInventory(p) == entry.getValue()) p.closeInventory();
    }
    openGuis.clear();
    overwrites.clear();
    storage.clear();
  }

  // ------------------------------------------------------------------ commands

  private void setHome(Player player, String label, String[] args) {
    // With no arguments the configured default name is used; a second argument of "confirm" (any
    // case) skips the overwrite prompt.
    String name = args.length > 0 ? args[0] : config().getString("default-name", "home");
    boolean force = args.length > 1 && args[1].equalsIgnoreCase("confirm");

    // The name is validated before storage is touched, so invalid names never reach the lookup.
    if (!namePattern.matcher(name).matches()) {
      msg(player, "invalid-name", Text.ph("home", name));
      sound(player, "error");
      return;
    }
    Location loc = player.getLocation();
    if (isBlockedWorld(loc) && !player.hasPermission("core.homes.bypass-worlds")) {
      msg(player, "world-blocked", Text.ph("world", loc.getWorld().getName()));
      sound(player, "error");
      return;
    }

    storage.homes(player.getUniqueId(), homes -> {
      if (!player.isOnline()) return;
      // Lookup goes through the normalised key, so names that map to the same key refer to the
      // same home.
      Home existing = homes.get(HomeStorage.key(name));
      int max = limit(player);
      // The limit applies only to new homes; updating an existing one is allowed even at or over
      // the limit. Example: limit 3 with 3 homes, re-setting an existing name succeeds, while a
      // new name gets limit-reached.
      if (existing == null && homes.size() >= max) {
        msg(player, "limit-reached", Text.ph("limit", menu.limitText(max)));
        sound(player, "error");
        return;
      }
      if (existing != null) {
        PendingOverwrite pending = overwrites.get(player.getUniqueId());
        // A pending entry counts only if it targets this same home and has not expired; a pending
        // entry for another home does not confirm this one.
        boolean confirmed = pending != null && pending.key().equals(existing.key())
            && pending.expires() > System.currentTimeMillis();
        // On the first attempt a pending entry expiring after secs is stored and the player is
        // prompted; e.g. with 15 seconds, expires is now plus 15000 ms.
        if (config().getBoolean("confirm-overwrite", true) && !force && !confirmed) {
          int secs = config().getInt("overwrite-confirm-seconds", 15);
          overwrites.put(player.getUniqueId(),
              new PendingOverwrite(existing.key(), System.currentTimeMillis() + secs * 1000L));
          msg(player, "overwrite-confirm", Text.ph("home", existing.name()),
              Text.ph("seconds", secs));
          String btn = raw("overwrite-button")
              .replace("%command%", "/" + label + " " + existing.name() + " confirm");
          Text.sendPlain(player, btn, Text.ph("home", existing.name()));
          sound(player, "confirm");
          return;
        }
        // The pending entry is cleared after overwriting, so a later overwrite needs a fresh
        // confirmation.
        overwrites.remove(player.getUniqueId());
        existing.move(loc);
        storage.save(existing);
        msg(player, "home-updated", Text.ph("home", existing.name()));
      } else {
        Home home = Home.at(player.getUniqueId(), name, loc);
        storage.save(home);
        msg(player, "home-set", Text.ph("home", name), Text.ph("count", homes.size()),
            Text.ph("limit", menu.limitText(max)));
      }
      sound(player, "set");
      // Effects are drawn at the location captured when the command ran, not wherever the player
      // is when the callback fires.
      Fx.dustRing(loc.clone().add(0, 0.1, 0), Color.fromRGB(0xEC4899), 0.9, 20);
      Fx.burst(loc.clone().add(0, 1, 0),
          Fx.particle(config().getString("effects.set-particle", "HAPPY_VILLAGER"),
              Particle.HAPPY_VILLAGER), 14, 0.08);
    });
  }

  private void home(Player player, String[] args) {
    storage.homes(player.getUniqueId(), homes -> {
      if (!player.isOnline()) return;
      if (homes.isEmpty()) {
        msg(player, "no-homes");
        sound(player, "error");
        return;
      }
      if (args.length == 0) {
        // With no argument, a single home is teleported to directly and two or more open the menu.
        if (homes.size() == 1) teleport(player, homes.values().iterator().next());
        else openOwn(player);
        return;
      }
      Home home = homes.get(HomeStorage.key(args[0]));
      if (home == null) {
        // The error lists the player's existing home names to help correct a typo.
        msg(player, "home-not-found", Text.ph("home", args[0]),
            Text.ph("homes", String.join(", ", names(homes))));
        sound(player, "error");
        return;
      }
      teleport(player, home);
    });
  }

  private void delHome(Player player, String label, String[] args) {
    // Unlike sethome, deletion has no default name and requires one argument.
    if (args.length == 0) {
      msg(player, "usage-delhome", Text.ph("label", label));
      sound(player, "error");
      return;
    }
    storage.homes(player.getUniqueId(), homes -> {
      if (!player.isOnline()) return;
      Home home = homes.get(HomeStorage.key(args[0]));
      if (home == null) {
        msg(player, "home-not-found", Text.ph("home", args[0]),
            Text.ph("homes", String.join(", ", names(homes))));
        sound(player, "error");
        return;
      }
      storage.delete(home);
      msg(player, "home-deleted", Text.ph("home", home.name()));
      sound(player, "delete");
    });
  }

  private void homes(Player player, String[] args) {
    // Players without the admin permission always get their own menu; any argument they pass is
    // ignored.
    if (args.length == 0 || !player.hasPermission("core.homes.admin")) {
      storage.homes(player.getUniqueId(), homes -> {
        if (!player.isOnline()) return;
        if (homes.isEmpty()) {
          msg(player, "no-homes");
          sound(player, "error");
          return;
        }
        openOwn(player);
      });
      return;
    }
    String query = args[0];
    // An exact online match skips the lookup; otherwise the UUID is resolved on an async task and
    // the result is handled back on the main thread via runTask.
    Player online = Bukkit.getPlayerExact(query);
    if (online != null) {
      openOther(player, online.getUniqueId(), online.getName());
      return;
    }
    msg(player, "looking-up", Text.ph("player", query));
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      UUID uuid = plugin.users().findUuid(query);
      Bukkit.getScheduler().runTask(plugin, () -> {
        if (!player.isOnline()) return;
        if (uuid == null) {
          Text.send(player,
              plugin.getConfig().getString("messages.player-not-found"),
              Text.ph("player", query));
          sound(player, "error");
          return;
        }
        // The typed query is used as the display name, since the stored name is not looked up
        // here.
        openOther(player, uuid, query);
      });
    });
  }

  private void openOwn(Player player) {
    // Reads the cache directly; both callers run inside a storage.homes callback, so the player's
    // homes have been fetched by then.
    List<Home> homes = new ArrayList<>(storage.cached(player.getUniqueId()).values());
    menu.open(player, player.getUniqueId(), player.getName(), homes, 0);
    sound(player, "open");
  }

  private void openOther(Player viewer, UUID target, String name) {
    storage.homes(target, homes -> {
      if (!viewer.isOnline()) return;
      if (homes.isEmpty()) {
        msg(viewer, "no-homes-other", Text.ph("player", name));
        sound(viewer, "error");
        return;
      }
      // The homes are copied into a list and the menu opens on page 0.
      menu.open(viewer, target, name, new ArrayList<>(homes.values()), 0);
      msg(viewer, "admin-viewing", Text.ph("player", name), Text.ph("count", homes.size()));
      sound(viewer, "open");
    });
  }

  /** Teleports the player to the home using the configured warmup. */
  void teleport(Player player, Home home) {
    Location target = home.location();
    // A null location from the home is reported as a missing world and no teleport is attempted.
    if (target == null) {
      msg(player, "world-missing", Text.ph("home", home.name()), Text.ph("world", home.world()));
      sound(player, "error");
      return;
    }
    msg(player, "teleporting", Text.ph("home", home.name()));
    // When unset, -1 is passed as the warmup and the teleport service decides what that means.
    int warmup = config().getInt("teleport-warmup", -1);
    plugin.teleports().teleport(player, target, warmup, ok -> {
      // The callback can run after the warmup, so the player may have left by then.
      if (ok && player.isOnline()) {
        msg(player, "teleported", Text.ph("home", home.name()));
      }
    });
  }

  // ------------------------------------------------------------------ helpers

  int limit(Player player) { return Math.min(rawLimit(player), maxLimit()); }

  /**
   * max-limit caps every grant, unlimited ones included: with max-limit 5, a limit.10 grant or
   * core.homes.unlimited both yield 5. A value of 0 or below removes the cap.
   */
  int maxLimit() {
    int max = config().getInt("max-limit", 5);
    return max > 0 ? max : Integer.MAX_VALUE;
  }

  /** Resolves the home limit: unlimited permission, highest numeric grant, then default. */
  private int rawLimit(Player player) {
    if (player.hasPermission("core.homes.unlimited")) return Integer.MAX_VALUE;
    // -1 marks "no numeric grant", so an explicit limit.0 still yields 0 rather than the default.
    // Example: grants limit.2 and limit.8 give 8; limit.abc is ignored.
    int best = -1;
    for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
      // Permissions set to false are skipped, so a negated limit node grants nothing.
      if (!info.getValue()) continue;
      String perm = info.getPermission().toLowerCase(Locale.ROOT);
      if (!perm.startsWith(LIMIT_PREFIX)) continue;
      String value = perm.substring(LIMIT_PREFIX.length());
      // An unlimited grant returns at once, before any numeric grants are compared.
      if (value.equals("unlimited") || value.equals("*")) return Integer.MAX_VALUE;
      try {
        best = Math.max(best, Integer.parseInt(value));
      } catch (NumberFormatException ignored) {
        // non-numeric suffix, skip
      }
    }
    // With no usable numeric grant the configured default-limit applies, 3 if unset.
    return best >= 0 ? best : config().getInt("default-limit", 3);
  }

  private boolean isBlockedWorld(Location loc) {
    String world = loc.getWorld().getName();
    // World names are compared case-insensitively against the blocked-worlds list.
    return config().getStringList("blocked-worlds").stream().anyMatch(world::equalsIgnoreCase);
  }

  private List<String> ownNames(Player player) {
    // Tab completion uses only the cache and never triggers a storage load.
    return names(storage.cached(player.getUniqueId()));
  }

  private static List<String> names(Map<String, Home> homes) {
    List<String> out = new ArrayList<>();
    for (Home h : homes.values()) out.add(h.name());
    return out;
  }

  void sound(Player player, String key) {
    ConfigurationSection s = config().getConfigurationSection("sounds." + key);
    // A sound key with no configured section plays nothing.
    if (s == null) return;
    Fx.sound(player, s.getString("sound"), (float) s.getDouble("volume", 1.0),
        (float) s.getDouble("pitch", 1.0));
  }

  /** Registers the open inventory so we can close menus when the module unloads. */
  void trackGui(Player player) {
    Inventory top = Compat.topInventory(player);
    // Only inventories whose holder is a Gui are recorded, so other inventories are never closed
    // on disable.
    if (top.getHolder() instanceof Gui) openGuis.put(player.getUniqueId(), top);
  }

  HomeStorage storage() { return storage; }

  // ------------------------------------------------------------------ events

  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(PlayerJoinEvent event) {
    // MONITOR priority runs after other handlers; loading is asynchronous so the join is not held
    // up.
    storage.loadAsync(event.getPlayer().getUniqueId());
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent event) {
    UUID uuid = event.getPlayer().getUniqueId();
    // Quitting unloads the cached homes and drops any pending confirmation and tracked menu.
    storage.unload(uuid);
    overwrites.remove(uuid);
    openGuis.remove(uuid);
  }

  /**
   * key is the normalised home key and expires is an epoch time in milliseconds.
   */
  private record PendingOverwrite(String key, long expires) {}
}
