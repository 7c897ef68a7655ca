// Stand-in for Paper's org.bukkit.plugin.PluginManager: only the members NorsaRia calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/** The loaded plug-ins, their listeners and the registered permissions. */
public interface PluginManager {

    /** The plug-in of that name (enabled or not), or null. */
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    void disablePlugin(Plugin plugin);

    /** Registers the listener's {@code @EventHandler} methods. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Registers one executor for one event type. */
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled);

    /** Calls every registered handler of the event, by priority. */
    void callEvent(Event event);

    /** The registered permission of that name (any case), or null. */
    Permission getPermission(String name);

    /** Registers a permission; throws IllegalArgumentException when its name is taken. */
    void addPermission(Permission permission);
}
