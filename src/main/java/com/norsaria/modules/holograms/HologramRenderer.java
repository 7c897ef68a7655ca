/*
 * Spawns one Display entity per non-empty hologram line, stacks the entities upward from the
 * hologram's base location, and keeps them updated on a timer. spawn gets the lines, either
 * leaderboard rows or parsed config strings. It records their kinds as the hologram's layout and
 * maps each entity UUID back to its hologram in byEntity; despawn undoes both. tick advances the
 * shared tick counter and phase step. Then, for holograms with a player in range, it re-renders
 * text lines that are animated or due and spins item displays. purge uses byEntity to tell live
 * entities from tagged strays, so it only removes strays once every live hologram is registered
 * there.
 */
package com.norsaria.modules.holograms;

import com.norsaria.modules.scoreboard.Placeholders;
import com.norsaria.text.Text;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.Context;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.ArgumentQueue;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Keeps holograms alive: spawning, despawning, animation and tag-based cleanup of stray display entities. */
final class HologramRenderer {

    /**
     * One live display entity plus the state needed to skip redundant updates. line is reassigned
     * by refreshInPlace, last and lastRaw cache the last rendered component and frame, and dynamic
     * is fixed at spawn time.
     */
    static final class Spawned {
        private final Display entity;
        HoloLine line;
        final boolean dynamic;
        Component last;
        String lastRaw;
        float yaw; // accumulated item-line spin, radians
        Spawned(Display entity, HoloLine line, boolean dynamic) {
            this.entity = entity;
            this.line = line;
            this.dynamic = dynamic;
        }

        Display entity() { return entity; }
    }

    /**
     * Tag names the global resolver answers. dynamic() also scans for them to decide whether a
     * line needs periodic re-rendering, so this set and the switch in global() must name the same
     * tags.
     */
    private static final Set<String> GLOBAL =
            Set.of("online", "max_online", "tps", "date", "time", "players");

    private final HologramsModule module;
    /** spawned entity uuid → owning hologram */
    private final Map<UUID, Hologram> byEntity = new HashMap<>();
    /**
     * Time zone, date and time formats and TPS colour prefixes used by the global tags; replaced
     * on reloadSettings.
     */
    private Placeholders.Settings settings = Placeholders.Settings.defaults();
    /**
     * Grows by the tick interval on every tick call; frame selection and each hologram's
     * lastUpdate are measured against it.
     */
    private long ticks;
    /**
     * Advanced by tick about once per phase-animation.interval ticks; phase() wraps it modulo the
     * step count.
     */
    private int phaseStep;

    HologramRenderer(HologramsModule module) {
        this.module = module;
    }

    /**
     * Falls back to an empty in-memory section so that later getDouble or getInt calls return
     * their defaults instead of failing on a missing section.
     */
    private ConfigurationSection cfg(String path) {
        ConfigurationSection s = module.config().getConfigurationSection(path);
        return s == null ? module.config().createSection(path) : s;
    }

    void reloadSettings() {
        settings = Placeholders.Settings.from(module.config().getConfigurationSection("placeholders"));
    }

    void spawnAll() {
        for (Hologram h : module.storage().all()) spawn(h);
    }

    void despawnAll() {
        for (Hologram h : module.storage().all()) despawn(h);
        // Clears the whole map afterwards, which also drops any entry whose hologram is no longer
        // in storage.
        byEntity.clear();
    }

    // ---------- lines ----------

    /** Snapshot of the lines a hologram currently renders (leaderboards expand to live rows). */
    List<HoloLine> lines(Hologram h) {
        // Leaderboards build their rows themselves; other holograms parse each stored string
        // against the animations section, which may be null.
        if (h.isLeaderboard()) return module.leaderboards().lines(h);
        ConfigurationSection animations = module.config().getConfigurationSection("animations");
        List<HoloLine> lines = new ArrayList<>();
        for (String raw : h.lines) lines.add(HoloLine.parse(raw, animations, null));
        return lines;
    }

    // ---------- spawn / despawn ----------

    void spawn(Hologram h) {
        // Despawning first means repeated spawn calls never leave duplicate entities.
        despawn(h);
        Location base = h.location();
        // Shifting block coordinates right by 4 gives chunk coordinates, e.g. x = -17 gives chunk
        // -2. In an unloaded chunk the hologram stays inactive and heal retries later.
        if (base == null || !base.getWorld().isChunkLoaded(base.getBlockX() >> 4, base.getBlockZ() >> 4)) return;

        List<HoloLine> lines = lines(h);
        // refreshInPlace compares against this layout to decide whether it can rewrite text or
        // must respawn.
        h.layout = lines.stream().map(HoloLine::kind).toList();
        double total = 0;
        for (HoloLine line : lines) total += height(h, line);

        // y starts at the total stack height and counts down, so the first line is on top and the
        // last line sits at the base. For example, three text lines with spacing 0.28 and scale 1
        // give a total of 0.84, placing the lines at 0.56, 0.28 and 0.
        double y = total;
        for (HoloLine line : lines) {
            double height = height(h, line);
            y -= height;
            // Empty lines still take their height but spawn nothing, so h.spawned holds only the
            // visible lines, in order.
            if (line.kind() == HoloLine.Kind.EMPTY) continue;
            // Item lines are lifted to the middle of their slot.
            Location at = base.clone().add(0, line.isItem() ? y + height / 2 : y, 0);
            at.setPitch(0);
            // Only FIXED billboards keep the location's yaw; the others face the viewer anyway.
            if (h.billboard != Display.Billboard.FIXED) at.setYaw(0);
            Spawned spawned = line.isItem() ? spawnItem(h, line, at) : spawnText(h, line, at);
            h.spawned.add(spawned);
            byEntity.put(spawned.entity().getUniqueId(), h);
        }
        h.active = true;
        h.lastUpdate = ticks;
    }

    /**
     * Item, block and head slots use configured heights with defaults; text and empty slots use
     * the hologram's line spacing. All are multiplied by the hologram's scale.
     */
    private double height(Hologram h, HoloLine line) {
        ConfigurationSection items = cfg("item-lines");
        return switch (line.kind()) {
            case ITEM -> items.getDouble("item.height", 0.55) * h.scale;
            case BLOCK -> items.getDouble("block.height", 0.65) * h.scale;
            case HEAD -> items.getDouble("head.height", 0.6) * h.scale;
            case TEXT, EMPTY -> h.lineSpacing * h.scale;
        };
    }

    private Spawned spawnText(Hologram h, HoloLine line, Location at) {
        ConfigurationSection s = cfg("display");
        String raw = line.frame(ticks);
        Component text = render(h, line, raw);
        // Properties are set in the spawn consumer, which Bukkit runs before the entity is added
        // to the world, so players never see an unconfigured display.
        TextDisplay display = at.getWorld().spawn(at, TextDisplay.class, d -> {
            common(d, h);
            d.text(text);
            d.setBillboard(h.billboard);
            d.setAlignment(h.alignment);
            background(d, h.background);
            d.setShadowed(h.shadow);
            d.setSeeThrough(h.seeThrough);
            // Keeps the line width at 20 or more, whatever the config says.
            d.setLineWidth(Math.max(20, s.getInt("line-width", 1000)));
            d.setTransformation(transform(h.scale, 0));
        });
        Spawned spawned = new Spawned(display, line, dynamic(line));
        spawned.last = text;
        spawned.lastRaw = raw;
        return spawned;
    }

    private Spawned spawnItem(Hologram h, HoloLine line, Location at) {
        // The section name is the lower-cased kind, e.g. item-lines.head; a missing section falls
        // back to empty via cfg.
        ConfigurationSection s = cfg("item-lines." + line.kind().name().toLowerCase(Locale.ROOT));
        float scale = (float) (s.getDouble("scale", 0.6) * h.scale);
        boolean spin = module.config().getBoolean("item-lines.spin", true);
        ItemDisplay display = at.getWorld().spawn(at, ItemDisplay.class, d -> {
            common(d, h);
            d.setItemStack(line.item().clone());
            d.setItemDisplayTransform(transform(s.getString("transform"), ItemDisplay.ItemDisplayTransform.FIXED));
            // With spin on, the billboard is forced to FIXED so the yaw rotation that tick applies
            // is not replaced by camera facing.
            d.setBillboard(spin ? Display.Billboard.FIXED : h.billboard);
            d.setTransformation(transform(scale, 0));
        });
        // Item lines are never dynamic, so updateText never sees them.
        return new Spawned(display, line, false);
    }

    /** Everything all displays share: not persisted, tagged, view range and optional fixed brightness. */
    private void common(Display d, Hologram h) {
        // Not persisted, so the entities are not saved with the chunk. The id tag under entityTag
        // is what lets isTagged and purge find strays.
        d.setPersistent(false);
        d.getPersistentDataContainer().set(module.entityTag(), PersistentDataType.STRING, h.id);
        // Display view range is a multiplier of 64 blocks, so a 48-block range becomes 0.75.
        d.setViewRange((float) (h.viewRange / 64));
        // The default of -1 leaves world lighting alone. Values above 15 are capped, and block and
        // sky light get the same level.
        int brightness = module.config().getInt("display.brightness", -1);
        if (brightness >= 0) {
            int b = Math.min(15, brightness);
            d.setBrightness(new Display.Brightness(b, b));
        }
    }

    /**
     * Builds a transform with no translation, a left rotation of yawRadians about Y, a uniform
     * scale and no right rotation.
     */
    private static Transformation transform(float scale, float yawRadians) {
        return new Transformation(
                new Vector3f(), new Quaternionf().rotationY(yawRadians),
                new Vector3f(scale, scale, scale), new Quaternionf());
    }

    private static ItemDisplay.ItemDisplayTransform transform(String name, ItemDisplay.ItemDisplayTransform fallback) {
        // Looks up the enum name case-insensitively; null or unknown names give the fallback.
        if (name == null) return fallback;
        try {
            return ItemDisplay.ItemDisplayTransform.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    // ----- text background -----

    /** Applies a background spec: "none" (transparent), "default", or {@code #RRGGBB} / {@code #AARRGGBB} (the # is optional). */
    static void background(TextDisplay d, String value) {
        // Null also means the default background. Any other value turns the default off and uses
        // the parsed colour, or fully transparent when parseColor returns null.
        if (value == null || value.equalsIgnoreCase("default")) {
            d.setDefaultBackground(true);
            return;
        }
        d.setDefaultBackground(false);
        Color color = parseColor(value);
        d.setBackgroundColor(color == null ? Color.fromARGB(0, 0, 0, 0) : color);
    }

    /** Parses a hex color; "none"/"transparent" → null (fully transparent), garbage → null too (callers validate). */
    static Color parseColor(String value) {
        // Values other than 6 or 8 hex digits also return null.
        if (value == null || value.equalsIgnoreCase("none") || value.equalsIgnoreCase("transparent")) return null;
        String hex = value.startsWith("#") ? value.substring(1) : value;
        try {
            // Six digits get an opaque alpha: ff8800 becomes 0xFFFF8800.
            if (hex.length() == 6) return Color.fromARGB((int) (0xFF000000L | Long.parseLong(hex, 16)));
            // Eight digits are read as AARRGGBB; parsing as a long and casting to int keeps the
            // bit pattern when alpha is 0x80 or more.
            if (hex.length() == 8) return Color.fromARGB((int) Long.parseLong(hex, 16));
        } catch (NumberFormatException ignored) {
        }
        return null;
    }

    /** Whether a background spec is acceptable: a keyword or a valid hex color. */
    static boolean validBackground(String value) {
        // value must not be null, since equalsIgnoreCase is called on it directly.
        return value.equalsIgnoreCase("default") || value.equalsIgnoreCase("none")
                || value.equalsIgnoreCase("transparent") || parseColor(value) != null;
    }

    void despawn(Hologram h) {
        // Works on holograms that were never spawned too, because their spawned list is empty.
        for (Spawned spawned : h.spawned) {
            byEntity.remove(spawned.entity().getUniqueId());
            spawned.entity().remove();
        }
        h.spawned.clear();
        h.active = false;
    }

    /** Refreshes every hologram that shows the given leaderboard type. */
    void refreshLeaderboards(Leaderboards.Type type) {
        for (Hologram h : module.storage().all()) {
            // Each hologram's stored type string is parsed on every call and compared to the
            // requested type.
            if (Leaderboards.Type.parse(h.leaderboard) == type) refreshInPlace(h);
        }
    }

    /** Rewrites text in place when the line layout is unchanged; otherwise re-spawns the hologram. */
    void refreshInPlace(Hologram h) {
        if (!h.isSpawned()) {
            spawn(h);
            return;
        }
        List<HoloLine> lines = lines(h);
        List<HoloLine> visible = lines.stream().filter(l -> l.kind() != HoloLine.Kind.EMPTY).toList();
        // Rewriting in place needs the same kinds in the same order and a matching count, because
        // index i of the visible lines must map to index i of h.spawned.
        if (!lines.stream().map(HoloLine::kind).toList().equals(h.layout) || visible.size() != h.spawned.size()) {
            spawn(h);
            return;
        }
        for (int i = 0; i < visible.size(); i++) {
            Spawned spawned = h.spawned.get(i);
            spawned.line = visible.get(i);
            // Only text displays showing text lines are rewritten; item displays just take the new
            // line reference.
            if (spawned.entity() instanceof TextDisplay text && spawned.line.isText()) {
                String raw = spawned.line.frame(ticks);
                Component component = render(h, spawned.line, raw);
                text.text(component);
                spawned.last = component;
                spawned.lastRaw = raw;
            }
        }
    }

    // ---------- text rendering ----------

    private Component render(Hologram h, HoloLine line, String raw) {
        // Substitution order: {id}, then {phase}, then % placeholders through Placeholders.papi
        // with no player, and finally MiniMessage parsing with the global tags plus any extra
        // resolver the line carries.
        String text = raw.replace("{id}", h.id);
        if (text.contains("{phase}")) {
            // Formats with two decimals in the US locale, e.g. a phase of -0.5 gives -0.50.
            text = text.replace("{phase}", String.format(Locale.US, "%.2f", phase()));
        }
        if (text.indexOf('%') >= 0) text = Placeholders.papi(null, text);
        TagResolver global = global();
        return Text.parse(text, line.extra() == null ? global : TagResolver.resolver(global, line.extra()));
    }

    /** Lines only re-render per-tick when their text can actually change. */
    private static boolean dynamic(HoloLine line) {
        // A text line counts as dynamic if any frame contains a % or a global tag, either bare
        // like <online> or with arguments like <players:world>.
        if (!line.isText()) return false;
        for (String frame : line.frames()) {
            if (frame.indexOf('%') >= 0) return true;
            for (String key : GLOBAL) {
                if (frame.contains("<" + key + ">") || frame.contains("<" + key + ":")) return true;
            }
        }
        return false;
    }

    private TagResolver global() {
        // A new resolver is built for every render. has reports the GLOBAL names, and resolve
        // inserts a self-closing component or returns null for anything else.
        return new TagResolver() {
            @Override
            public Tag resolve(String name, ArgumentQueue args, Context ctx) {
                Component component = switch (name) {
                    case "online" -> Component.text(visibleOnline(null));
                    case "max_online" -> Component.text(Bukkit.getMaxPlayers());
                    case "tps" -> tps();
                    case "date" -> Component.text(
                            ZonedDateTime.now(settings.zone()).format(settings.date()));
                    case "time" -> Component.text(
                            ZonedDateTime.now(settings.zone()).format(settings.time()));
                    case "players" -> {
                        // The players tag takes an optional world name; an unknown or missing
                        // world gives 0.
                        World world = args.hasNext() ? Bukkit.getWorld(args.pop().value()) : null;
                        yield Component.text(world == null ? 0 : visibleOnline(world));
                    }
                    default -> null;
                };
                return component == null ? null : Tag.selfClosingInserting(component);
            }

            @Override
            public boolean has(String name) {
                return GLOBAL.contains(name);
            }
        };
    }

    /** Online count that leaves out vanished players. */
    private static int visibleOnline(World world) {
        int n = 0;
        // A null world counts across all online players.
        for (Player p : world == null ? Bukkit.getOnlinePlayers() : world.getPlayers()) {
            if (!Placeholders.isVanished(p)) n++;
        }
        return n;
    }

    private Component tps() {
        // The first TPS value is the one-minute average, capped at 20. At 16.3, for example, the
        // medium colour prefix is used and the text reads 16.3.
        double tps = Math.min(20, Bukkit.getTPS()[0]);
        String color = tps >= 18 ? settings.tpsGood() : tps >= 15 ? settings.tpsMedium() : settings.tpsBad();
        return Text.parseNoCaps(color + String.format(Locale.US, "%.1f", tps));
    }

    /** The {phase} value: sweeps from −1 towards 1 over a configurable number of steps. */
    private double phase() {
        // At least 2 steps. With 40 steps and phaseStep 30: 30 / 40 × 2 − 1 = 0.5. The highest
        // value is 0.95, after which it wraps back to −1.
        int steps = Math.max(2, module.config().getInt("phase-animation.steps", 40));
        return (phaseStep % steps) / (double) steps * 2 - 1;
    }

    // ---------- self-heal + tick ----------

    /** Respawns holograms that aren't spawned once their chunk is loaded. */
    void heal() {
        for (Hologram h : module.storage().all()) {
            // spawn checks the chunk again, but the same check is done here first so unloaded
            // holograms cost nothing.
            if (h.isSpawned()) continue;
            Location loc = h.location();
            if (loc != null && loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
                spawn(h);
            }
        }
    }

    void tick(int interval) {
        // tick runs every interval server ticks, so the counter tracks elapsed server ticks.
        ticks += interval;
        int phaseEvery = Math.max(1, module.config().getInt("phase-animation.interval", 2));
        // True once per multiple of phaseEvery crossed. With interval 2 and phaseEvery 5, ticks 6,
        // 10 and 16 give remainders 1, 0 and 1 and advance the step. If phaseEvery is smaller than
        // interval, every call advances it once.
        if (ticks % phaseEvery < interval) phaseStep++;

        boolean spin = module.config().getBoolean("item-lines.spin", true);
        // Spin speed is in degrees per server tick: 3.0 × 2 ticks gives 6 degrees, about 0.105
        // radians per call.
        float spinStep = (float) Math.toRadians(module.config().getDouble("item-lines.spin-speed", 3.0) * interval);

        for (Hologram h : module.storage().all()) {
            if (!h.isSpawned() || h.spawned.isEmpty()) continue;
            Location base = h.location();
            // Holograms with no player within view range are neither re-rendered nor spun.
            if (base == null || !hasViewer(base, h.viewRange)) continue;
            // With update-interval 20 and tick interval 2, dynamic lines become due every 20
            // ticks; lastUpdate is reset only when due.
            boolean due = ticks - h.lastUpdate >= h.updateInterval;
            if (due) h.lastUpdate = ticks;

            for (Spawned spawned : h.spawned) {
                if (spawned.entity() instanceof TextDisplay text) {
                    updateText(h, spawned, text, due);
                } else if (spin && spawned.entity() instanceof ItemDisplay item) {
                    // Wrapping at 2π keeps the accumulated float small.
                    spawned.yaw = (spawned.yaw + spinStep) % (float) (Math.PI * 2);
                    ConfigurationSection s = cfg("item-lines." + spawned.line.kind().name().toLowerCase(Locale.ROOT));
                    float scale = (float) (s.getDouble("scale", 0.6) * h.scale);
                    // The client interpolates from the old to the new rotation over interval
                    // ticks, smoothing the spin until the next call.
                    item.setInterpolationDelay(0);
                    item.setInterpolationDuration(interval);
                    item.setTransformation(transform(scale, spawned.yaw));
                }
            }
        }
    }

    private void updateText(Hologram h, Spawned spawned, TextDisplay text, boolean due) {
        HoloLine line = spawned.line;
        boolean animated = line.animated();
        // Animated lines are checked on every call and dynamic lines only when due; static lines
        // are never touched here.
        if (!(animated || (spawned.dynamic && due))) return;
        String raw = line.frame(ticks);
        boolean phase = raw.contains("{phase}");
        // An unchanged frame is skipped unless it carries {phase} or is a due dynamic line, since
        // only those can render differently from the same raw text.
        if (!phase && !(spawned.dynamic && due) && raw.equals(spawned.lastRaw)) return;
        Component component = render(h, line, raw);
        spawned.lastRaw = raw;
        // Comparing components avoids resending text whose rendered result did not change.
        if (component.equals(spawned.last)) return;
        spawned.last = component;
        text.text(component);
    }

    private static boolean hasViewer(Location base, double range) {
        // Comparing squared distances avoids a square root: a range of 48 gives 2304. Only players
        // in the base's world count.
        double max = range * range;
        for (Player p : base.getWorld().getPlayers()) {
            if (p.getLocation().distanceSquared(base) <= max) return true;
        }
        return false;
    }

    // ---------- tagged cleanup ----------

    boolean isTagged(Entity entity) {
        // A display is tagged if it carries the module key with a string value, whatever hologram
        // id that value holds.
        return entity.getPersistentDataContainer().has(module.entityTag(), PersistentDataType.STRING);
    }

    boolean isTracked(Entity entity) {
        return byEntity.containsKey(entity.getUniqueId());
    }

    /** Removes every tagged display NOT currently owned by a live hologram — startup and shutdown cleanup. */
    void purge() {
        for (World world : Bukkit.getWorlds()) {
            // In onEnable this runs before spawnAll and in onDisable after despawnAll, so byEntity
            // is empty both times and every tagged display is removed.
            for (Entity entity : world.getEntitiesByClasses(TextDisplay.class, ItemDisplay.class)) {
                if (isTagged(entity) && !isTracked(entity)) entity.remove();
            }
        }
    }
}
