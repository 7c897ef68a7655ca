// Stand-in for Paper's org.bukkit.metadata.FixedMetadataValue: only the members NorsaRia calls.
package org.bukkit.metadata;

public class FixedMetadataValue {
}
