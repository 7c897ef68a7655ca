// Stand-in for Paper's org.bukkit.potion.PotionType: only the members NorsaRia calls.
package org.bukkit.potion;

public enum PotionType {
}
