// Stand-in for Paper's org.bukkit.potion.PotionEffect: only the members NorsaRia calls.
package org.bukkit.potion;

public class PotionEffect {
}
