// Stand-in for Paper's org.bukkit.Bukkit: only the members NorsaRia calls.
package org.bukkit;

import standin.Host;

/** The static face of the running server; every call goes to the host's {@link Server}. */
public final class Bukkit {

    private Bukkit() {}

    public static Server getServer() {
        // Reads the server from the current host on every call. Bukkit instead returns one static
        // server, which is set once at start-up and cannot be replaced. So every static method in
        // this class follows whichever host is current.
        return Host.current().server;
    }

    // --- platform: plug-ins, commands, permissions, scheduler, services ---

    public static Server.Spigot spigot() {
        return getServer().spigot();
    }

    public static org.bukkit.plugin.PluginManager getPluginManager() {
        return getServer().getPluginManager();
    }

    public static org.bukkit.plugin.ServicesManager getServicesManager() {
        return getServer().getServicesManager();
    }

    public static org.bukkit.scheduler.BukkitScheduler getScheduler() {
        return getServer().getScheduler();
    }

    public static org.bukkit.command.CommandMap getCommandMap() {
        return getServer().getCommandMap();
    }

    public static org.bukkit.command.ConsoleCommandSender getConsoleSender() {
        return getServer().getConsoleSender();
    }

    public static boolean dispatchCommand(org.bukkit.command.CommandSender sender, String commandLine) {
        return getServer().dispatchCommand(sender, commandLine);
    }

    public static boolean isPrimaryThread() {
        return getServer().isPrimaryThread();
    }

    public static int getCurrentTick() {
        return getServer().getCurrentTick();
    }

    public static double[] getTPS() {
        return getServer().getTPS();
    }

    public static String getName() {
        return getServer().getName();
    }

    public static String getMinecraftVersion() {
        return getServer().getMinecraftVersion();
    }

    public static boolean isStopping() {
        return getServer().isStopping();
    }

    // --- entities: players, offline players, entities, scoreboards, profiles ---

    public static java.util.Collection<? extends org.bukkit.entity.Player> getOnlinePlayers() {
        return getServer().getOnlinePlayers();
    }

    public static org.bukkit.entity.Player getPlayer(String name) {
        return getServer().getPlayer(name);
    }

    public static org.bukkit.entity.Player getPlayer(java.util.UUID id) {
        return getServer().getPlayer(id);
    }

    public static org.bukkit.entity.Player getPlayerExact(String name) {
        return getServer().getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return getServer().getOfflinePlayer(name);
    }

    public static OfflinePlayer getOfflinePlayer(java.util.UUID id) {
        return getServer().getOfflinePlayer(id);
    }

    public static OfflinePlayer getOfflinePlayerIfCached(String name) {
        return getServer().getOfflinePlayerIfCached(name);
    }

    public static int getMaxPlayers() {
        return getServer().getMaxPlayers();
    }

    public static boolean getOnlineMode() {
        return getServer().getOnlineMode();
    }

    public static org.bukkit.entity.Entity getEntity(java.util.UUID id) {
        return getServer().getEntity(id);
    }

    public static org.bukkit.scoreboard.ScoreboardManager getScoreboardManager() {
        return getServer().getScoreboardManager();
    }

    public static com.destroystokyo.paper.profile.PlayerProfile createProfile(java.util.UUID id, String name) {
        return getServer().createProfile(id, name);
    }

    // --- items: inventories, item factory, recipes ---

    public static org.bukkit.inventory.Inventory createInventory(org.bukkit.inventory.InventoryHolder holder, int size,
            net.kyori.adventure.text.Component title) {
        return getServer().createInventory(holder, size, title);
    }

    public static java.util.List<org.bukkit.inventory.Recipe> getRecipesFor(org.bukkit.inventory.ItemStack result) {
        return getServer().getRecipesFor(result);
    }

    // --- world: worlds, blocks, block data, tags ---

    public static World getWorld(String name) {
        return getServer().getWorld(name);
    }

    public static java.util.List<World> getWorlds() {
        return getServer().getWorlds();
    }

    public static org.bukkit.block.data.BlockData createBlockData(String data) {
        return getServer().createBlockData(data);
    }

    public static org.bukkit.block.data.BlockData createBlockData(Material material) {
        return getServer().createBlockData(material);
    }

    public static <T> Tag<T> getTag(String registry, NamespacedKey key, Class<T> type) {
        return getServer().getTag(registry, key, type);
    }
}
