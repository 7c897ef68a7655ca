// Stand-in for Paper's org.bukkit.plugin.Plugin: only the members NorsaRia calls.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.util.logging.Logger;

/** A loaded plug-in. */
public interface Plugin {

    String getName();

    Logger getLogger();

    PluginMeta getPluginMeta();

    boolean isEnabled();
}
