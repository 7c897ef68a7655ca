package com.norsaria.compat;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** Opens virtual crafting stations (craft, anvil, smithing, stonecutter, grindstone, loom, cartography). */
public interface StationBridge {

    /** Whether a station of that name was opened; a null title keeps the default one. */
    boolean open(Player player, String station, Component title);

    /** Whether custom titles are shown. */
    boolean titles();
}
