package com.norsaria.util;

import java.util.Locale;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Sounds and particle shapes. Sounds are named by key ({@code block.chest.open}); a null or
 * unusable key plays nothing. Particle shapes skip a null particle or a location without a world.
 */
public final class Fx {

    private Fx() {
    }

    /** Plays a sound to one player, at the player. */
    public static void sound(Player player, String key, float volume, float pitch) {
        Key sound = key(key);
        if (sound != null) player.playSound(Sound.sound(sound, Sound.Source.MASTER, volume, pitch));
    }

    /** Plays a sound at a place, for everyone near it. */
    public static void sound(Location location, String key, float volume, float pitch) {
        Key sound = key(key);
        World world = location.getWorld();
        if (sound != null && world != null) {
            world.playSound(Sound.sound(sound, Sound.Source.MASTER, volume, pitch),
                    location.getX(), location.getY(), location.getZ());
        }
    }

    /** The sound key of a name such as {@code block.chest.open}, or null when it is not a valid key. */
    public static Key key(String name) {
        if (name == null || name.isBlank()) return null;
        String text = name.trim().toLowerCase(Locale.ROOT);
        return Key.parseable(text) ? Key.key(text) : null;
    }

    /** The particle of that name (any case), or the fallback. */
    public static Particle particle(String name, Particle fallback) {
        if (name == null || name.isBlank()) return fallback;
        try {
            return Particle.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /** A cloud of particles spread around the location. */
    public static void spawn(Location at, Particle particle, int count, double spread, double speed) {
        if (particle == null || at.getWorld() == null) return;
        at.getWorld().spawnParticle(particle, at, count, spread, spread, spread, speed);
    }

    /** Particles flying out from one point. */
    public static void burst(Location at, Particle particle, int count, double speed) {
        spawn(at, particle, count, 0, speed);
    }

    /** A flat circle of particles around the location. */
    public static void ring(Location center, Particle particle, double radius, int points) {
        if (particle == null || center.getWorld() == null) return;
        for (int i = 0; i < points; i++) {
            double angle = 2 * Math.PI * i / points;
            center.getWorld().spawnParticle(particle, center.getX() + Math.cos(angle) * radius, center.getY(),
                    center.getZ() + Math.sin(angle) * radius, 1, 0, 0, 0, 0);
        }
    }

    /** Coloured dust. */
    public static void dust(Location at, Color color, float size, int count, double spread) {
        if (at.getWorld() == null) return;
        at.getWorld().spawnParticle(Particle.DUST, at, count, spread, spread, spread, 0,
                new Particle.DustOptions(color, size));
    }

    /** A flat circle of coloured dust. */
    public static void dustRing(Location center, Color color, double radius, int points) {
        if (center.getWorld() == null) return;
        Particle.DustOptions dust = new Particle.DustOptions(color, 1f);
        for (int i = 0; i < points; i++) {
            double angle = 2 * Math.PI * i / points;
            center.getWorld().spawnParticle(Particle.DUST, center.getX() + Math.cos(angle) * radius, center.getY(),
                    center.getZ() + Math.sin(angle) * radius, 1, 0, 0, 0, 0, dust);
        }
    }

    /** A spiral of two turns rising from the location. */
    public static void helix(Location base, Particle particle, double radius, double height, int points, double speed) {
        if (particle == null || base.getWorld() == null) return;
        for (int i = 0; i < points; i++) {
            double t = (double) i / points;
            double angle = 4 * Math.PI * t;
            base.getWorld().spawnParticle(particle, base.getX() + Math.cos(angle) * radius, base.getY() + t * height,
                    base.getZ() + Math.sin(angle) * radius, 1, 0, 0, 0, speed);
        }
    }

    /** A vertical line of particles from the location up to {@code height}, one every {@code step}. */
    public static void beam(Location base, Particle particle, double height, double step) {
        if (particle == null || base.getWorld() == null || step <= 0) return;
        for (double y = 0; y <= height; y += step) {
            base.getWorld().spawnParticle(particle, base.getX(), base.getY() + y, base.getZ(), 1, 0, 0, 0, 0);
        }
    }
}
