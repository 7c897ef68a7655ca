// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration: only the members NorsaRia calls.
package org.bukkit.configuration.file;

public abstract class FileConfiguration {
}
