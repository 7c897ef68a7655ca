// Stand-in for Paper's org.bukkit.WeatherType: only the members NorsaRia calls.
package org.bukkit;

public enum WeatherType {
    CLEAR,
    DOWNFALL
}
