// Stand-in for Paper's org.bukkit.Server: only the members NorsaRia calls.
package org.bukkit;

public interface Server {

    // --- platform: plug-ins, commands, permissions, scheduler, services ---

    /** Spigot's extras: its settings file (spigot.yml). */
    Spigot spigot();

    /** Spigot's side of the server; the stand-in has no spigot.yml, so its settings are empty. */
    class Spigot {
        private final org.bukkit.configuration.file.YamlConfiguration config = new org.bukkit.configuration.file.YamlConfiguration();

        public org.bukkit.configuration.file.YamlConfiguration getConfig() {
            return config;
        }
    }

    org.bukkit.plugin.PluginManager getPluginManager();

    org.bukkit.plugin.ServicesManager getServicesManager();

    org.bukkit.scheduler.BukkitScheduler getScheduler();

    org.bukkit.command.CommandMap getCommandMap();

    org.bukkit.command.ConsoleCommandSender getConsoleSender();

    /** Runs a command line (no leading slash) as the sender; false when no command has that label. */
    boolean dispatchCommand(org.bukkit.command.CommandSender sender, String commandLine);

    /** Whether the calling thread is the main thread (the one that runs the ticks). */
    boolean isPrimaryThread();

    int getCurrentTick();

    /** Ticks per second over the last 1, 5 and 15 minutes. */
    double[] getTPS();

    String getName();

    String getMinecraftVersion();

    boolean isStopping();

    // --- entities: players, offline players, entities, scoreboards, profiles ---

    java.util.Collection<? extends org.bukkit.entity.Player> getOnlinePlayers();

    org.bukkit.entity.Player getPlayer(String name);

    org.bukkit.entity.Player getPlayer(java.util.UUID id);

    org.bukkit.entity.Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayer(java.util.UUID id);

    OfflinePlayer getOfflinePlayerIfCached(String name);

    int getMaxPlayers();

    boolean getOnlineMode();

    org.bukkit.entity.Entity getEntity(java.util.UUID id);

    org.bukkit.scoreboard.ScoreboardManager getScoreboardManager();

    com.destroystokyo.paper.profile.PlayerProfile createProfile(java.util.UUID id, String name);

    /** Sends {@code message} to every online player and the console. */
    void sendMessage(net.kyori.adventure.text.Component message);

    // --- items: inventories, item factory, recipes ---

    /** A chest-like menu inventory of {@code size} slots (a multiple of 9). */
    org.bukkit.inventory.Inventory createInventory(org.bukkit.inventory.InventoryHolder holder, int size,
            net.kyori.adventure.text.Component title);

    /** The recipes whose result is of the item's type. */
    java.util.List<org.bukkit.inventory.Recipe> getRecipesFor(org.bukkit.inventory.ItemStack result);

    // --- world: worlds, blocks, block data, tags ---

    World getWorld(String name);

    java.util.List<World> getWorlds();

    org.bukkit.block.data.BlockData createBlockData(String data);

    org.bukkit.block.data.BlockData createBlockData(Material material);

    <T> Tag<T> getTag(String registry, NamespacedKey key, Class<T> type);
}
