package com.norsaria.modules.crates;

import com.norsaria.util.Fx;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.joml.Quaternionf;

/**
 * Four pedestals surround a magic circle. Beams shoot skyward, the item above each
 * pedestal converges on the centre one after another, then the winner materializes
 * and floats above the anchor.
 */
final class AltarAnimation extends WorldShow {

    /**
     * Pedestal positions, items and beams are all indexed 0..PEDESTALS-1, and converge() launches
     * them in that order.
     */
    private static final int PEDESTALS = 4;

    private final int riseTicks;
    private final int circleTicks;
    private final int convergeTicks;
    private final int materializeTicks;
    private final int revealTicks;
    private final int cycleEvery;
    private final double radius;
    private final double pedestalHeight;
    private final float pedestalScale;
    private final float itemScale;
    private final double beamHeight;
    private final double circleRadius;
    private final double revealHeight;
    private final Color circleColor;
    private final Particle beamParticle;
    private final Particle circleParticle;
    private final Particle implodeParticle;
    private final Particle burstParticle;

    private final ItemDisplay[] pedestals = new ItemDisplay[PEDESTALS];
    private final ItemDisplay[] items = new ItemDisplay[PEDESTALS];
    private final double[] px = new double[PEDESTALS];
    private final double[] pz = new double[PEDESTALS];

    AltarAnimation(CratesModule module, Player player, Crate crate, Reward winner, CrateService.Anchor anchor) {
        super(module, player, crate, winner, anchor, "altar");
        this.riseTicks = ticks("rise-ticks", 30, 8);
        this.circleTicks = ticks("circle-ticks", 40, 10);
        this.convergeTicks = ticks("converge-ticks", 12, 4);
        this.materializeTicks = ticks("materialize-ticks", 12, 4);
        this.revealTicks = ticks("reveal-ticks", 60, 20);
        this.cycleEvery = Math.max(1, cfg.getInt("cycle-every", 6));
        this.radius = cfg.getDouble("pedestal-radius", 1.8);
        this.pedestalHeight = cfg.getDouble("pedestal-height", 1.2);
        this.pedestalScale = (float) cfg.getDouble("pedestal-scale", 0.45);
        this.itemScale = (float) cfg.getDouble("item-scale", 0.45);
        this.beamHeight = cfg.getDouble("beam-height", 3.0);
        this.circleRadius = cfg.getDouble("circle-radius", 2.6);
        this.revealHeight = anchor.revealHeight();
        this.circleColor = color("circle-color", Color.fromRGB(0xA855F7));
        this.beamParticle = particle("beam", Particle.END_ROD);
        this.circleParticle = particle("circle", Particle.ENCHANT);
        this.implodeParticle = particle("implode", Particle.REVERSE_PORTAL);
        this.burstParticle = particle("burst", Particle.TOTEM_OF_UNDYING);

        // Pedestal positions around the anchor, on the diagonals.
        for (int i = 0; i < PEDESTALS; i++) {
            // Offsets of π/4 put the pedestals at 45°, 135°, 225° and 315°. At the default radius
            // of 1.8 that is about ±1.27 blocks on each axis.
            double angle = Math.PI / 4.0 + i * (Math.PI / 2.0);
            px[i] = Math.cos(angle) * radius;
            pz[i] = Math.sin(angle) * radius;
        }
    }

    @Override
    protected void begin() {
        ItemStack block = configItem("pedestal", Material.CHISELED_QUARTZ_BLOCK);
        for (int i = 0; i < PEDESTALS; i++) {
            // Spawned under the floor at near-zero scale so they stay hidden until rise() grows
            // each one into place.
            pedestals[i] = spawnItem(block, px[i], floor - 0.4, pz[i], 0.001f);
            items[i] = spawnItem(crate.any().display(), px[i], itemY(), pz[i], 0.001f);
        }
        sound("altar-start");
    }

    @Override
    protected int duration() {
        // With default ticks: circle ends at 30+40 = 70, convergence at 70+4·12 = 118, materialize
        // at 130, and the show lasts 190 ticks.
        return materializeEnd() + revealTicks;
    }

    private int circleEnd() {
        return riseTicks + circleTicks;
    }

    private int convergeEnd() {
        return circleEnd() + PEDESTALS * convergeTicks;
    }

    private int materializeEnd() {
        return convergeEnd() + materializeTicks;
    }

    @Override
    protected void step() {
        // Phase bounds are inclusive, so each phase begins on the tick after the previous end.
        if (t <= riseTicks) {
            rise();
        } else if (t <= circleEnd()) {
            circle((double) (t - riseTicks) / circleTicks);
        } else if (t <= convergeEnd()) {
            // The minus one makes the first convergence tick 0, so launch 0 starts exactly at
            // since == 0.
            converge(t - circleEnd() - 1);
        } else if (t <= materializeEnd()) {
            // Runs 1..materializeTicks, so materialize() sees its final tick as since ==
            // materializeTicks.
            materialize(t - convergeEnd());
        } else {
            celebrate(t - materializeEnd());
        }

        // Items spin from the end of the rise until the last one has launched.
        if (t > riseTicks && t <= convergeEnd()) {
            spinItems();
        }
        // Redraws the full circle every 5 ticks so it stays visible after circle() stops drawing
        // it.
        if (t > circleEnd() && t <= materializeEnd() && t % 5 == 0) {
            drawCircle(1, 1, 1, 1.0);
        }
    }

    /** Pedestals rise from the floor one by one, each with a growing beam. */
    private void rise() {
        // With 30 rise ticks, 30/8 = 3, so pedestals start at ticks 2, 5, 8 and 11. The max keeps
        // the step positive for short rises.
        int stagger = Math.max(1, riseTicks / (PEDESTALS * 2));
        for (int i = 0; i < PEDESTALS; i++) {
            int start = 2 + i * stagger;
            if (t == start) {
                move(pedestals[i], px[i], pedestalY(), pz[i], pedestalScale,
                        new Quaternionf().rotateY((float) (Math.PI / 4.0 + i * (Math.PI / 2.0))),
                        Math.max(4, riseTicks - start));
                sound("altar-rise", 0.8f + i * 0.15f);
                particle(Particle.POOF, px[i], floor + 0.1, pz[i], 6, 0.2, 0.02);
            }
            if (t > start && t % 3 == 0) {
                // Progress from this pedestal's start to the end of the rise, capped at 1 so the
                // beam never overshoots.
                double p = (double) (t - start) / Math.max(1, riseTicks - start);
                beam(i, Math.min(1.0, p));
            }
        }
        // Items grow in above their pedestals once rise completes.
        if (t == riseTicks) {
            for (int i = 0; i < PEDESTALS; i++) {
                move(items[i], px[i], itemY(), pz[i], itemScale, new Quaternionf(), 6);
            }
            sound("altar-ready");
        }
    }

    /** The magic circle draws in while each pedestal item cycles through random rewards. */
    private void circle(double p) {
        // On p in (0, 1]: the outer ring is complete at p = 0.5, runes fill over 0.3–0.7, and the
        // star forms over 0.55–1.0.
        double draw = Math.min(1.0, p / 0.5);                       // outer ring draws in
        double runes = clamp01((p - 0.30) / 0.4);                   // inner ring fills
        double star = clamp01((p - 0.55) / 0.45);                   // star assembles last

        if (t % 4 == 0) {
            drawCircle(draw, runes, star, 1.0);
        }
        // A travelling sparkle around the outer ring.
        if (draw < 1.0) {
            double a = draw * Math.PI * 2;
            particle(beamParticle, Math.cos(a) * circleRadius, floor + 0.1,
                    Math.sin(a) * circleRadius, 1, 0, 0);
        }
        if (t % 3 == 0) {
            for (int i = 0; i < PEDESTALS; i++) {
                beam(i, 1.0);
            }
        }
        // Pedestal items cycle through random crate rewards.
        if (t % cycleEvery == 0) {
            // Entries become null once converge() removes them, so they are skipped.
            for (ItemDisplay display : items) {
                if (display == null || !display.isValid()) {
                    continue;
                }
                Reward fake = crate.any();
                display.setItemStack(fake.display());
                glow(display, fake.rarity().color(), true);
            }
        }
        // First tick of the circle phase.
        if (t == riseTicks + 1) {
            sound("altar-circle");
        }
        if (t % 10 == 0) {
            // The hum rises from pitch 0.7 to 1.5 as the circle completes.
            sound("altar-hum", (float) lerp(0.7, 1.5, p));
        }
    }

    /**
     * One pedestal's item launches to the reveal point per interval, with beams
     * drawn from each launched pedestal to that point.
     */
    private void converge(int since) {
        // Example with 12 ticks per launch: since 25 gives launch 2, tick 1 within it.
        int launched = since / convergeTicks;
        int within = since % convergeTicks;
        if (launched >= PEDESTALS) {
            return;
        }
        // The prize appears in the centre while the first item is still travelling.
        if (since == 0) {
            spawnPrize(0.0, revealHeight, 0.0);
        }
        if (within == 0) {
            ItemDisplay item = items[launched];
            move(item, 0, revealHeight, 0, 0.12f, new Quaternionf(), convergeTicks);
            glow(item, circleColor, true);
            sound("altar-converge", 0.8f + launched * 0.25f);
        }
        if (within == convergeTicks - 1) {
            // Removed on the last tick of its interval, then nulled so spinItems() and circle()
            // skip it.
            remove(items[launched]);
            items[launched] = null;
            Fx.burst(point(0, revealHeight, 0), beamParticle, 8, 0.08);
        }
        if (t % 2 == 0) {
            // Draws beams for every pedestal launched so far. Only the one now travelling is
            // tinted with the circle colour.
            for (int i = 0; i <= launched; i++) {
                line(beamParticle, i == launched ? circleColor : null,
                        px[i], itemY(), pz[i], 0.0, revealHeight, 0.0, 8);
            }
        }
        // An orb of dust that grows with every launched item.
        double size = 0.15 + 0.08 * launched;
        for (int i = 0; i < 2 + launched * 2; i++) {
            double theta = Math.random() * Math.PI * 2;
            // The acos form spreads points evenly over a sphere rather than bunching them at the
            // poles.
            double phi = Math.acos(2 * Math.random() - 1);
            dust(Math.sin(phi) * Math.cos(theta) * size,
                    revealHeight + Math.cos(phi) * size,
                    Math.sin(phi) * Math.sin(theta) * size,
                    circleColor, 1f);
        }
    }

    /** The prize swells, particles implode into it, and it bursts open. */
    private void materialize(int since) {
        if (since == 1) {
            sound("altar-charge");
            // Swells to 1.2× over the whole phase, ready for the snap back at the final tick.
            move(prize, 0, revealHeight, 0, prizeScale * 1.2f, new Quaternionf(), materializeTicks);
        }
        // An unstable crackle around the floating prize throughout.
        particle(implodeParticle, 0, revealHeight, 0, 6, 0.6, 0.02);

        if (since == materializeTicks) {
            sound("altar-reveal");
            Fx.burst(point(0, revealHeight, 0), burstParticle,
                    cfg.getInt("burst-particles", 80), 0.55);
            // Snap to a clean, settled size so the subtle idle bob can take over.
            move(prize, 0, revealHeight, 0, prizeScale, new Quaternionf(), 4);
            celebrateWin(revealHeight, false);
        }
    }

    /** The reward hovers at the reveal height while the pedestals sink away. */
    private void celebrate(int since) {
        // Waits out the 4-tick settle move started at the end of materialize.
        if (since > 4) {
            floatPrize(revealHeight, since);
        }

        if (since == 20) {
            for (int i = 0; i < PEDESTALS; i++) {
                // Returns pedestals to their spawn position and scale.
                move(pedestals[i], px[i], floor - 0.4, pz[i], 0.001f, new Quaternionf(), 20);
            }
            sound("altar-sink");
        }
        // The circle slowly fades out beneath the reward.
        if (since < 30 && since % 5 == 0) {
            // since starts at 1, so this fires at 5, 10, 15, 20 and 25. At 25 the density is about
            // 0.17, giving 6 outer points and no haze.
            drawCircle(1, 1, 1, 1.0 - since / 30.0);
        }
        // Rarity-coloured motes circling below the prize.
        if (since % 4 == 0) {
            // Evaluated every fourth tick, so the motes advance 1 radian per step.
            double a = since * 0.25;
            for (int i = 0; i < 4; i++) {
                double angle = a + i * (Math.PI / 2);
                dust(Math.cos(angle) * 0.75, revealHeight - 0.35,
                        Math.sin(angle) * 0.75, rarityColor, 1.1f);
            }
            particle(beamParticle, 0, revealHeight, 0, 1, 0.45, 0.01);
        }
    }

    // --- Geometry ------------------------------------------------------------

    /** Draws the magic circle; each element argument is that element's draw fraction. */
    private void drawCircle(double outer, double runes, double star, double density) {
        double y = floor + 0.08;
        // Outer ring.
        int outerPoints = (int) (40 * outer * density);
        // Angles use a fixed step of 1/40 of a turn, so a partial ring draws its dots where the
        // full ring will.
        for (int i = 0; i < outerPoints; i++) {
            double a = (Math.PI * 2) * i / 40.0;
            dust(Math.cos(a) * circleRadius, y, Math.sin(a) * circleRadius, circleColor, 1.1f);
        }
        // Inner rune ring, filled in the opposite direction.
        double r2 = circleRadius * 0.62;
        int runePoints = (int) (26 * runes * density);
        for (int i = 0; i < runePoints; i++) {
            double a = -(Math.PI * 2) * i / 26.0;
            dust(Math.cos(a) * r2, y, Math.sin(a) * r2, circleColor, 0.9f);
        }
        // Five-point star assembles last, connecting alternating vertices.
        if (star > 0) {
            // Each vertex step of 144° joins every second corner of a pentagon. Example: star 0.5
            // gives 2.5, so two edges are full and the third is half drawn.
            double lines = star * 5;
            for (int k = 0; k < 5 && k < lines; k++) {
                double a1 = -Math.PI / 2 + k * (4 * Math.PI / 5.0);
                double a2 = a1 + 4 * Math.PI / 5.0;
                double part = Math.min(1.0, lines - k);
                // At least one point, so the division below never divides by zero.
                int points = Math.max(1, (int) (7 * part * density));
                for (int i = 0; i <= points; i++) {
                    double q = (double) i / points * part;
                    dust(lerp(Math.cos(a1), Math.cos(a2), q) * r2, y,
                            lerp(Math.sin(a1), Math.sin(a2), q) * r2, circleColor, 0.8f);
                }
            }
        }
        if (circleParticle != null && density > 0.3) {
            // A sparse magic haze around the outer ring.
            for (int i = 0; i < 4; i++) {
                // Haze stays within the arc of the outer ring drawn so far.
                double a = Math.random() * Math.PI * 2 * outer;
                particle(circleParticle, Math.cos(a) * circleRadius, y + 0.4,
                        Math.sin(a) * circleRadius, 1, 0.1, 0.4);
            }
        }
    }

    /** A dotted light-beam from a pedestal upward; {@code rise} grows it upward. */
    private void beam(int i, double rise) {
        if (beamParticle == null) {
            return;
        }
        // The pedestal top, since pedestalY() is its centre.
        double top = pedestalY() + pedestalScale / 2.0;
        double h = beamHeight * rise;
        // With a 3-block beam at full rise, this places about 8 dots spaced 0.4 apart.
        for (double y = 0; y <= h; y += 0.4) {
            particle(beamParticle, px[i], top + y, pz[i], 1, 0, 0);
        }
    }

    /** Keeps items that are not yet converging gently turning above their pedestals. */
    private void spinItems() {
        // Moves span `interval` ticks, so issuing one per interval keeps the motion continuous.
        if (t % interval != 0) {
            return;
        }
        for (int i = 0; i < PEDESTALS; i++) {
            ItemDisplay display = items[i];
            if (display == null || !display.isValid() || isConverging(i)) {
                continue;
            }
            double bob = Math.sin(t * 0.15 + i) * 0.06;
            move(display, px[i], itemY() + bob, pz[i], itemScale,
                    new Quaternionf().rotateY(t * 0.12f), interval);
        }
    }

    private boolean isConverging(int i) {
        // True for the item now launching and all earlier ones. Example: 13 ticks into
        // convergence, (12)/12 = 1, so items 0 and 1 count.
        return t > circleEnd() && (t - circleEnd() - 1) / convergeTicks >= i;
    }

    private double pedestalY() {
        // A centre offset of half the scale puts the top face at floor + pedestalHeight.
        return floor + pedestalHeight - pedestalScale / 2.0;
    }

    private double itemY() {
        return floor + pedestalHeight + 0.45;
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
