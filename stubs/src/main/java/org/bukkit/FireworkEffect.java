// Stand-in for Paper's org.bukkit.FireworkEffect: only the members NorsaRia calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

/** One firework explosion: shape, colours, fade colours, flicker and trail. */
public final class FireworkEffect {

    /** The explosion's shape. */
    public enum Type {
        BALL, BALL_LARGE, STAR, BURST, CREEPER
    }

    private final Type type;
    private final List<Color> colors;
    private final List<Color> fadeColors;
    private final boolean flicker;
    private final boolean trail;

    private FireworkEffect(Type type, List<Color> colors, List<Color> fadeColors, boolean flicker, boolean trail) {
        this.type = type;
        this.colors = List.copyOf(colors);
        this.fadeColors = List.copyOf(fadeColors);
        this.flicker = flicker;
        this.trail = trail;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Defines no equals or hashCode, so two effects with the same fields compare unequal here.
     * Bukkit's FireworkEffect compares them by value, and its toString prints the serialized map
     * rather than this text.
     */
    @Override
    public String toString() {
        return "FireworkEffect{type=" + type + ",colors=" + colors + ",fade=" + fadeColors + ",flicker=" + flicker
                + ",trail=" + trail + "}";
    }

    /** Builds a {@link FireworkEffect}; at least one colour is required. */
    public static final class Builder {

        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();
        private boolean flicker;
        private boolean trail;

        Builder() {
        }

        public Builder with(Type type) {
            if (type == null) throw new IllegalArgumentException("Cannot have null type");
            this.type = type;
            return this;
        }

        public Builder withColor(Color... colors) {
            // A null array or null colour throws NullPointerException from List.of here. Bukkit
            // rejects either with IllegalArgumentException.
            this.colors.addAll(List.of(colors));
            return this;
        }

        public Builder withColor(Iterable<?> colors) {
            for (Object c : colors) {
                if (!(c instanceof Color color)) throw new IllegalArgumentException(c + " is not a Color");
                this.colors.add(color);
            }
            return this;
        }

        public Builder withFade(Color... colors) {
            fadeColors.addAll(List.of(colors));
            return this;
        }

        public Builder withFade(Iterable<?> colors) {
            for (Object c : colors) {
                if (!(c instanceof Color color)) throw new IllegalArgumentException(c + " is not a Color");
                fadeColors.add(color);
            }
            return this;
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("Must have at least one color");
            return new FireworkEffect(type, colors, fadeColors, flicker, trail);
        }
    }
}
