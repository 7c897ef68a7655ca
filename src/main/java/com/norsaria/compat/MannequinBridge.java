package com.norsaria.compat;

import java.util.Set;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Pose;

/** Player-model NPC bodies; only implemented where the server has the Mannequin entity. */
public interface MannequinBridge {

    /** Spawns a mannequin; {@code setup} runs before the skin, description and pose are applied. */
    LivingEntity spawn(Location location, Consumer<LivingEntity> setup, String skin,
            Component description, Pose pose);

    boolean isMannequin(Entity entity);

    /** Whether the pose was applied. */
    boolean pose(Entity entity, Pose pose);

    /** The poses a mannequin can take. */
    Set<Pose> poses();
}
