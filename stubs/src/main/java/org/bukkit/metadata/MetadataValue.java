// Stand-in for Paper's org.bukkit.metadata.MetadataValue: only the members NorsaRia calls.
package org.bukkit.metadata;

public interface MetadataValue {
}
