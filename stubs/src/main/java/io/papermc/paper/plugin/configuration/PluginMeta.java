// Stand-in for Paper's io.papermc.paper.plugin.configuration.PluginMeta: only the members NorsaRia calls.
package io.papermc.paper.plugin.configuration;

import java.util.List;

/** What a plug-in's plugin.yml says about it. */
public interface PluginMeta {

    String getName();

    String getVersion();

    List<String> getAuthors();
}
