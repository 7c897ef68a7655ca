// Stand-in for Paper's org.bukkit.event.entity.AreaEffectCloudApplyEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class AreaEffectCloudApplyEvent extends org.bukkit.event.Event {
}
