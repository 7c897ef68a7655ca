package com.norsaria.modules.moderation;

import com.norsaria.NorsaRia;
import com.norsaria.command.CoreCommand;
import com.norsaria.text.Text;
import com.norsaria.user.User;
import com.norsaria.util.Fx;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Player moderation: punishments by name or ip, history menus, freeze and staff chat.
 */
public final class ModerationModule extends com.norsaria.module.Module {

  static final String PERM = "core.moderation.";
  static final String EXEMPT = PERM + "exempt";
  static final String NOTIFY = PERM + "notify";
  static final String SEE_IP = PERM + "seeip";

  private static final Pattern IPV4 =
      Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
  private static final Pattern IPV6 =
      Pattern.compile("^[0-9a-fA-F:]{2,39}$");
  /** A player name, optionally with a one-character prefix such as Floodgate's. */
  private static final Pattern NAME = Pattern.compile("^[.*]?[A-Za-z0-9_]{1,16}$");

  /** The command sender, normalized — a player, or the console. */
  record Staff(String name, UUID uuid) {
  }

  /** A configured punishment preset. */
  record Preset(String id, String reason, String duration, Map<String, String> durations,
                List<String> appliesTo) {

    boolean appliesTo(String kind) {
      // An empty applies-to list means the preset fits every kind.
      return appliesTo.isEmpty() || appliesTo.contains(kind);
    }

    /** The duration of a kind — overrides applied, otherwise the default. */
    String durationFor(String kind) {
      String specific = durations.get(kind);
      return specific != null ? specific : duration;
    }
  }

  private final Map<String, Preset> presets = new LinkedHashMap<>();

  private PunishmentStorage storage;
  private Punisher punisher;
  private ModerationMenus menus;
  private FreezeManager freeze;
  private StaffChat staffChat;
  private DateTimeFormatter dateFormat;

  public ModerationModule(NorsaRia plugin) {
    super(plugin, "moderation");
  }

  @Override
  public String displayName() {
    return "Moderation";
  }

  @Override
  public String description() {
    return "Bans, mutes, warnings, history GUI, freeze and staff chat";
  }

  @Override
  public Material icon() {
    return Material.IRON_AXE;
  }

  @Override
  protected void onEnable() {
    // Storage is loaded before the parts that read it are built, and listeners and commands are
    // registered only once every part exists.
    storage = new PunishmentStorage(plugin.database());
    storage.load();
    loadPresets();
    loadDateFormat();
    punisher = new Punisher(this);
    menus = new ModerationMenus(this);
    freeze = new FreezeManager(this);
    staffChat = new StaffChat(this);

    listen(new ModerationListener(this));
    listen(freeze);
    listen(staffChat);

    new PunishCommands(this).register();
    freeze.register();
    staffChat.register();

    // The setting is in seconds with a floor of 5, then turned into ticks at 20 per second: the
    // default 15 gives 300 ticks, and a setting of 2 gives 100.
    long sweep = Math.max(5, config().getLong("settings.expiry-check-seconds", 15)) * 20L;
    timer(this::sweep, sweep, sweep);
    freeze.start();
  }

  @Override
  protected void onDisable() {
    // These parts may still be null if enabling failed part way.
    if (freeze != null) freeze.shutdown();
    if (menus != null) menus.closeAll();
  }

  private void loadPresets() {
    // Clearing first means presets removed from the config do not survive a reload.
    presets.clear();
    ConfigurationSection section = config().getConfigurationSection("presets");
    if (section == null) return;
    for (String id : section.getKeys(false)) {
      ConfigurationSection preset = section.getConfigurationSection(id);
      if (preset == null) continue;
      Map<String, String> durations = new LinkedHashMap<>();
      ConfigurationSection perKind = preset.getConfigurationSection("durations");
      if (perKind != null) {
        // Kinds are stored in lowercase, so durationFor and appliesTo only match a lowercase kind.
        for (String kind : perKind.getKeys(false)) durations.put(kind.toLowerCase(Locale.ROOT),
            perKind.getString(kind));
      }
      List<String> applies = new ArrayList<>();
      preset.getStringList("applies-to").forEach(kind -> applies.add(kind.toLowerCase(Locale.ROOT)));
      // Presets are keyed by lowercase id but keep the id as written. The reason defaults to that
      // id, while the duration may be null if none is set.
      presets.put(id.toLowerCase(Locale.ROOT), new Preset(id, preset.getString("reason", id),
          preset.getString("duration"), durations, applies));
    }
  }

  private void loadDateFormat() {
    // A blank or unknown timezone falls back to the server's zone.
    ZoneId zone = ZoneId.systemDefault();
    String tz = config().getString("settings.timezone", "");
    if (tz != null && !tz.isEmpty()) {
      try {
        zone = ZoneId.of(tz);
      } catch (Exception e) {
        plugin.getLogger().warning("[moderation] Unknown timezone '" + tz + "', using the server's.");
      }
    }
    try {
      dateFormat = DateTimeFormatter
          .ofPattern(config().getString("settings.date-format", "dd MMM yyyy HH:mm"), Locale.US)
          .withZone(zone);
    } catch (IllegalArgumentException e) {
      // A bad configured pattern falls back to the default pattern rather than leaving the format
      // unset.
      dateFormat = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm", Locale.US).withZone(zone);
    }
  }

  /** Tells online players whose punishments ran out that they are unmuted. */
  private void sweep() {
    for (Punishment expired : storage.sweep()) {
      // Ip punishments have no target uuid, so nobody is told.
      Player player = expired.target() == null ? null : Bukkit.getPlayer(expired.target());
      if (player != null) {
        msg(player, "mute-expired");
        sound(player, "unmuted");
      }
    }
  }

  /** Whether a player is muted, notifying them about it — {@code false} otherwise. */
  public boolean blockIfMuted(Player player) {
    // Storage is null until the module has been enabled.
    if (storage == null || player == null) return false;
    Punishment mute = storage.mute(player.getUniqueId());
    if (mute == null) return false;
    msg(player, "you-are-muted", placeholders(mute, false));
    return true;
  }

  PunishmentStorage storage() {
    return storage;
  }

  Punisher punisher() {
    return punisher;
  }

  ModerationMenus menus() {
    return menus;
  }

  FreezeManager freeze() {
    return freeze;
  }

  StaffChat staffChat() {
    return staffChat;
  }

  Map<String, Preset> presets() {
    return presets;
  }

  CoreCommand cmd(String name) {
    return command(name);
  }

  BukkitTask repeat(Runnable runnable, long delay, long period) {
    return timer(runnable, delay, period);
  }

  @Override
  public BukkitTask later(Runnable runnable, long delay) {
    return super.later(runnable, delay);
  }

  /**
   * Runs blocking work off the main thread, then hands the result to the main thread while the module is
   * enabled. A failure in the work is logged and the callback is skipped.
   */
  <T> void async(Supplier<T> work, Consumer<T> then) {
    // A throwing task is logged and its callback never runs, while a null result is still handed
    // on; resolve relies on null to mean no player was found.
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      T result;
      try {
        result = work.get();
      } catch (Exception e) {
        plugin.getLogger().log(Level.WARNING, "[moderation] Async task failed", e);
        return;
      }
      Bukkit.getScheduler().runTask(plugin, () -> {
        // The module may have been disabled between scheduling and running, so the callback is
        // dropped then and the sender hears nothing.
        if (isEnabled()) then.accept(result);
      });
    });
  }

  /** Hands a future's result to the main thread while the module is enabled. */
  <T> void sync(CompletableFuture<T> future, Consumer<T> then) {
    // A future that completes exceptionally never reaches the callback, and its error is logged.
    future.thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> {
      if (isEnabled()) then.accept(result);
    })).exceptionally(e -> {
      plugin.getLogger().log(Level.WARNING, "[moderation] Async task failed", e);
      return null;
    });
  }

  static boolean isIp(String input) {
    // The colon test keeps a plain name made only of hex letters, such as "cafe", from matching
    // IPV6 and being treated as an ip.
    return IPV4.matcher(input).matches() || (input.indexOf(':') >= 0 && IPV6.matcher(input).matches());
  }

  /**
   * Resolves an input — an ip, an online player's name, or a known player name — into a {@link Target}
   * and passes it on, telling the sender when no player is found.
   */
  void resolve(CommandSender sender, String input, boolean allowIp, Consumer<Target> then) {
    // An ip is checked before any name, so an input shaped like an ip is never looked up as a
    // player.
    if (allowIp && isIp(input)) {
      then.accept(Target.ip(input));
      return;
    }
    Player online = Bukkit.getPlayerExact(input);
    if (online != null) {
      then.accept(Target.of(online));
      return;
    }
    // Malformed names are rejected here, before any lookup off the main thread is started.
    if (!NAME.matcher(input).matches()) {
      notFound(sender, input);
      return;
    }
    async(() -> lookup(input), target -> {
      if (target == null) {
        notFound(sender, input);
      } else {
        then.accept(target);
      }
    });
  }

  /** Blocking half of name resolution; runs off the main thread. */
  private Target lookup(String name) {
    UUID uuid = plugin.users().findUuid(name);
    String realName = name;
    // The offline player lookup runs only when configured, and only here off the main thread,
    // since it may block.
    if (uuid == null && config().getBoolean("settings.lookup-unknown-players", false)) {
      OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
      uuid = offline.getUniqueId();
      if (offline.getName() != null) realName = offline.getName();
    }
    if (uuid == null) return null;
    User user = plugin.users().loadOffline(uuid);
    // A stored user name wins over the offline name, which wins over the name as typed.
    if (user != null && user.name() != null) realName = user.name();
    return new Target(uuid, realName, storage.lastIp(uuid));
  }

  private void notFound(CommandSender sender, String input) {
    Text.send(sender, plugin.getConfig().getString("messages.player-not-found"),
        Text.ph("player", input));
    if (sender instanceof Player player) sound(player, "error");
  }

  /** Whether the sender may not punish the target — themselves, or an exempt player. */
  boolean blocked(CommandSender sender, Target target) {
    // The self check comes before the console bypass, so players can never punish themselves.
    if (sender instanceof Player player && target.uuid() != null && player.getUniqueId().equals(target.uuid())) {
      msg(sender, "cant-punish-self");
      sound(player, "error");
      return true;
    }
    if (sender instanceof ConsoleCommandSender && config().getBoolean("settings.console-bypasses-exempt", true)) {
      return false;
    }
    if (isExempt(target)) {
      msg(sender, "exempt", Text.ph("player", target.name()));
      if (sender instanceof Player player) sound(player, "error");
      return true;
    }
    return false;
  }

  /**
   * Whether a target is exempt: an ip used by an online player with the exempt permission, an online player
   * with it, or an offline op when so configured.
   */
  boolean isExempt(Target target) {
    // An ip target has no uuid and is exempt only while an online player on that ip holds the
    // exempt permission; offline players on the ip are not considered.
    if (target.uuid() == null) {
      for (Player player : Bukkit.getOnlinePlayers()) {
        if (target.ip().equals(Target.ipOf(player)) && player.hasPermission(EXEMPT)) return true;
      }
      return false;
    }
    Player online = Bukkit.getPlayer(target.uuid());
    // For an online player only the permission counts; op status matters only once they are
    // offline.
    if (online != null) return online.hasPermission(EXEMPT);
    return config().getBoolean("settings.offline-ops-exempt", true)
        && Bukkit.getOfflinePlayer(target.uuid()).isOp();
  }

  Staff staff(CommandSender sender) {
    if (sender instanceof Player player) return new Staff(player.getName(), player.getUniqueId());
    // The console is given no uuid.
    return new Staff(config().getString("settings.console-name", "Console"), null);
  }

  /** A timestamp in the configured timezone, or the "never" label when unset. */
  String date(long millis) {
    // Zero or a negative time means unset and shows the "never" label.
    return millis <= 0 ? label("never") : dateFormat.format(Instant.ofEpochMilli(millis));
  }

  String label(String key) {
    return config().getString("labels." + key, key);
  }

  String typeLabel(String key) {
    return config().getString("labels.types." + key, key);
  }

  /** The status label key of a row. */
  String statusKey(Punishment p) {
    // Removal is checked first, so a removed row reads as revoked even after its time ran out.
    // Kicks never expire, and a row that is inactive but not expired also reads as revoked.
    if (p.removedBy() != null) return "revoked";
    if (p.type() == PunishmentType.KICK) return "kick";
    if (p.expired(System.currentTimeMillis())) return "expired";
    return p.active() ? "active" : "revoked";
  }

  /** The duration a row is levied for, "permanent" if it is so. */
  String duration(Punishment p) {
    // The length comes from the row's own times: created at 1,000 and expiring at 3,601,000 gives
    // 3,600,000 ms, one hour.
    return p.permanent() ? label("permanent") : Durations.format(p.expires() - p.created());
  }

  /** The time left on a row. */
  String remaining(Punishment p) {
    if (p.permanent()) return label("permanent");
    long left = p.remainingMillis();
    return left <= 0 ? label("expired") : Durations.format(left);
  }

  /** Placeholders of a punishment row, the ip hidden unless {@code showIp} is set. */
  TagResolver[] placeholders(Punishment p, boolean showIp) {
    // A null ip shows the unknown label whether or not showIp is set.
    String ip = p.ip() == null ? label("unknown-ip") : (showIp ? p.ip() : label("hidden-ip"));
    return new TagResolver[]{
        Text.ph("player", p.targetName()),
        Text.ph("staff", p.staff() == null ? "?" : p.staff()),
        Text.ph("reason", p.reason() == null ? "" : p.reason()),
        Text.ph("id", p.id()),
        Text.phParsed("type", typeLabel(p.key())),
        Text.ph("date", date(p.created())),
        Text.ph("expires", p.permanent() ? label("permanent") : date(p.expires())),
        Text.ph("duration", duration(p)),
        Text.ph("remaining", remaining(p)),
        Text.phParsed("status", config().getString("labels.status." + statusKey(p), statusKey(p))),
        Text.ph("removed_by", p.removedBy() == null ? "-" : p.removedBy()),
        Text.ph("removed_date", date(p.removedAt())),
        Text.ph("ip", ip),
        Text.ph("appeal", config().getString("settings.appeal-link", "")),
        Text.ph("server", config().getString("settings.server-name", "our server"))};
  }

  /** A punishment screen built from the configured lines, falling back to the key itself. */
  Component screen(String key, TagResolver... placeholders) {
    List<String> lines = config().getStringList("screens." + key);
    // With no lines configured, the screen shows the key in red.
    if (lines.isEmpty()) lines = List.of("<red>" + key);
    return Text.mini().deserialize(Text.caps(String.join("\n", lines)), placeholders);
  }

  Component screen(Punishment p) {
    return screen(p.key(), placeholders(p, false));
  }

  /** Plays a configured sound — a section with volume and pitch, or a plain sound name. */
  void sound(Player player, String key) {
    String path = "sounds." + key;
    ConfigurationSection section = config().getConfigurationSection(path);
    if (section != null) {
      Fx.sound(player, section.getString("sound"), (float) section.getDouble("volume", 1.0),
          (float) section.getDouble("pitch", 1.0));
    } else {
      Fx.sound(player, config().getString(path), 1.0f, 1.0f);
    }
  }

  /** Sends a staff notice to everyone granted notify, and the console. */
  void notifyStaff(String key, TagResolver... placeholders) {
    String raw = raw(key);
    for (Player player : Bukkit.getOnlinePlayers()) {
      if (player.hasPermission(NOTIFY)) {
        Text.send(player, raw, placeholders);
        sound(player, "notify");
      }
    }
    // The console always gets the notice, whatever permissions are set.
    Text.send(Bukkit.getConsoleSender(), raw, placeholders);
  }

  // static helpers

  static void lines(CommandSender to, List<String> lines, TagResolver... placeholders) {
    for (String line : lines) Text.sendPlain(to, line.isEmpty() ? " " : line, placeholders);
  }

  static String join(List<String> words) {
    return String.join(" ", words);
  }
}
