package com.norsaria.modules.crates;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Material;

/**
 * Reward tier data: display name, pane material, broadcast and firework flags, colour and sound.
 */
public record Rarity(String id, Component name, Material pane, boolean broadcast, boolean firework,
                     Color color, Sfx sound) {}
