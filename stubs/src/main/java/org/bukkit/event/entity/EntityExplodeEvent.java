// Stand-in for Paper's org.bukkit.event.entity.EntityExplodeEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class EntityExplodeEvent extends org.bukkit.event.Event {
}
