// Stand-in for Paper's org.bukkit.event.entity.PotionSplashEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class PotionSplashEvent extends org.bukkit.event.Event {
}
