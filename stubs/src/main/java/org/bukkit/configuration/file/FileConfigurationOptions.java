// Stand-in for Paper's org.bukkit.configuration.file.FileConfigurationOptions: only the members NorsaRia calls.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.MemoryConfigurationOptions;

/** Options of a file configuration: its header comment. */
public class FileConfigurationOptions extends MemoryConfigurationOptions {

    private List<String> header = new ArrayList<>();

    protected FileConfigurationOptions(FileConfiguration configuration) {
        super(configuration);
    }

    @Override
    public FileConfiguration configuration() {
        return (FileConfiguration) super.configuration();
    }

    @Override
    public FileConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    /** The header comment lines, without their {@code #}. */
    public List<String> getHeader() {
        return header;
    }

    public FileConfigurationOptions setHeader(List<String> value) {
        this.header = value == null ? new ArrayList<>() : new ArrayList<>(value);
        return this;
    }
}
