// Stand-in for Paper's org.bukkit.plugin.ServicesManager: only the members NorsaRia calls.
package org.bukkit.plugin;

/** Services (Vault's economy, permissions, chat...) that plug-ins provide to each other. */
public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregister(Class<?> service, Object provider);

    /** The highest-priority provider of a service (the first registered among equals), or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
