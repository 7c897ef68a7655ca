package com.norsaria.modules.jumppads;

import org.bukkit.Material;
import org.bukkit.Particle;

/** A block-based pad: stepping on any block of {@code block} launches. */
record PadType(String id, Material block, Material below, double power, double height, Particle trail) {
}
