/*
 * Plays a crate opening in the world with item displays around an anchor. begin spawns the ring,
 * and step maps the tick counter t onto five back-to-back phases whose lengths sum to duration().
 * The phases share the accumulated spin angle, which sets every orbit and funnel angle, and
 * funnelScale, which collapse shrinks. The per-item arrays are filled once in begin and indexed
 * alongside items until fling removes the displays.
 */
package com.norsaria.modules.crates;

import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Color;
import org.bukkit.Particle;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.joml.Quaternionf;

/**
 * A whirlwind built from the prize items themselves. A ring of them sweeps in,
 * then they spiral upward in a tightening tornado — and run through the drop
 * table mid-flight, so the eventual winner is anyone's guess. A dust funnel
 * traces the column; the tornado collapses to a bright point, the prize is flung
 * out of it, then settles into the reveal pose.
 *
 * Config knobs, all in the "vortex" animation section:
 *   items; gather-ticks; spin-ticks; collapse-ticks; fling-ticks; reveal-ticks;
 *   cycle-every (ticks between disguise swaps); particles-per-tick; gather-radius;
 *   base-radius; top-radius; height; spin-speed-start; spin-speed-end;
 *   fling-height; item-scale; glow-flash; always-firework.
 *   colors: accent-color; particles: funnel, debris, burst. sounds: vortex-*.
 */
final class VortexAnimation extends WorldShow {

    private final int count;
    private final int gatherTicks;
    private final int spinTicks;
    private final int collapseTicks;
    private final int flingTicks;
    private final int revealTicks;
    private final int cycleEvery;
    private final int particlesPerTick;

    private final double gatherRadius;
    private final double baseRadius;
    private final double topRadius;
    private final double height;
    private final double spinStart;
    private final double spinEnd;
    private final double flingHeight;

    private final float itemScale;
    private final boolean glowFlash;
    private final boolean alwaysFirework;
    private final double revealHeight;

    private final Color accent;
    private final Particle funnelParticle;
    private final Particle debrisParticle;
    private final Particle burstParticle;

    private final List<ItemDisplay> items = new ArrayList<>();
    /**
     * Per item, filled in begin: orbit angle offset, funnel level in [0, 1) that maps to both
     * height and radius, and starting height.
     */
    private final double[] offsets;
    private final double[] levels;
    private final double[] startHeights;
    /**
     * Accumulated rotation that each phase adds to every tick. The rate grows from 0.02 through
     * spinStart to spinEnd, then stays at spinEnd * 1.6 during collapse.
     */
    private double spin;
    /**
     * Scales the funnel's radius and its pull toward the collapse point; it stays 1 until collapse
     * lowers it to 0.05.
     */
    private double funnelScale = 1.0;
    private int cycle;

    VortexAnimation(CratesModule module, Player player, Crate crate, Reward winner, CrateService.Anchor anchor) {
        super(module, player, crate, winner, anchor, "vortex");
        // Keeps between 1 and 14 displays, so the angle division in begin never divides by zero.
        this.count = clamp(cfg.getInt("items", 10), 1, 14);
        this.gatherTicks = ticks("gather-ticks", 24, 6);
        this.spinTicks = ticks("spin-ticks", 64, 10);
        this.collapseTicks = ticks("collapse-ticks", 14, 4);
        this.flingTicks = ticks("fling-ticks", 16, 6);
        this.revealTicks = ticks("reveal-ticks", 60, 20);
        this.cycleEvery = Math.max(1, cfg.getInt("cycle-every", 5));
        this.particlesPerTick = clamp(cfg.getInt("particles-per-tick", 18), 4, 60);

        this.gatherRadius = cfg.getDouble("gather-radius", 3.2);
        this.baseRadius = cfg.getDouble("base-radius", 0.35);
        this.topRadius = cfg.getDouble("top-radius", 1.6);
        this.height = Math.max(1.5, cfg.getDouble("height", 3.2));
        this.spinStart = cfg.getDouble("spin-speed-start", 0.12);
        this.spinEnd = cfg.getDouble("spin-speed-end", 0.55);
        this.flingHeight = cfg.getDouble("fling-height", 1.4);

        this.itemScale = (float) cfg.getDouble("item-scale", 0.5);
        this.glowFlash = cfg.getBoolean("glow-flash", true);
        this.alwaysFirework = cfg.getBoolean("always-firework", true);
        this.revealHeight = anchor.revealHeight();

        this.accent = color("accent-color", Color.fromRGB(0xA78BFA));
        this.funnelParticle = particle("funnel", Particle.CLOUD);
        this.debrisParticle = particle("debris", Particle.CRIT);
        this.burstParticle = particle("burst", Particle.GUST);
        this.offsets = new double[count];
        this.levels = new double[count];
        this.startHeights = new double[count];
    }

    @Override
    protected void begin() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < count; i++) {
            // Angles spread evenly around the circle with up to 0.25 radians of jitter. Items
            // spawn at scale 0.001 and grow to itemScale over four ticks at t == 1.
            offsets[i] = 2 * Math.PI * i / count + random.nextDouble(-0.25, 0.25);
            levels[i] = random.nextDouble();
            startHeights[i] = ground + random.nextDouble(0.1, 0.9);
            items.add(spawnItem(crate.any().display(),
                    Math.cos(offsets[i]) * gatherRadius, startHeights[i], Math.sin(offsets[i]) * gatherRadius,
                    0.001f));
        }
        sound("vortex-start");
    }

    @Override
    protected int duration() {
        // With the defaults this is 24 + 64 + 14 + 16 + 60 = 178 ticks.
        return gatherTicks + spinTicks + collapseTicks + flingTicks + revealTicks;
    }

    @Override
    protected void step() {
        int spinEndTick = gatherTicks + spinTicks;
        int collapseEnd = spinEndTick + collapseTicks;
        int flingEnd = collapseEnd + flingTicks;

        // With the defaults: pop-in at t 1, gather from t 5 to 24, whirl from 25 to 88, collapse
        // from 89 to 102, fling from 103 to 118, then celebration. The funnel is drawn through t
        // 102.
        if (t == 1) {
            for (int i = 0; i < count; i++) {
                move(items.get(i), Math.cos(offsets[i]) * gatherRadius, startHeights[i],
                        Math.sin(offsets[i]) * gatherRadius, itemScale, new Quaternionf(), 4);
                particle(Particle.POOF, Math.cos(offsets[i]) * gatherRadius, startHeights[i],
                        Math.sin(offsets[i]) * gatherRadius, 3, 0.1, 0.02);
            }
        } else if (t <= gatherTicks) {
            if (t > 4) {
                // p runs from 1/20 at t 5 to 1 at t 24 with 24 gather ticks. Nothing moves the
                // items while the four-tick pop-in move from t 1 runs.
                gather((double) (t - 4) / Math.max(1, gatherTicks - 4));
            }
        } else if (t <= spinEndTick) {
            whirl((t - gatherTicks) / (double) spinTicks, spinEndTick);
        } else if (t <= collapseEnd) {
            collapse((t - spinEndTick) / (double) collapseTicks, spinEndTick);
        } else if (t <= flingEnd) {
            fling(t - collapseEnd);
        } else {
            celebrate(t - flingEnd);
        }

        if (t <= collapseEnd) {
            funnel();
        }
    }

    /** The ring of prizes sweeps from the rim down into the funnel. */
    private void gather(double p) {
        double e = easeInOut(p);
        spin += lerp(0.02, spinStart, e);
        for (int i = 0; i < count; i++) {
            // Gathered items settle into the lowest 30% of the funnel, each at its own level.
            double level = levels[i] * 0.3;
            double r = lerp(gatherRadius, funnelRadius(level), e);
            double y = lerp(startHeights[i], levelHeight(level), e);
            place(i, r, y, itemScale);
            if (t % 3 == i % 3) {
                double a = spin + offsets[i];
                particle(debrisParticle, Math.cos(a) * r, y, Math.sin(a) * r, 1, 0.05, 0.0);
            }
        }
        if (t % 6 == 0) {
            sound("vortex-wind", (float) lerp(0.5, 0.8, p));
        }
    }

    /** Full tornado. Items run up through the drop table mid-flight. */
    private void whirl(double p, int spinEndTick) {
        spin += lerp(spinStart, spinEnd, p * p);

        for (int i = 0; i < count; i++) {
            // Over the spin, each item climbs from its low level into the upper band from 0.55 to
            // 1.0, where collapse starts from.
            double level = lerp(levels[i] * 0.3, 0.55 + levels[i] * 0.45, easeInOut(p));
            double wobble = Math.sin(t * 0.3 + i * 1.7) * 0.08;
            place(i, funnelRadius(level) + wobble, levelHeight(level), itemScale);
        }

        // Every cycleEvery ticks, each still-valid display shows a random reward from the crate.
        // When glowFlash is on, it is tinted in that reward's rarity color, and the flag passed to
        // glow alternates with each swap.
        if (t % cycleEvery == 0) {
            cycle++;
            for (ItemDisplay display : items) {
                if (!display.isValid()) {
                    continue;
                }
                Reward fake = crate.any();
                display.setItemStack(fake.display());
                if (glowFlash) {
                    glow(display, fake.rarity().color(), cycle % 2 == 0);
                }
            }
            sound("vortex-cycle", (float) Math.min(2.0, lerp(0.6, 2.0, p)));
        }
        if (t % 10 == 0) {
            sound("vortex-wind", (float) lerp(0.8, 1.6, p));
        }
        if (t == spinEndTick - 10) {
            sound("vortex-charge");
        }
    }

    /** The items are sucked into a point, and only the prize is flung out of it. */
    private void collapse(double p, int spinEndTick) {
        // Cubic easing keeps items near their orbit early and pulls them in sharply at the end; at
        // p 0.5 they have moved only an eighth of the way.
        double e = p * p * p;
        spin += spinEnd * 1.6;
        funnelScale = 1.0 - e * 0.95;

        double point = collapsePoint();
        for (int i = 0; i < count; i++) {
            double level = 0.55 + levels[i] * 0.45;
            place(i, lerp(funnelRadius(level), 0.0, e),
                    lerp(levelHeight(level), point, e), (float) lerp(itemScale, 0.05, e));
        }

        // The prize is spawned once, on the first collapse tick, at the point the items shrink
        // into.
        if (t == spinEndTick + 1) {
            sound("vortex-collapse");
            for (ItemDisplay display : items) {
                glow(display, accent, false);
            }
            spawnPrize(0.0, point, 0.0);
        }
        dust(0.0, point, 0.0, accent, (float) lerp(1.0, 2.6, p));
    }

    private void fling(int since) {
        double point = collapsePoint();
        // The prize flies out over the first half and returns over the rest. With 16 fling ticks
        // it moves out for 8 ticks, starts back at since 9, and lands at since 16.
        int half = Math.max(2, flingTicks / 2);

        if (since == 1) {
            // Displays are removed and the list is cleared here, so no later phase may call place
            // or index items.
            items.forEach(this::remove);
            items.clear();
            funnelScale = 0.0;
            sound("vortex-fling");
            particle(burstParticle, 0.0, point, 0.0, 1, 0.0, 0.0);
            Fx.burst(point(0, point, 0), funnelParticle, 26, 0.35);
            Fx.burst(point(0, point, 0), Particle.FIREWORK, 30, 0.25);

            // The horizontal direction toward the player is normalized. The 0.1 floor on its
            // length keeps the division finite when the player stands right over the base.
            double dx = player.getLocation().getX() - base.getX();
            double dz = player.getLocation().getZ() - base.getZ();
            double length = Math.max(0.1, Math.sqrt(dx * dx + dz * dz));
            move(prize, dx / length * 0.8, point + flingHeight, dz / length * 0.8,
                    prizeScale * 1.25f, new Quaternionf().rotateY(2.6f), half);
        } else if (since == half + 1) {
            move(prize, 0.0, revealHeight, 0.0, prizeScale, new Quaternionf(), flingTicks - half);
        }

        if (since < flingTicks) {
            particle(Particle.END_ROD, 0.0, point + flingHeight * 0.5, 0.0, 1, 0.4, 0.02);
        }
        if (since == flingTicks) {
            sound("vortex-reveal");
            celebrateWin(revealHeight, alwaysFirework);
        }
    }

    private void celebrate(int since) {
        floatPrize(revealHeight, since);
        if (since % 2 == 0) {
            for (int arm = 0; arm < 2; arm++) {
                // Two dust arms half a turn apart circle at radius 0.6, turning 0.35 radians per
                // tick. They climb 0.04 per tick from half a block below the reveal height and
                // wrap after 25 ticks.
                double a = since * 0.35 + arm * Math.PI;
                double y = revealHeight - 0.5 + (since * 0.04 % 1.0);
                dust(Math.cos(a) * 0.6, y, Math.sin(a) * 0.6, arm == 0 ? rarityColor : accent, 1.0f);
            }
        }
    }

    /** The dust column: rings widening upward, rotating, sucked toward the point. */
    private void funnel() {
        if (funnelScale <= 0.01) {
            return;
        }
        // The point count ramps with gather progress. With 18 per tick and 24 gather ticks, t 6
        // gives 4 points and t 24 onward gives the full 18.
        int points = (int) Math.max(4, particlesPerTick * Math.min(1.0, (double) t / gatherTicks));
        for (int i = 0; i < points; i++) {
            // Points spread evenly across levels and drift up 0.37 of a spacing each tick,
            // wrapping from the top back to the bottom.
            double level = (i + t * 0.37) % points / points;
            double r = funnelRadius(level) * funnelScale;
            double a = spin * 1.3 + level * 5.5 + (i % 3) * Math.PI * 2 / 3;
            double x = Math.cos(a) * r;
            double z = Math.sin(a) * r;
            double y = lerp(collapsePoint(), levelHeight(level), funnelScale);

            // Every third point is accent dust. The rest use the funnel particle, skipped when it
            // is null, and are launched tangentially with a small upward component.
            if (i % 3 == 0) {
                dust(x, y, z, accent, 1.1f);
            } else if (funnelParticle != null) {
                velocity(funnelParticle, x, y, z, -Math.sin(a), 0.25, Math.cos(a), 0.06);
            }
        }
    }

    private double funnelRadius(double level) {
        return lerp(baseRadius, topRadius, level);
    }

    private double levelHeight(double level) {
        return ground + 0.2 + level * height;
    }

    private double collapsePoint() {
        return ground + 0.2 + height * 0.75;
    }

    private void place(int i, double radius, double y, float scale) {
        // Moves are issued only every interval ticks and each takes interval ticks, so a display
        // glides between updates while spin keeps accumulating on the skipped ticks.
        if (t % interval != 0) {
            return;
        }
        double angle = spin + offsets[i];
        move(items.get(i), Math.cos(angle) * radius, y, Math.sin(angle) * radius, scale,
                new Quaternionf().rotateY((float) (-angle * 2)), interval);
    }
}
