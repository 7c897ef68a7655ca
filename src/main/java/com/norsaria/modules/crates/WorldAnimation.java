/*
 * Runs a timed in-world crate-opening ceremony for one player, built from item and text display
 * entities anchored at a crate block. start opens the lid, spawns a ring of item displays and
 * schedules tick every server tick. tick advances the counter t and picks a phase: burst, orbit,
 * collapse, a one-tick reveal, then celebrate. Those phases write per-item radius and height into
 * shared arrays that placeAll and ambient both read. finish is the single exit: it removes every
 * spawned entity, closes the lid, unregisters from the service and hands the reward over.
 */
package com.norsaria.modules.crates;

import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Lidded;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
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
 * A 3D world ceremony. Display entities are spawned around a crate anchor and driven by a steady
 * one-tick loop. Items launch outward, spin in a shared vortex, collapse toward one point, and
 * the winning item is then shown above the crate.
 */
final class WorldAnimation implements CrateService.WorldOpening {

    private final CratesModule module;
    private final Player player;
    private final Crate crate;
    private final Reward winner;
    private final CrateService.Anchor anchor;
    private final ConfigurationSection cfg;
    private final World world;
    private final Location base;
    private final int count;
    private final int burstTicks;
    private final int orbitTicks;
    private final int collapseTicks;
    private final int revealTicks;
    private final int interval;
    private final int cycleEvery;
    private final float itemScale;
    private final float prizeScale;
    private final double arcHeight;
    private final double spinStart;
    private final double spinEnd;
    private final double nameOffset;
    private final boolean glowFlash;
    private final Particle helixParticle;
    private final Particle beamParticle;
    private final Particle trailParticle;
    private final Particle sparkleParticle;

    /**
     * Index i here lines up with radii[i] and heights[i]; the phase methods fill the arrays and
     * placeAll and the trail particles read them at the same index.
     */
    private final List<ItemDisplay> items = new ArrayList<>();
    private final double[] radii;
    private final double[] heights;
    private ItemDisplay prize;
    private TextDisplay label;
    private BukkitTask task;
    private boolean finished;
    private boolean revealed;
    /**
     * Ticks elapsed since start; the phase boundaries in tick are measured against it.
     */
    private int t;
    private int cycle;
    /**
     * Accumulated ring rotation in radians; each phase adds its own per-tick step, so the ring
     * turns smoothly across phase changes.
     */
    private double spin;
    private float prizeSpin;

    WorldAnimation(CratesModule module, Player player, Crate crate, Reward winner, CrateService.Anchor anchor) {
        this.module = module; this.player = player; this.crate = crate; this.winner = winner; this.anchor = anchor;
        this.cfg = module.config().getConfigurationSection("world-animation");
        // The anchor location is cloned before yaw and pitch are zeroed, so the caller's Location
        // is left untouched and placement offsets stay axis-aligned.
        Location center = anchor.base().clone();
        center.setYaw(0f); center.setPitch(0f);
        this.base = center;
        this.world = center.getWorld();
        // Config values are clamped or floored so every phase lasts long enough to divide by its
        // length; items is held to 1..12, and update-interval to 1..5 ticks.
        count = clamp(cfg.getInt("items", 8), 1, 12);
        burstTicks = Math.max(4, cfg.getInt("burst-ticks", 14));
        orbitTicks = Math.max(11, cfg.getInt("orbit-ticks", 56));
        collapseTicks = Math.max(4, cfg.getInt("collapse-ticks", 12));
        revealTicks = Math.max(20, cfg.getInt("reveal-ticks", 60));
        interval = clamp(cfg.getInt("update-interval", 2), 1, 5);
        cycleEvery = Math.max(1, cfg.getInt("cycle-every", 4));
        itemScale = (float) cfg.getDouble("item-scale", 0.55);
        prizeScale = (float) cfg.getDouble("prize-scale", 0.95);
        arcHeight = cfg.getDouble("burst-arc", 0.60);
        spinStart = cfg.getDouble("spin-speed-start", 0.10);
        spinEnd = cfg.getDouble("spin-speed-end", 0.42);
        nameOffset = cfg.getDouble("label.offset", 0.85);
        glowFlash = cfg.getBoolean("glow-flash", true);
        Particle h = Fx.particle(cfg.getString("particles.helix"), null);
        // Helix particle falls back from the configured name to the crate's own particle, then to
        // WITCH; beam, trail and sparkle stay null when unset, and those effects are then skipped.
        helixParticle = h != null ? h : (crate.particle() != null ? crate.particle() : Particle.WITCH);
        beamParticle = Fx.particle(cfg.getString("particles.beam"), null);
        trailParticle = Fx.particle(cfg.getString("particles.trail"), null);
        sparkleParticle = Fx.particle(cfg.getString("particles.sparkle"), null);
        radii = new double[count]; heights = new double[count];
    }

    @Override public CrateService.Anchor anchor() { return anchor; }
    @Override public Player player() { return player; }

    @Override
    public void start() {
        // Items spawn at scale 0.12 on the anchor base, so they seem to come out of the block when
        // burst starts moving them.
        if (anchor.onStart() != null) anchor.onStart().run();
        setLid(true);
        for (int i = 0; i < count; i++) items.add(spawnItem(crate.any().display(), 0.12f, 0f));
        sound("world-start"); sound("world-burst");
        Fx.burst(base, Particle.CLOUD, 14, 0.12);
        // Starts after one tick and repeats every tick; the interval setting only thins out
        // transform updates, not the loop itself.
        task = Bukkit.getScheduler().runTaskTimer(module.plugin(), this::tick, 1L, 1L);
    }

    private void tick() {
        // Cancels from inside the loop when finish was called elsewhere before its own cancel
        // reached this task.
        if (finished) { task.cancel(); return; }
        if (!player.isOnline()) { finish(); return; }
        t++;
        // With defaults (14, 56, 12, 60): burst runs t 1–14, orbit 15–70, collapse 71–82, reveal
        // at 83, celebrate 84–142, and finish fires at t 143.
        int orbitEnd = burstTicks + orbitTicks;
        int collapseEnd = orbitEnd + collapseTicks;
        int revealEnd = collapseEnd + revealTicks;
        if (t <= burstTicks) burst();
        else if (t <= orbitEnd) orbit(orbitEnd);
        else if (t <= collapseEnd) collapse(orbitEnd);
        else if (t == collapseEnd + 1) reveal();
        else if (t <= revealEnd) celebrate();
        else { finish(); return; }
        // Ambient particles only run until the collapse ends, while the ring items still exist.
        if (t <= collapseEnd) ambient();
    }

    /** Outward emergence from the block surface. */
    private void burst() {
        // Ease-out cubic: at t 7 of 14, p = 0.5 and e = 1 − 0.125 = 0.875, so items cover most of
        // the distance early and then slow.
        double p = (double) t / burstTicks;
        double e = 1.0 - Math.pow(1.0 - p, 3.0);
        spin += spinStart;
        double r = lerp(0.15, anchor.radius(), e);
        // The sine term is zero at both ends and peaks at p = 0.5, adding an arc of arcHeight on
        // top of the eased rise.
        double height = anchor.startHeight() * e + Math.sin(p * Math.PI) * arcHeight;
        float scale = (float) lerp(0.12, itemScale, e);
        // All items share one radius and height here; only their angle in placeAll sets them
        // apart.
        for (int i = 0; i < count; i++) { radii[i] = r; heights[i] = height; }
        if (t % interval == 0) placeAll(scale);
    }

    /** Spins the ring faster while lifting it and cycling random rewards on the items. */
    private void orbit(int orbitEnd) {
        double p = (double) (t - burstTicks) / orbitTicks;
        // The spin step grows with p squared, from spinStart at the start of orbit to spinEnd at
        // its end, so the ring speeds up more toward the finish.
        spin += lerp(spinStart, spinEnd, p * p);
        for (int i = 0; i < count; i++) {
            // The radius shrinks linearly to 78% of the anchor radius, which is the value collapse
            // starts from.
            radii[i] = anchor.radius() * (1.0 - 0.22 * p);
            // Each item gets a small vertical wobble of ±0.12, phase-shifted by 1.3 rad per index,
            // so the ring ripples.
            heights[i] = lerp(anchor.startHeight(), anchor.endHeight(), p)
                    + Math.sin(t * 0.25 + i * 1.3) * 0.12;
        }
        if (t % interval == 0) placeAll(itemScale);
        // Every cycleEvery ticks each item shows a random reward; with glowFlash the glow turns on
        // only on even cycles, so items blink in the rarity colour of what they show.
        if (t % cycleEvery == 0) {
            cycle++;
            for (ItemDisplay display : items) {
                if (!display.isValid()) continue;
                Reward shown = crate.any();
                display.setItemStack(shown.display());
                if (glowFlash) {
                    display.setGlowColorOverride(shown.rarity().color());
                    display.setGlowing(cycle % 2 == 0);
                }
            }
            // Pitch climbs from 0.5 to 2.0 over the orbit; the min caps it at 2.0.
            sound("world-cycle", (float) Math.min(2.0, lerp(0.50, 2.0, p)));
        }
        // This is checked only during orbit. The floor of 11 on orbitTicks keeps orbitEnd - 10
        // after burstTicks, so the tick falls inside the orbit phase.
        if (t == orbitEnd - 10) sound("world-charge");
    }

    /** Converges toward the centre and spawns the still tiny winning item for the reveal. */
    private void collapse(int orbitEnd) {
        // Ease-in cubic (e = p³): at p = 0.5, e = 0.125, so items hold their place and then snap
        // into the centre.
        double p = (double) (t - orbitEnd) / collapseTicks;
        double e = p * p * p;
        // A fixed step 1.5 times the end orbit speed keeps the spin running fast during the
        // pull-in.
        spin += spinEnd * 1.5;
        double fromRadius = anchor.radius() * 0.78;
        for (int i = 0; i < count; i++) {
            radii[i] = lerp(fromRadius, 0.0, e);
            heights[i] = lerp(anchor.endHeight(), anchor.revealHeight(), e);
        }
        // On the first collapse tick, glow is cleared and the prize is spawned at scale 0.001 at
        // reveal height, so it exists and stays hidden until reveal grows it.
        if (t == orbitEnd + 1) {
            sound("world-collapse");
            for (ItemDisplay item : items) if (item.isValid()) item.setGlowing(false);
            prize = spawnItem(winner.display(), 0.001f, (float) anchor.revealHeight());
        }
        if (t % interval == 0) placeAll((float) lerp(itemScale, 0.08, e));
    }

    private void reveal() {
        revealed = true;
        // Ring items are removed now, so only the prize and label remain for the celebration.
        items.forEach(Entity::remove); items.clear();
        Color color = winner.rarity().color();
        Location top = base.clone().add(0, anchor.revealHeight(), 0);
        if (prize != null && prize.isValid()) {
            prize.setGlowColorOverride(color);
            prize.setGlowing(cfg.getBoolean("prize-glow", true));
            // Grows the prize from its near-zero scale to prizeScale over a 7-tick interpolation;
            // celebrate waits for that to end.
            transform(prize, 0f, (float) anchor.revealHeight(), 0f, prizeScale, 0f, 7);
        }
        spawnLabel(top.clone().add(0, nameOffset, 0));
        Fx.burst(top, Particle.FIREWORK, cfg.getInt("reveal-burst-particles", 60), 0.28);
        for (int i = 0; i < 50; i++) {
            double theta = ThreadLocalRandom.current().nextDouble() * Math.PI * 2;
            // Acos of a uniform value in [-1, 1] spreads the points evenly over a sphere of radius
            // 0.9–1.3 instead of bunching them at the poles.
            double fi = Math.acos(2 * ThreadLocalRandom.current().nextDouble() - 1);
            double rr = 0.9 + ThreadLocalRandom.current().nextDouble() * 0.4;
            Fx.dust(top.clone().add(Math.sin(fi) * Math.cos(theta) * rr, Math.cos(fi) * rr, Math.sin(fi) * Math.sin(theta) * rr),
                    color, 1.4f, 1, 0.0);
        }
        Fx.dustRing(base.clone().add(0, 0.6, 0), color, anchor.radius(), 32);
        // A firework launches when the rarity asks for one or always-firework is on.
        if (winner.rarity().firework() || cfg.getBoolean("always-firework", false)) module.service().firework(top.clone().add(0, 0.6, 0), color);
        sound("world-reveal"); winner.rarity().sound().play(base);
        if (cfg.getBoolean("title.enabled", true)) {
            Text.title(player, cfg.getString("title.title", "<rarity>"), cfg.getString("title.subtitle", "<reward>"), 5, 40, 10, placeholders());
        }
    }

    private void celebrate() {
        // Counts ticks from the reveal tick, so the first celebrate call sees since = 1.
        int since = t - (burstTicks + orbitTicks + collapseTicks + 1);
        prizeSpin += 0.14f;
        // since > 7 leaves the 7-tick grow in reveal unbroken; after that the prize spins 0.14 rad
        // per tick and bobs ±0.07, updated every interval ticks.
        if (prize != null && prize.isValid() && since > 7 && t % interval == 0) {
            float bob = (float) Math.sin(since * 0.16) * 0.07f;
            transform(prize, 0f, (float) anchor.revealHeight() + bob, 0f, prizeScale, prizeSpin, interval);
        }
        // Every third tick, three dust points 120° apart circle the prize at radius 0.70, with
        // their angle moving 0.30 rad per call.
        if (since % 3 == 0) {
            Location top = base.clone().add(0, anchor.revealHeight(), 0);
            double a = since * 0.30;
            for (int i = 0; i < 3; i++) {
                double angle = a + i * Math.PI * 2 / 3;
                Fx.dust(top.clone().add(Math.cos(angle) * 0.70, -0.35 + Math.sin(since * 0.2 + i) * 0.15, Math.sin(angle) * 0.70),
                        winner.rarity().color(), 1.1f, 1, 0.0);
            }
            if (sparkleParticle != null) Fx.spawn(top, sparkleParticle, 2, 0.45, 0.01);
        }
    }

    private void ambient() {
        // The helix and beam reach 0.8 above the orbit's end height.
        double currentTop = anchor.endHeight() + 0.8;
        for (int arm = 0; arm < 2; arm++) {
            double a = t * 0.45 + arm * Math.PI;
            // Height climbs 5% of currentTop per tick and wraps every 20 ticks, so the two
            // opposite arms keep spiralling upward from the base.
            double y = ((t * 0.05) % 1.0) * currentTop;
            double r = 0.35 + 0.2 * Math.sin(t * 0.1);
            world.spawnParticle(helixParticle, base.getX() + Math.cos(a) * r, base.getY() + y, base.getZ() + Math.sin(a) * r, 1, 0, 0, 0, 0);
        }
        if (beamParticle != null && t % 4 == 0) Fx.beam(base, beamParticle, currentTop, 0.4);
        if (trailParticle != null && t % 2 == 0) {
            for (int i = 0; i < items.size(); i++) {
                // Same angle formula as placeAll, so trail particles sit on the items' latest
                // computed positions.
                double theta = spin + Math.PI * 2 * i / count;
                world.spawnParticle(trailParticle, base.getX() + Math.cos(theta) * radii[i], base.getY() + heights[i], base.getZ() + Math.sin(theta) * radii[i], 1, 0, 0, 0, 0);
            }
        }
    }

    /** Cleans all visuals and grants the reward. Safe to call multiple times. */
    @Override
    public void finish() {
        // The flag is set first, so a re-entrant or repeated call returns before any entity
        // removal or reward grant.
        if (finished) return; finished = true;
        if (task != null) task.cancel();
        items.forEach(Entity::remove); items.clear();
        if (prize != null) prize.remove();
        if (label != null) label.remove();
        setLid(false);
        if (anchor.onEnd() != null) {
            // A failure in the onEnd callback is only logged, so deregistration and the reward
            // grant below still run.
            try {
                anchor.onEnd().run();
            } catch (Exception e) {
                module.plugin().getLogger().warning("[crates] Error while ending a world animation: " + e.getMessage());
            }
        }
        module.service().done(this);
        // The last argument is true when the ceremony ended before the reveal, for example when
        // the player went offline.
        module.service().give(player, crate, winner, true, !revealed);
    }

    private void placeAll(float scale) {
        for (int i = 0; i < items.size(); i++) {
            ItemDisplay item = items.get(i);
            if (!item.isValid()) continue;
            // Items are spaced 2π/count apart around the ring; yaw of −2θ turns each item twice
            // per lap, the other way from the orbit.
            double theta = spin + Math.PI * 2 * i / count;
            // Interpolation lasts interval ticks, so the client smooths motion between the sparse
            // updates.
            transform(item, (float) (Math.cos(theta) * radii[i]), (float) heights[i],
                    (float) (Math.sin(theta) * radii[i]), scale, (float) (-theta * 2), interval);
        }
    }

    private static void transform(ItemDisplay item, float x, float y, float z, float scale, float yaw, int duration) {
        // Delay 0 starts the interpolation at once, from whatever transformation the client shows
        // now.
        item.setInterpolationDelay(0); item.setInterpolationDuration(duration);
        item.setTransformation(new Transformation(new Vector3f(x, y, z), new Quaternionf().rotateY(yaw),
                new Vector3f(scale, scale, scale), new Quaternionf()));
    }

    private ItemDisplay spawnItem(ItemStack stack, float scale, float height) {
        return world.spawn(base, ItemDisplay.class, item -> {
            // Not persistent, so the display is not saved with its chunk; the byte tag marks it as
            // a crate entity under the module's entity key.
            item.setPersistent(false); item.getPersistentDataContainer().set(module.entityTag(), PersistentDataType.BYTE, (byte) 1);
            item.setItemStack(stack); item.setBillboard(Display.Billboard.FIXED);
            item.setBrightness(new Display.Brightness(15, 15));
            // view-range defaults to 1.0, the client's view-range multiplier.
            item.setViewRange((float) cfg.getDouble("view-range", 1.0));
            item.setTransformation(new Transformation(new Vector3f(0, height, 0), new Quaternionf(), new Vector3f(scale, scale, scale), new Quaternionf()));
        });
    }

    private void spawnLabel(Location where) {
        List<Component> lines = new ArrayList<>();
        for (String line : cfg.getStringList("label.lines")) lines.add(Text.parse(line, placeholders()));
        // With no label lines configured, no text display is spawned and label stays null, which
        // finish allows for.
        if (lines.isEmpty()) return;
        float scale = (float) cfg.getDouble("label.scale", 1.1);
        // Alpha is held to 0..255; the default of 0 gives a fully transparent background.
        int alpha = clamp(cfg.getInt("label.background-alpha", 0), 0, 255);
        label = world.spawn(where, TextDisplay.class, text -> {
            text.setPersistent(false); text.getPersistentDataContainer().set(module.entityTag(), PersistentDataType.BYTE, (byte) 1);
            text.text(Component.join(JoinConfiguration.newlines(), lines)); text.setBillboard(Display.Billboard.CENTER);
            text.setAlignment(TextDisplay.TextAlignment.CENTER); text.setBackgroundColor(Color.fromARGB(alpha, 0, 0, 0));
            text.setShadowed(true); text.setBrightness(new Display.Brightness(15, 15));
            text.setTransformation(new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(scale, scale, scale), new Quaternionf()));
        });
    }

    private TagResolver[] placeholders() {
        // Placeholders shared by the title and label lines: reward, rarity, crate and player
        // names.
        return new TagResolver[]{Text.ph("reward", winner.name()), Text.ph("rarity", winner.rarity().name()),
                Text.ph("crate", crate.name()), Text.ph("player", player.getName())};
    }

    private void setLid(boolean open) {
        Block block = anchor.lid();
        // Block coordinates shift right by 4 to give chunk coordinates; the lid is left alone when
        // it is unset or its chunk is not loaded.
        if (block == null || !block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)) return;
        if (block.getState() instanceof Lidded lid) { if (open) lid.open(); else lid.close(); }
    }

    /**
     * Sound keys are read from sounds.* in the module config, not from the world-animation
     * section.
     */
    private void sound(String key) { Sfx.of(module.config(), "sounds." + key).play(base); }
    private void sound(String key, float pitch) { Sfx.of(module.config(), "sounds." + key).play(base, pitch); }
    /**
     * Linear interpolation: t = 0 gives a, t = 1 gives b, e.g. lerp(0.15, 1.0, 0.5) = 0.575.
     */
    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
}
