// Stand-in for Paper's org.bukkit.configuration.MemoryConfiguration: only the members NorsaRia calls.
package org.bukkit.configuration;

/** A root section held in memory, with optional defaults. */
public class MemoryConfiguration extends MemorySection {

    protected MemoryConfiguration defaults;
    protected MemoryConfigurationOptions options;

    public void setDefaults(MemoryConfiguration defaults) {
        this.defaults = defaults;
    }

    public MemoryConfiguration getDefaults() {
        return defaults;
    }

    @Override
    public ConfigurationSection getParent() {
        return null;
    }

    public MemoryConfigurationOptions options() {
        if (options == null) options = new MemoryConfigurationOptions(this);
        return options;
    }
}
