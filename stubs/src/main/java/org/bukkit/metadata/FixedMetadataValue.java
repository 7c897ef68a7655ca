// Stand-in for Paper's org.bukkit.metadata.FixedMetadataValue: only the members NorsaRia calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** A metadata value that never changes. */
public class FixedMetadataValue implements MetadataValue {

    private final Plugin owner;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owner = owningPlugin;
        this.value = value;
    }

    /** True for Boolean true, a non-zero number or the text "true". */
    @Override
    public boolean asBoolean() {
        if (value instanceof Boolean b) return b;
        if (value instanceof Number n) return n.intValue() != 0;
        return value instanceof String s && Boolean.parseBoolean(s);
    }

    @Override
    public Plugin getOwningPlugin() {
        return owner;
    }
}
