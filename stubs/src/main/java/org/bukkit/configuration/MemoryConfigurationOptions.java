// Stand-in for Paper's org.bukkit.configuration.MemoryConfigurationOptions: only the members NorsaRia calls.
package org.bukkit.configuration;

/** Options of a configuration. */
public class MemoryConfigurationOptions {

    private final MemoryConfiguration configuration;
    private boolean copyDefaults;

    protected MemoryConfigurationOptions(MemoryConfiguration configuration) {
        this.configuration = configuration;
    }

    public MemoryConfiguration configuration() {
        return configuration;
    }

    /** Whether the defaults count as values of the configuration (keys, values, saving). */
    public boolean copyDefaults() {
        return copyDefaults;
    }

    public MemoryConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
