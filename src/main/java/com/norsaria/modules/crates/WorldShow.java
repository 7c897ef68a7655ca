package com.norsaria.modules.crates;

import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Lidded;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A world-space reward presentation around a crate anchor.
 *
 * <p>
 * The base class handles the tick clock, settings shared under
 * {@code world-animation}, entity tagging and cleanup in {@link #finish()},
 * distance culling, reward delivery and the crate lid. Subclasses implement
 * {@link #begin()}, {@link #step()} and {@link #duration()}, reading their own
 * settings from {@link #cfg}.
 *
 * <p>
 * Coordinates passed to the helpers are relative to {@link #base}, the anchor
 * location with yaw and pitch reset.
 */
abstract class WorldShow implements CrateService.WorldOpening {
  protected final CratesModule module;
  protected final Player player;
  protected final Crate crate;
  protected final Reward winner;
  protected final CrateService.Anchor anchor;
  /** {@code world-animation.*} — settings shared by every show. */
  protected final ConfigurationSection shared;
  /** This show's own section in {@code world-animation.*}. */
  protected final ConfigurationSection cfg;
  protected final World world;
  /** Anchor position with zero yaw/pitch — the origin for relative coordinates. */
  protected final Location base;
  protected final int interval;
  /** Relative height 0.5 when the anchor has a lid block, else 0. */
  protected final double ground;
  /** Relative height -0.5 when the anchor has a lid block, else 0. */
  protected final double floor;
  protected final float prizeScale;
  protected final Color rarityColor;
  private final double maxDistanceSq;

  private final List<Display> entities = new ArrayList<>();
  private BukkitTask task;
  private boolean finished;

  /** The reward's display item, once a subclass spawns one; {@code null} until then. */
  protected ItemDisplay prize;
  /** Whether the reward has been revealed; set by {@link #celebrateWin}. */
  protected boolean revealed;
  /** Elapsed ticks since the show started. */
  protected int t;

  /**
   * @param type the animation key as configured ({@code box}, {@code flash}, ...) —
   *             its section under {@code world-animation} is this show's
   *             {@link #cfg config}.
   */
  protected WorldShow(CratesModule module, Player player, Crate crate, Reward winner,
      CrateService.Anchor anchor, String type) {
    this.module = module;
    this.player = player;
    this.crate = crate;
    this.winner = winner;
    this.anchor = anchor;
    var sharedSection = module.config().getConfigurationSection("world-animation");
    this.shared = sharedSection != null ? sharedSection : new MemoryConfiguration();
    // Section keys are looked up in lower case, so the type is case-insensitive as long as the
    // config keys are lower case.
    var own = shared.getConfigurationSection(type.toLowerCase(Locale.ROOT));
    this.cfg = own != null ? own : new MemoryConfiguration();

    // Works on a clone, so zeroing yaw and pitch leaves the anchor's own location untouched.
    var cloned = anchor.base().clone();
    cloned.setYaw(0);
    cloned.setPitch(0);
    this.base = cloned;
    this.world = cloned.getWorld();
    // Clamped to 1–5 ticks with a default of 2. The value is also used as the interpolation length
    // in floatPrize.
    this.interval = clamp(shared.getInt("update-interval", 2), 1, 5);

    this.ground = anchor.lid() != null ? 0.5 : 0.0;
    this.floor = anchor.lid() != null ? -0.5 : 0.0;

    this.prizeScale = (float) cfg.getDouble("prize-scale", shared.getDouble("prize-scale", 0.95));
    this.rarityColor = winner.rarity().color();
    double max = shared.getDouble("max-distance", 48);
    // A zero or negative max-distance turns culling off through the -1 sentinel that tooFar
    // checks; the default 48 becomes 2304 so distances compare without a square root.
    this.maxDistanceSq = max <= 0 ? -1 : max * max;
  }

  /** Spawn the show's opening state. Called once, after the lid opens. */
  protected abstract void begin();

  /** Advance one tick (whose elapsed count is {@link #t}). */
  protected abstract void step();

  /** Length of the whole show in ticks; the show finishes once {@link #t} exceeds it. */
  protected abstract int duration();

  /** Whether the show opens the crate lid while it runs. */
  protected boolean openLid() {
    return true;
  }

  @Override
  public CrateService.Anchor anchor() {
    return anchor;
  }

  @Override
  public Player player() {
    return player;
  }

  @Override
  public void start() {
    if (anchor.onStart() != null) {
      anchor.onStart().run();
    }
    if (openLid()) {
      setLid(true);
    }
    begin();
    // begin() has already run synchronously, and the first tick comes one tick later, repeating
    // every tick.
    task = Bukkit.getScheduler().runTaskTimer(module.plugin(), this::tick, 1L, 1L);
  }

  private void tick() {
    // Covers a finish() that ran before start() assigned the task, for example from begin(), so
    // the timer scheduled afterwards still stops on its first run.
    if (finished) {
      task.cancel();
      return;
    }
    if (!player.isOnline() || tooFar()) {
      finish();
      return;
    }
    t++;
    // The increment happens before this comparison, so step() sees t from 1 through duration()
    // inclusive.
    if (t > duration()) {
      finish();
      return;
    }
    step();
  }

  private boolean tooFar() {
    // Runs only on ticks divisible by 10, including t = 0 before the first increment, to keep the
    // distance check cheap.
    if (maxDistanceSq < 0 || t % 10 != 0) {
      return false;
    }
    // The world check must come first, because Location.distanceSquared throws when the two
    // locations are in different worlds.
    return player.getWorld() != world || player.getLocation().distanceSquared(base) > maxDistanceSq;
  }

  // ---- lifecycle ---------------------------------------------------------

  @Override
  public void finish() {
    // finish() can be reached both from tick() and from outside, so this guard keeps the entities,
    // the lid and the reward from being handled twice.
    if (finished) {
      return;
    }
    finished = true;
    if (task != null) {
      task.cancel();
    }

    for (Display entity : entities) {
      entity.remove();
    }
    entities.clear();

    // The same openLid() test as in start(), so a show that never opened the lid never closes it
    // either.
    if (openLid()) {
      setLid(false);
    }
    // Exceptions from onEnd are logged rather than thrown so the service still releases this show
    // and hands out the reward.
    try {
      if (anchor.onEnd() != null) {
        anchor.onEnd().run();
      }
    } catch (Exception e) {
      module.plugin().getLogger().warning("[crates] Error while ending a world animation: " + e.getMessage());
    }
    module.service().done(this);
    // The last argument is true only when celebrateWin never ran during the show.
    module.service().give(player, crate, winner, true, !revealed);
  }

  // ---- spawning & tagging ------------------------------------------------

  /**
   * Spawn the reward's display prize at {@code (x, y, z)} relative to the anchor,
   * kept for {@link #celebrateWin} and {@link #floatPrize}.
   */
  protected void spawnPrize(double x, double y, double z) {
    // Spawned at scale 0.001 so it is effectively invisible until a subclass grows it with move().
    prize = spawnItem(winner.display(), x, y, z, 0.001f);
  }

  /**
   * Accent a revealed prize: a rarity glow, a label, a one-off burst of
   * rarity-coloured dust around the prize, an optional firework, the rarity
   * sound and a title.
   *
   * @param height prize height relative to the anchor
   */
  protected void celebrateWin(double height, boolean forceFirework) {
    revealed = true;
    // This local shadows the anchor field and holds the prize's world position.
    var anchor = point(0, height, 0);

    if (prize != null && prize.isValid()) {
      prize.setGlowColorOverride(rarityColor);
      prize.setGlowing(shared.getBoolean("prize-glow", true));
    }
    spawnLabel(height + shared.getDouble("label.offset", 0.85));

    // Rarity-colored dust shell around the prize: a one-off burst, not continuous
    // particles.
    for (int i = 0; i < 40; i++) {
      // Using acos(2u - 1) for the polar angle spreads the points evenly over the sphere instead
      // of clustering them at the poles. The radius falls between 0.8 and 1.2.
      double a = Math.random() * Math.PI * 2;
      double b = Math.acos(2 * Math.random() - 1);
      double radius = 0.8 + Math.random() * 0.4;
      var at = anchor.clone().add(Math.sin(b) * Math.cos(a) * radius,
          Math.cos(b) * radius, Math.sin(b) * Math.sin(a) * radius);
      Fx.dust(at, rarityColor, 1.4f, 1, 0.0);
    }
    if (forceFirework || winner.rarity().firework() || shared.getBoolean("always-firework", false)) {
      module.service().firework(anchor.clone().add(0, 0.6, 0), rarityColor);
    }
    winner.rarity().sound().play(base);
    if (shared.getBoolean("title.enabled", true)) {
      Text.title(player,
          shared.getString("title.title", "<rarity>"),
          shared.getString("title.subtitle", "<reward>"),
          5, 40, 10, placeholders());
    }
  }

  /** Bob and spin the prize around {@code rise}, one interpolated move per interval. */
  protected void floatPrize(double rise, int since) {
    // Moves are sent only every interval ticks, and each one interpolates over interval ticks, so
    // consecutive moves join into one continuous motion.
    if (prize == null || !prize.isValid() || t % interval != 0) {
      return;
    }
    // The bob is ±0.07 blocks with a period of about 39 ticks (2π / 0.16). The spin of 0.14 rad
    // per tick completes a turn in about 45 ticks.
    float up = (float) Math.sin(since * 0.16) * 0.07f;
    move(prize, 0, rise + up, 0, prizeScale, new Quaternionf().rotateY(since * 0.14f), interval);
  }

  /** Floating hologram above the reward. */
  private void spawnLabel(double height) {
    List<Component> lines = new ArrayList<>();
    for (String line : shared.getStringList("label.lines")) {
      lines.add(Text.parse(line, placeholders()));
    }
    if (lines.isEmpty()) {
      return;
    }
    float scale = (float) shared.getDouble("label.scale", 1.1);
    // The default alpha of 0 gives the label a fully transparent background.
    int alpha = clamp(shared.getInt("label.background-alpha", 0), 0, 255);

    entities.add(world.spawn(point(0, height, 0), TextDisplay.class, text -> {
      tag(text);
      text.text(Component.join(JoinConfiguration.newlines(), lines));
      text.setBillboard(Display.Billboard.CENTER);
      text.setAlignment(TextDisplay.TextAlignment.CENTER);
      text.setBackgroundColor(Color.fromARGB(alpha, 0, 0, 0));
      text.setShadowed(true);
      text.setTransformation(new Transformation(new Vector3f(), new Quaternionf(),
          new Vector3f(scale, scale, scale), new Quaternionf()));
    }));
  }

  /**
   * Placeholders every show's visible text gets: {@code <reward>}, {@code <rarity>},
   * {@code <crate>} and {@code <player>}.
   */
  protected TagResolver[] placeholders() {
    return new TagResolver[] {
        Text.ph("reward", winner.name()),
        Text.ph("rarity", winner.rarity().name()),
        Text.ph("crate", crate.name()),
        Text.ph("player", player.getName())
    };
  }

  /**
   * Spawn an item display at {@code (x, y, z)} relative to the anchor.
   *
   * @param origin what to render
   * @param scale  uniform scale
   */
  protected ItemDisplay spawnItem(ItemStack origin, double x, double y, double z, float scale) {
    // Every display spawns exactly at base, and its offset lives in the transformation's
    // translation, so move() can interpolate position together with scale and rotation.
    var entity = world.spawn(base, ItemDisplay.class, display -> {
      tag(display);
      display.setItemStack(origin);
      display.setBillboard(Display.Billboard.FIXED);
      display.setTransformation(new Transformation(new Vector3f((float) x, (float) y, (float) z),
          new Quaternionf(), new Vector3f(scale, scale, scale), new Quaternionf()));
    });
    entities.add(entity);
    return entity;
  }

  /** Remove a single display early (e.g. a spent prize); {@link #finish()} sweeps the rest. */
  protected void remove(Display display) {
    if (display != null) {
      display.remove();
      // Dropping the display from the list keeps finish() from removing it a second time.
      entities.remove(display);
    }
  }

  /** Mark an entity as ours (cleanup, listener filtering) and apply shared rendering tweaks. */
  private void tag(Display display) {
    // Non-persistent, so displays left behind by a server stop are not saved with the chunk.
    display.setPersistent(false);
    display.getPersistentDataContainer().set(module.entityTag(), PersistentDataType.BYTE, (byte) 1);
    display.setBrightness(new Display.Brightness(15, 15));
    display.setViewRange((float) shared.getDouble("view-range", 1.0));
  }

  /**
   * Glide an item display to a new transform, interpolated over {@code duration} ticks.
   */
  protected static void move(ItemDisplay display, double x, double y, double z,
      float scale, Quaternionf rotation, int duration) {
    if (display == null || !display.isValid()) {
      return;
    }
    // A delay of 0 starts the interpolation at once, and each new transformation interpolates from
    // where the display currently renders.
    display.setInterpolationDelay(0);
    display.setInterpolationDuration(duration);
    display.setTransformation(new Transformation(
        new Vector3f((float) x, (float) y, (float) z), rotation,
        new Vector3f(scale, scale, scale), new Quaternionf()));
  }

  /** Toggle a colored outline on an item display. */
  protected static void glow(ItemDisplay display, Color color, boolean on) {
    if (display == null || !display.isValid()) {
      return;
    }
    display.setGlowColorOverride(color);
    display.setGlowing(on);
  }

  // ---- world math & effects ----------------------------------------------

  protected Location point(double x, double y, double z) {
    return new Location(world, base.getX() + x, base.getY() + y, base.getZ() + z);
  }

  /** One-off particle burst at an anchor-relative point. */
  protected void particle(Particle particle, double x, double y, double z,
      int count, double spread, double speed) {
    if (particle == null) {
      return; // cfg-resolved particle disabled by the admin ("none")
    }
    world.spawnParticle(particle, base.getX() + x, base.getY() + y, base.getZ() + z,
        count, spread, spread, spread, speed);
  }

  /** A particle with explicit travel direction. */
  protected void velocity(Particle particle, double x, double y, double z,
      double dx, double dy, double dz, double speed) {
    if (particle == null) {
      return; // cfg-resolved particle disabled by the admin ("none")
    }
    // With a count of 0, Bukkit reads dx, dy, dz as a direction scaled by speed rather than as a
    // spread.
    world.spawnParticle(particle, base.getX() + x, base.getY() + y, base.getZ() + z,
        0, dx, dy, dz, speed);
  }

  protected void dust(double x, double y, double z, Color color, float size) {
    world.spawnParticle(Particle.DUST, base.getX() + x, base.getY() + y, base.getZ() + z,
        1, 0, 0, 0, 0, new Particle.DustOptions(color, size));
  }

  /** Draw a particle line from ({@code x1,y1,z1}) to ({@code x2,y2,z2}) in anchor coords.
   * Pass {@code null} for {@code particle} and/or {@code color} to skip that layer. */
  protected void line(Particle particle, Color color,
      double x1, double y1, double z1, double x2, double y2, double z2, int samples) {
    for (int i = 0; i <= samples; i++) {
      // Produces samples + 1 evenly spaced points that include both ends. For example, samples = 4
      // gives f = 0, 0.25, 0.5, 0.75, 1.
      double f = (double) i / samples;
      double x = lerp(x1, x2, f);
      double y = lerp(y1, y2, f);
      double z = lerp(z1, z2, f);
      if (particle != null) {
        particle(particle, x, y, z, 1, 0, 0);
      }
      if (color != null) {
        dust(x, y, z, color, 0.9f);
      }
    }
  }

  // ---- this show's configuration -------------------------------------------

  /**
   * A particle resolved from {@code particles.<key>} in this show's section,
   * falling back to {@code fallback}.
   *
   * @return the particle to spawn, or {@code null} when the admin disabled it
   *         with {@code none} or an empty value — callers must treat that as
   *         "emit nothing"
   */
  protected Particle particle(String key, Particle fallback) {
    var configured = cfg.getString("particles." + key);
    // A missing key falls back to the default, while an empty value or "none" disables the
    // particle.
    if (configured == null) {
      return fallback;
    }
    if (configured.isEmpty() || configured.equalsIgnoreCase("none")) {
      return null;
    }
    return Fx.particle(configured, fallback);
  }

  /** A color at {@code path} in this show's section, else {@code fallback}. */
  protected Color color(String path, Color fallback) {
    var hex = cfg.getString(path);
    // An empty string is treated the same as a missing key.
    return hex == null || hex.isEmpty() ? fallback : CrateRegistry.color(hex);
  }

  /** Tick count from this show's section, floored at {@code min}. */
  protected int ticks(String path, int fallback, int min) {
    return Math.max(min, cfg.getInt(path, fallback));
  }

  /**
   * An item from this show's section at {@code path}:
   * {@code WINNER} renders the reward itself, {@code RANDOM} a crate-pool
   * reward, anything else is a material name (see
   * {@link ItemBuilder#material(String, Material)}).
   */
  protected ItemStack configItem(String path, Material fallback) {
    // Defaulting to the fallback's name means a missing key resolves to the fallback material.
    String name = cfg.getString(path, fallback.name());
    if (name.equalsIgnoreCase("WINNER")) {
      return winner.display();
    }
    if (name.equalsIgnoreCase("RANDOM")) {
      return crate.any().display();
    }
    return new ItemStack(ItemBuilder.material(name, fallback));
  }

  /** Play the sound configured at {@code sounds.<key>} in the main config. */
  protected void sound(String key) {
    Sfx.of(module.config(), "sounds." + key).play(base);
  }

  /** Play the sound configured at {@code sounds.<key>} with the given pitch. */
  protected void sound(String key, float pitch) {
    Sfx.of(module.config(), "sounds." + key).play(base, pitch);
  }

  /** Open or close the crate chest via its {@link Lidded} block state. */
  private void setLid(boolean open) {
    var lid = anchor.lid();
    // Block coordinates shifted right by 4 give chunk coordinates, so an unloaded chunk is skipped
    // instead of being loaded just to animate the lid.
    if (lid == null || !lid.getWorld().isChunkLoaded(lid.getX() >> 4, lid.getZ() >> 4)) {
      return; // no lid block, or its chunk is not loaded
    }
    if (lid.getState() instanceof org.bukkit.block.Lidded lidded) {
      if (open) {
        lidded.open();
      } else {
        lidded.close();
      }
    }
  }

  // ---- math helpers ------------------------------------------------------

  protected static double lerp(double a, double b, double t) {
    return a + (b - a) * t;
  }

  /** Cubic ease-out for {@code p} in [0, 1] — fast start, gentle landing. */
  protected static double easeOut(double p) {
    // For example, p = 0.5 gives 0.875, so most of the travel is done in the first half.
    return 1 - Math.pow(1 - p, 3);
  }

  /** Cubic ease-in-out for {@code p} in [0, 1] — gentle start and landing. */
  protected static double easeInOut(double p) {
    // For example, p = 0.25 gives 0.0625 and p = 0.75 gives 0.9375, symmetric around 0.5.
    return p < 0.5 ? 4 * p * p * p : 1 - Math.pow(-2 * p + 2, 3) / 2;
  }

  protected static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }
}
