/*
 * Plays a meteor-strike reveal in the world, driven one tick at a time: step() compares the tick
 * counter t against boundaries built from the configured phase lengths and calls the matching
 * effect methods, and several of them can run on the same tick. The rock item is spawned just
 * before its fall and moved each tick along a squared-progress path, from a point beyond the spot
 * down to the ground. It is removed on the impact tick, which also sends the prize upward. The
 * rock's previous position is carried between ticks in lastX, lastY and lastZ so the trail can
 * join up frames. duration() adds up the phases to give the total length.
 */
package com.norsaria.modules.crates;

import com.norsaria.util.Fx;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.joml.Quaternionf;

/**
 * Dark smoke gathers around the spot, a burning rock falls from the sky and
 * strikes the ground with a shockwave, and the prize rises out of the impact.
 */
final class MeteorAnimation extends WorldShow {

    /**
     * Phase lengths in ticks, each read through ticks() under its own config key; together they
     * fix every boundary used by step() and duration().
     */
    private final int darkenTicks = ticks("darken-ticks", 30, 4);
    private final int fallTicks = ticks("fall-ticks", 26, 6);
    private final int shockwaveTicks = ticks("shockwave-ticks", 14, 2);
    private final int riseTicks = ticks("rise-ticks", 16, 4);
    private final int revealTicks = ticks("reveal-ticks", 60, 20);

    /**
     * Starting y of the rock, in the same relative coordinates as ground; never below 4.
     */
    private final double fallHeight = Math.max(4.0, cfg.getDouble("fall-height", 18.0));
    /**
     * Horizontal distance along dirX and dirZ at which the rock starts; it shrinks to zero by the
     * last fall tick.
     */
    private final double fallOffset = cfg.getDouble("fall-offset", 7.0);
    private final float rockScale = (float) cfg.getDouble("item-scale", 0.9);
    private final float spinSpeed = (float) cfg.getDouble("spin-speed", 0.35);
    private final double shockRadius = cfg.getDouble("shockwave-radius", 4.0);
    private final double revealHeight;

    private final Color darkColor;
    private final Particle darkParticle;
    private final Particle trailParticle;
    private final Particle smokeParticle;
    private final Particle impactParticle;
    private final Particle shockParticle;
    private final Particle emberParticle;

    /** Horizontal direction from the player to the spot; the rock falls in from beyond it. */
    private final double dirX;
    private final double dirZ;

    /**
     * Exists only from spawnRock() until impact(); fall() moves it and expects it to be there.
     */
    private ItemDisplay rock;
    /**
     * Rock position on the previous fall tick, first set to the spawn point so the first trail
     * segment starts there.
     */
    private double lastX;
    private double lastY;
    private double lastZ;

    MeteorAnimation(CratesModule module, Player player, Crate crate, Reward winner, CrateService.Anchor anchor) {
        super(module, player, crate, winner, anchor, "meteor");
        revealHeight = anchor.revealHeight();
        darkColor = color("darken-color", Color.fromRGB(0x1B1B24));
        darkParticle = particle("darken", Particle.LARGE_SMOKE);
        trailParticle = particle("trail", Particle.FLAME);
        smokeParticle = particle("smoke", Particle.LARGE_SMOKE);
        impactParticle = particle("impact", Particle.EXPLOSION_EMITTER);
        shockParticle = particle("shockwave", Particle.CLOUD);
        emberParticle = particle("embers", Particle.LAVA);
        // Only the horizontal plane counts; for example, a player at x 0, z 0 and a spot at x 3, z
        // 4 give dx 3, dz 4 and len 5.
        double dx = base.getX() - player.getLocation().getX();
        double dz = base.getZ() - player.getLocation().getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // A player standing almost on the spot gives no usable direction, so a random unit vector
        // is used instead.
        if (len < 0.1) {
            double angle = ThreadLocalRandom.current().nextDouble() * Math.PI * 2;
            dx = Math.cos(angle);
            dz = Math.sin(angle);
            len = 1.0;
        }
        // The angle offset keeps the fall visibly diagonal instead of dropping straight past the player's view.
        double angle = Math.atan2(dz / len, dx / len) + 0.5;
        // Continuing the example, atan2(0.8, 0.6) is about 0.93, and adding 0.5 gives about 1.43,
        // so dirX is about 0.14 and dirZ about 0.99.
        dirX = Math.cos(angle);
        dirZ = Math.sin(angle);
    }

    @Override
    protected void begin() {
        sound("meteor-darken");
    }

    @Override
    protected int duration() {
        // Runs until the later of shockwave and rise ends, then adds the reveal; an impact at 57
        // with rise 16, shockwave 14 and reveal 60 gives 133.
        return impactTick() + Math.max(shockwaveTicks, riseTicks) + revealTicks;
    }

    private int impactTick() {
        // The extra tick lets fall() reach progress 1 on its last tick, so the rock touches ground
        // one tick before impact() removes it; 30 and 26 put the impact at tick 57.
        return darkenTicks + fallTicks + 1;
    }

    @Override
    protected void step() {
        // The checks are independent ifs, so darkening overlaps the rock spawn, and the shockwave
        // can run into the celebration when it is longer than the rise.
        int fallStart = darkenTicks;
        int impact = impactTick();
        int arrived = impact + riseTicks;

        if (t <= darkenTicks) {
            darken();
        }
        // Spawned during the last darkening ticks, so the item already exists when fall() first
        // moves it at fallStart + 1.
        if (t == fallStart - 1) {
            spawnRock();
        }
        // Progress runs from 1/fallTicks up to exactly 1 on the tick before impact.
        if (t > fallStart && t < impact) {
            fall((double) (t - fallStart) / fallTicks);
        }
        // Placed at the impact point two ticks early, so it is there when impact() starts moving
        // it up.
        if (t == impact - 2) {
            spawnPrize(0.0, ground + 0.3, 0.0);
        }
        if (t == impact) {
            impact();
        }
        if (t > impact && t <= impact + shockwaveTicks) {
            shockwave((double) (t - impact) / shockwaveTicks);
        }
        // Progress stays below 1; arrive() takes over on the tick where it would reach 1.
        if (t > impact && t < arrived) {
            rising((double) (t - impact) / riseTicks);
        }
        if (t == arrived) {
            arrive();
        }
        // since starts at 1 here, so the modulo checks in celebrate() first fire at 3 and 8.
        if (t > arrived) {
            celebrate(t - arrived);
        }
    }

    private void darken() {
        double p = (double) t / darkenTicks;
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // Puffs grow with progress from 3 to 9, scattered on a ring 0.6 to 2.8 out and up to 2.8
        // above ground.
        int puffs = 3 + (int) (p * 6);
        for (int i = 0; i < puffs; i++) {
            double ang = rng.nextDouble() * Math.PI * 2;
            double radius = 0.6 + rng.nextDouble() * 2.2;
            dust(Math.cos(ang) * radius, ground + rng.nextDouble() * 2.8, Math.sin(ang) * radius, darkColor, 2.2F);
        }
        if (t % 3 == 0) {
            particle(darkParticle, 0.0, ground + 0.4, 0.0, 3, 0.6, 0.01);
        }
        // Rumbles on ticks 1, 11, 21 and so on, with pitch rising from 0.5 to 0.9.
        if (t % 10 == 1) {
            sound("meteor-rumble", (float) lerp(0.5, 0.9, p));
        }
    }

    private void spawnRock() {
        if (rock != null) return;
        rock = spawnItem(configItem("item", Material.MAGMA_BLOCK),
                dirX * fallOffset, fallHeight, dirZ * fallOffset, rockScale);
        glow(rock, color("glow-color", Color.fromRGB(0xFF6A00)), true);
        lastX = dirX * fallOffset;
        lastY = fallHeight;
        lastZ = dirZ * fallOffset;
    }

    private void fall(double p) {
        double e = p * p; // accelerates like gravity
        // Squaring progress keeps early ticks slow and late ones fast; at p 0.5 the rock is still
        // 75 percent of fallOffset out and a quarter of the way down.
        double x = dirX * fallOffset * (1 - e);
        double z = dirZ * fallOffset * (1 - e);
        double y = lerp(fallHeight, ground + 0.3, e);
        float spin = (float) t * spinSpeed;
        move(rock, x, y, z, rockScale, new Quaternionf().rotateXYZ(spin, spin * 0.7F, spin * 0.3F), 1);

        // Trail is interpolated between the previous and current positions so the streak stays continuous.
        for (int i = 0; i < 3; i++) {
            // q takes 0, 1/3 and 2/3, so points run from the old position toward the new one, and
            // the new one starts the next tick's segment.
            double q = i / 3.0;
            double tx = lerp(lastX, x, q);
            double ty = lerp(lastY, y, q);
            double tz = lerp(lastZ, z, q);
            particle(trailParticle, tx, ty, tz, 2, 0.12, 0.01);
            if (i == 0) {
                particle(smokeParticle, tx, ty + 0.2, tz, 1, 0.15, 0.01);
            }
        }
        if (t % 4 == 0) {
            particle(emberParticle, x, y, z, 1, 0.1, 0.0);
        }
        lastX = x;
        lastY = y;
        lastZ = z;

        // (t - darkenTicks) is 1 on the first fall tick, so the whistle plays then and every five
        // ticks after.
        if ((t - darkenTicks) % 5 == 1) {
            sound("meteor-whistle", (float) lerp(0.5, 1.8, p)); // pitch climbs the whole way down
        }
    }

    private void impact() {
        remove(rock);
        rock = null;
        // All impact effects centre on the point where the fall ends.
        double y = ground + 0.3;
        particle(impactParticle, 0.0, y, 0.0, 1, 0.0, 0.0);
        particle(Particle.EXPLOSION, 0.0, y, 0.0, 6, 0.9, 0.0);
        particle(emberParticle, 0.0, y, 0.0, 18, 0.6, 0.0);
        Fx.burst(point(0.0, y, 0.0), trailParticle, 40, 0.28);
        Fx.burst(point(0.0, y, 0.0), smokeParticle, 20, 0.12);
        sound("meteor-impact");
        sound("meteor-shockwave");
        // The prize rises on the same beat.
        move(prize, 0.0, revealHeight, 0.0, prizeScale, new Quaternionf(), riseTicks);
    }

    private void shockwave(double p) {
        // The ring expands quickly and then settles, and its point count scales with radius: r 0.5
        // gives 14 points, and r 4 gives 42, clamped to 40.
        double r = shockRadius * easeOut(p);
        int points = clamp((int) (10 + r * 8), 10, 40);
        double y = floor + 0.1;
        for (int i = 0; i < points; i++) {
            double ang = 2 * Math.PI * i / points;
            double x = Math.cos(ang) * r;
            double z = Math.sin(ang) * r;
            // When shockParticle is null only the dust ring draws; otherwise each point is pushed
            // outward along its own angle.
            if (shockParticle != null) {
                velocity(shockParticle, x, y, z, Math.cos(ang), 0.05, Math.sin(ang), 0.08);
            }
            if (i % 2 == 0) {
                dust(x, y + 0.15, z, rarityColor, 1.3F);
            }
        }
    }

    private void rising(double p) {
        // Uses the same start and end heights as the prize's move in impact(), so the embers and
        // smoke stay just under it.
        double y = lerp(ground + 0.3, revealHeight, easeOut(p));
        particle(emberParticle, 0.0, y - 0.3, 0.0, 1, 0.15, 0.0);
        if (t % 2 == 0) {
            particle(smokeParticle, 0.0, y - 0.4, 0.0, 1, 0.2, 0.01);
        }
        if (t % 2 == 0) {
            dust(0.0, y - 0.2, 0.0, rarityColor, 1.2F);
        }
    }

    private void arrive() {
        sound("meteor-reveal");
        celebrateWin(revealHeight, false);
        Fx.burst(point(0.0, revealHeight, 0.0), Particle.FIREWORK, 30, 0.2);
    }

    private void celebrate(int since) {
        floatPrize(revealHeight, since);
        if (since % 3 == 0) {
            // The halo turns 0.9 radians between drawings, and its three points sit 120 degrees
            // apart at radius 0.7.
            double ang = since * 0.3;
            for (int i = 0; i < 3; i++) { // a halo of dust orbiting the prize
                double a = ang + i * Math.PI * 2 / 3;
                dust(Math.cos(a) * 0.7, revealHeight - 0.3, Math.sin(a) * 0.7, rarityColor, 1.1F);
            }
            particle(Particle.SMALL_FLAME, 0.0, ground + 0.4, 0.0, 2, 0.4, 0.01);
        }
        if (since % 8 == 0) {
            particle(smokeParticle, 0.0, ground + 0.3, 0.0, 1, 0.3, 0.01);
        }
    }
}
