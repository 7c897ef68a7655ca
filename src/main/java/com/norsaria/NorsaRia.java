/*
 * Bootstraps the plugin in a fixed order: configuration and message text load first, then the
 * database must connect, and a connection failure disables the plugin and ends startup there. Core
 * services are built next and kept in fields that other code reaches through the static instance
 * and the accessors at the bottom, so they exist before any module is constructed. All modules are
 * registered in one list and enabled together, then default permissions are applied and
 * commands.yml is saved and client command trees refreshed. Shutdown and reloadAll walk the same
 * pieces in a matching order.
 */
package com.norsaria;

import com.norsaria.command.CommandRegistry;
import com.norsaria.command.MainCommand;
import com.norsaria.compat.Compat;
import com.norsaria.database.Database;
import com.norsaria.economy.EconomyService;
import com.norsaria.economy.VaultEconomy;
import com.norsaria.gui.GuiListener;
import com.norsaria.module.ModuleManager;
import com.norsaria.modules.auction.AuctionModule;
import com.norsaria.modules.backups.BackupsModule;
import com.norsaria.modules.bounties.BountiesModule;
import com.norsaria.modules.chat.ChatModule;
import com.norsaria.modules.claims.ClaimsModule;
import com.norsaria.modules.combat.CombatModule;
import com.norsaria.modules.crates.CratesModule;
import com.norsaria.modules.duels.DuelsModule;
import com.norsaria.modules.economy.EconomyModule;
import com.norsaria.modules.essentials.EssentialsModule;
import com.norsaria.modules.holograms.HologramsModule;
import com.norsaria.modules.homes.HomesModule;
import com.norsaria.modules.installer.PluginInstallerModule;
import com.norsaria.modules.integrations.IntegrationsModule;
import com.norsaria.modules.join.JoinModule;
import com.norsaria.modules.jumppads.JumpPadsModule;
import com.norsaria.modules.kits.KitsModule;
import com.norsaria.modules.moderation.ModerationModule;
import com.norsaria.modules.network.NetworkModule;
import com.norsaria.modules.npcs.NpcModule;
import com.norsaria.modules.orders.OrdersModule;
import com.norsaria.modules.pwarps.PlayerWarpsModule;
import com.norsaria.modules.ranks.RanksModule;
import com.norsaria.modules.regions.RegionsModule;
import com.norsaria.modules.rtp.RtpModule;
import com.norsaria.modules.scoreboard.ScoreboardModule;
import com.norsaria.modules.sell.SellModule;
import com.norsaria.modules.shop.ShopModule;
import com.norsaria.modules.spawn.SpawnModule;
import com.norsaria.modules.stacker.StackerModule;
import com.norsaria.modules.store.StoreModule;
import com.norsaria.modules.tablist.TablistModule;
import com.norsaria.modules.teams.TeamsModule;
import com.norsaria.modules.tools.ToolsModule;
import com.norsaria.modules.tpa.TpaModule;
import com.norsaria.modules.trade.TradeModule;
import com.norsaria.modules.utility.UtilityModule;
import com.norsaria.modules.warps.WarpsModule;
import com.norsaria.service.CombatTracker;
import com.norsaria.service.PrefixProvider;
import com.norsaria.service.ResourcePackService;
import com.norsaria.service.TeleportService;
import com.norsaria.text.Text;
import com.norsaria.user.UserManager;
import com.norsaria.util.ChatInput;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * NorsaRia plugin entry point.
 *
 * <p>Owns and wires every service together (database, user manager, economy, combat tracking,
 * teleports, command registry) and then registers and enables all modules.
 */
public final class NorsaRia extends JavaPlugin {

    /**
     * Assigned first thing in onEnable and read through get(); it is null before enabling, and
     * because it is set before the database connects it stays set even when startup aborts.
     */
    private static NorsaRia instance;

    /**
     * Services created in onEnable; each stays null if startup returned early after a failed
     * database connection, which is why onDisable null-checks the ones it touches.
     */
    private Database database;
    private UserManager users;
    private EconomyService economy;
    private CombatTracker combat;
    private TeleportService teleports;
    private CommandRegistry commands;
    private ModuleManager modules;
    private MainCommand mainCommand;

    /**
     * Never null: it starts as NONE and the setter turns a null argument into NONE, so callers can
     * use it without a check.
     */
    private PrefixProvider prefixes = PrefixProvider.NONE;

    public static NorsaRia get() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        // Start time for the elapsed milliseconds printed in the console message at the end of
        // startup.
        long start = System.currentTimeMillis();

        getLogger().info("Server support: " + Compat.describe());

        // Writes the bundled config only if none exists yet, then copies any keys missing from the
        // server's file from the bundled defaults and saves, so newly added options appear in
        // older config files.
        saveDefaultConfig();
        getConfig().options().copyDefaults(true);
        saveConfig();
        // Message text is read from the config just saved; reloadAll repeats this after
        // reloadConfig.
        Text.load(getConfig());

        // --- core services -----------------------------------------------------
        database = new Database(this);
        // The database is the only startup step that can abort: on any exception the plugin
        // disables itself and returns, leaving every later service and all modules unset.
        try {
            database.connect();
        } catch (Exception ex) {
            getLogger().log(Level.SEVERE, "Could not open the database, disabling.", ex);
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // init runs before the manager is registered as a listener below.
        users = new UserManager(this);
        users.init();

        economy = new EconomyService(this);
        combat = new CombatTracker();
        teleports = new TeleportService(this);
        // Created before MainCommand and the modules, because a CoreCommand registered without a
        // module goes through NorsaRia.get().commands(), which would still be null otherwise.
        commands = new CommandRegistry(this);

        Bukkit.getPluginManager().registerEvents(users, this);
        Bukkit.getPluginManager().registerEvents(teleports, this);
        Bukkit.getPluginManager().registerEvents(new GuiListener(), this);
        Bukkit.getPluginManager().registerEvents(new ChatInput(), this);

        // The Vault bridge is registered only when economy.vault-hook is true (true is also the
        // default when the key is absent) and a plugin named Vault is loaded.
        if (getConfig().getBoolean("economy.vault-hook", true)
                && Bukkit.getPluginManager().getPlugin("Vault") != null) {
            VaultEconomy.register(this);
        }

        mainCommand = new MainCommand(this);

        Bukkit.getPluginManager().registerEvents(new ResourcePackService(this), this);

        // --- modules -----------------------------------------------------------
        modules = new ModuleManager(this);
        // Registration only collects modules; none is enabled until enableAll runs after all 38
        // are in the list.
        modules.register(new EconomyModule(this));
        modules.register(new SellModule(this));
        modules.register(new ShopModule(this));
        modules.register(new AuctionModule(this));
        modules.register(new OrdersModule(this));
        modules.register(new HomesModule(this));
        modules.register(new TpaModule(this));
        modules.register(new SpawnModule(this));
        modules.register(new WarpsModule(this));
        modules.register(new RtpModule(this));
        modules.register(new CratesModule(this));
        modules.register(new NpcModule(this));
        modules.register(new JumpPadsModule(this));
        modules.register(new ScoreboardModule(this));
        modules.register(new TablistModule(this));
        modules.register(new ChatModule(this));
        modules.register(new RanksModule(this));
        modules.register(new KitsModule(this));
        modules.register(new UtilityModule(this));
        modules.register(new JoinModule(this));
        modules.register(new CombatModule(this));
        modules.register(new DuelsModule(this));
        modules.register(new PluginInstallerModule(this));
        modules.register(new RegionsModule(this));
        modules.register(new ModerationModule(this));
        modules.register(new EssentialsModule(this));
        modules.register(new StoreModule(this));
        modules.register(new ToolsModule(this));
        modules.register(new NetworkModule(this));
        modules.register(new IntegrationsModule(this));
        modules.register(new TeamsModule(this));
        modules.register(new BountiesModule(this));
        modules.register(new StackerModule(this));
        modules.register(new PlayerWarpsModule(this));
        modules.register(new TradeModule(this));
        modules.register(new HologramsModule(this));
        modules.register(new BackupsModule(this));
        modules.register(new ClaimsModule(this));
        modules.enableAll();

        // These run after enableAll so commands.yml is written once, after startup command
        // registration, rather than per command, and clients get a single command-tree refresh.
        applyDefaultPermissions();
        commands.sync();

        // Counts modules reporting isEnabled, so with 38 registered and 30 enabled the message
        // reads 30/38.
        long active = modules.all().stream().filter(m -> m.isEnabled()).count();
        Bukkit.getConsoleSender().sendMessage(Text.parseNoCaps("<gradient:#a855f7:#ec4899><b>CORE OF THE SMP</b></gradient> <gray>v"
                + getPluginMeta().getVersion() + " enabled with <white>" + active + "/" + modules.all().size()
                + "</white> modules in <white>" + (System.currentTimeMillis() - start) + "ms</white>. <dark_gray>Made by <white>"
                + String.join(", ", getPluginMeta().getAuthors()) + "</white>"));
    }

    @Override
    public void onDisable() {
        // Modules stop first, then user data is saved synchronously, then the database closes, so
        // it stays open until users are saved; the null checks cover a startup that stopped at the
        // database failure.
        if (modules != null) modules.disableAll();
        if (users != null) users.saveAllSync();
        if (database != null) database.close();
    }

    /** Reloads config, messages, commands.yml and all module configurations. Returns elapsed ms. */
    public long reloadAll() {
        long start = System.currentTimeMillis();
        reloadConfig();
        Text.load(getConfig());
        // commands.yml is re-read before modules reload, so commands registered during the module
        // reload see the new enabled flags and aliases.
        commands.reload();
        modules.reloadAll();
        applyDefaultPermissions();
        commands.sync();
        // The elapsed time excludes the client command refresh, which sync only schedules five
        // ticks later.
        return System.currentTimeMillis() - start;
    }

    /**
     * Registers every {@code default-permissions} node from the config (if not yet known) and
     * sets its default to {@code true}, so every player has it unless explicitly negated.
     */
    private void applyDefaultPermissions() {
        PluginManager pm = Bukkit.getPluginManager();
        // An empty or missing default-permissions list makes the loop do nothing, but online
        // players are still recalculated afterwards.
        for (String node : getConfig().getStringList("default-permissions")) {
            Permission perm = pm.getPermission(node);
            // Unknown nodes are created with default TRUE; a node already declared by this or
            // another plugin keeps its other settings and only has its default changed.
            if (perm == null) {
                pm.addPermission(new Permission(
                        node, PermissionDefault.TRUE));
            } else {
                perm.setDefault(PermissionDefault.TRUE);
            }
        }
        // Refresh already-online players so a /reload picks up any change.
        Bukkit.getOnlinePlayers().forEach(Permissible::recalculatePermissions);
    }

    /**
     * Namespaces the key with this plugin, so the same value from another plugin yields a
     * different key.
     */
    public NamespacedKey key(String value) {
        return new NamespacedKey(this, value);
    }

    /**
     * These return the fields set in onEnable and give null if called before enabling or after a
     * failed database connection.
     */
    public Database database() { return database; }
    public UserManager users() { return users; }
    public EconomyService economy() { return economy; }
    public CombatTracker combat() { return combat; }
    public TeleportService teleports() { return teleports; }
    public CommandRegistry commands() { return commands; }
    public ModuleManager modules() { return modules; }
    public MainCommand mainCommand() { return mainCommand; }
    public PrefixProvider prefixes() { return prefixes; }
    public void prefixes(PrefixProvider provider) { this.prefixes = provider == null ? PrefixProvider.NONE : provider; }
}
