package com.norsaria.modules.integrations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/**
 * Vault bridge: registers the plugin's permission and chat providers with
 * Bukkit's services manager, each one optional via config.
 */
final class VaultHook implements Hook, Listener {

    private final IntegrationsModule module;

    private VaultPermissionProvider permission;
    private VaultChatProvider chat;
    private final List<String> registered = new ArrayList<>();

    VaultHook(IntegrationsModule module) {
        this.module = module;
    }

    /**
     * Reads a Bukkit priority by name. Kept off Enum.valueOf on purpose: an
     * unknown or misspelled value degrades to "Normal" instead of throwing.
     */
    private ServicePriority priority(String key) {
        String wanted = module.config().getString(key, "Normal");
        for (ServicePriority p : ServicePriority.values()) {
            // A missing or unknown name matches nothing and falls through to Normal.
            if (p.name().equalsIgnoreCase(wanted == null ? "" : wanted.trim())) return p;
        }
        return ServicePriority.Normal;
    }

    @Override
    public void start() {
        ServicesManager services = Bukkit.getServicesManager();
        // Built even when permission registration is off, so the chat provider can still fall back
        // to it as its parent.
        this.permission = new VaultPermissionProvider(module);

        if (module.config().getBoolean("vault.permission.enabled", true)) {
            // Registered before the chat block, so the lookup below can already find this
            // provider.
            services.register(Permission.class, permission, module.plugin(), priority("vault.permission.priority"));
            registered.add("permission");
            // Players already online (e.g. after a reload) get their
            // permissions applied right away.
            for (Player player : Bukkit.getOnlinePlayers()) {
                permission.apply(player);
            }
            // Join and quit handling is only needed while the permission provider is registered.
            // stop() unregisters it either way.
            Bukkit.getPluginManager().registerEvents(this, module.plugin());
        }

        if (module.config().getBoolean("vault.chat.enabled", true)) {
            // Chain onto the permission provider currently registered with
            // the highest priority, falling back to our own.
            RegisteredServiceProvider<Permission> best =
                    services.getRegistration(Permission.class);
            // getRegistration returns the highest-priority provider, which may belong to another
            // plugin.
            Permission parent = best != null ? best.getProvider() : permission;
            this.chat = new VaultChatProvider(module, parent);
            services.register(Chat.class, chat, module.plugin(), priority("vault.chat.priority"));
            registered.add("chat");
        }

        // Fail the start instead of running with nothing registered.
        if (registered.isEmpty()) {
            throw new IllegalStateException("vault.chat and vault.permission are both disabled");
        }

        logWinner(services);
    }

    /**
     * Logs when another plugin's Vault permission provider outranks ours, so
     * admins can see which one is in effect.
     */
    private void logWinner(ServicesManager services) {
        RegisteredServiceProvider<Permission> perm =
                services.getRegistration(Permission.class);
        // permission is never null after start(). The registered flag is what tells whether it was
        // offered to Vault.
        if (perm != null && permission != null
                && registered.contains("permission") && perm.getProvider() != permission) {
            module.plugin().getLogger().info("[Integrations] Vault permissions are provided by "
                    + perm.getPlugin().getName() + " (higher priority) – NorsaRia stays as fallback.");
        }
    }

    @Override
    public void stop() {
        HandlerList.unregisterAll(this);
        ServicesManager services = Bukkit.getServicesManager();
        // A chat provider exists only if it was registered, so unregistering it here is symmetric.
        if (chat != null) services.unregister(Chat.class, chat);
        if (permission != null) {
            services.unregister(Permission.class, permission);
            // Release everything the provider applied to players.
            permission.removeAll();
        }
        chat = null;
        permission = null;
        registered.clear();
    }

    @Override
    public String detail() {
        // For example "permission + chat", or just "chat" when permissions are disabled.
        return String.join(" + ", registered).toLowerCase(Locale.ROOT);
    }

    /**
     * LOW runs before handlers at NORMAL and above, so those already see the applied permissions
     * on join.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onJoin(PlayerJoinEvent event) {
        if (permission != null) permission.apply(event.getPlayer());
    }

    /**
     * MONITOR runs last, so other quit handlers still see the player's permissions before they are
     * dropped.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        if (permission != null) permission.forget(event.getPlayer());
    }
}
