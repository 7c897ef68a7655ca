/*
 * Connects Votifier's vote event, located reflectively through the Votifier plugin's class loader,
 * to this plugin's vote rewards. start resolves the event class and its getVote, getUsername and
 * getServiceName accessors, which received needs. stop unregisters both the dynamic event
 * subscription and the join listener. Each vote is read, its service name filtered, then handled
 * on the main thread: network mode issues one console command, otherwise online players get the
 * configured commands and offline players are counted in integrations_vote_queue. onJoin drains
 * that player's queue row and pays the stored votes.
 */
package com.norsaria.modules.integrations;

import com.norsaria.database.Database;
import com.norsaria.text.Text;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

/**
 * Reflective bridge to Votifier. The vote event class is loaded through the
 * Votifier plugin's class loader and its subscription is registered at
 * runtime. Votes for offline players can be queued and are paid out on join.
 */
final class VotifierHook implements Hook, org.bukkit.event.Listener {

    static final String EVENT_CLASS = "com.vexsoftware.votifier.model.VotifierEvent";

    private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    /**
     * Matches the characters to strip, so only letters, digits, space and ._:/- survive in a
     * service name.
     */
    private static final Pattern SAFE_SERVICE = Pattern.compile("[^A-Za-z0-9 ._:/-]");

    private final IntegrationsModule module;
    /**
     * An empty listener that serves only as the registration handle for the dynamic vote
     * subscription, so stop can unregister it.
     */
    private final Listener eventListener = new Listener() {};
    private Plugin source;
    private Method getVote;
    private Method getUsername;
    private Method getServiceName;

    VotifierHook(IntegrationsModule module) {
        this.module = module;
    }

    @Override
    public void start() throws Exception {
        source = IntegrationsModule.enabledPlugin("NuVotifier", "Votifier");
        if (source == null) throw new IllegalStateException("Votifier is not enabled");
        // The class is loaded through Votifier's own class loader; asSubclass throws if it is not
        // a Bukkit Event, which aborts start.
        Class<?> raw = Class.forName(EVENT_CLASS, true, source.getClass().getClassLoader());
        Class<? extends Event> eventClass = raw.asSubclass(Event.class);
        getVote = raw.getMethod("getVote");
        // The vote type comes from getVote's return type, so only one class name is needed.
        Class<?> voteClass = getVote.getReturnType();
        getUsername = voteClass.getMethod("getUsername");
        getServiceName = voteClass.getMethod("getServiceName");
        // Registered at MONITOR priority with ignoreCancelled false; the isInstance check guards
        // each event before it is read.
        Bukkit.getPluginManager().registerEvent(eventClass, eventListener, EventPriority.MONITOR,
            (listener, event) -> { if (eventClass.isInstance(event)) received(event); },
            module.plugin(), false);
        // Registers onJoin for paying out queued votes.
        Bukkit.getPluginManager().registerEvents(this, module.plugin());
    }

    @Override
    public void stop() {
        HandlerList.unregisterAll(eventListener);
        HandlerList.unregisterAll(this);
    }

    @Override
    public String detail() {
        return source == null ? "" : source.getName() + " " + source.getPluginMeta().getVersion();
    }

    private ConfigurationSection cfg() {
        ConfigurationSection section = module.config().getConfigurationSection("votifier");
        // Creates an empty section when missing, so every read falls back to its default.
        return section == null ? module.config().createSection("votifier") : section;
    }

    private void received(Object event) {
        String name;
        String service;
        try {
            Object vote = getVote.invoke(event);
            name = String.valueOf(getUsername.invoke(vote)).trim();
            service = String.valueOf(getServiceName.invoke(vote));
        } catch (Exception exception) {
            module.plugin().getLogger().log(Level.WARNING,
                "[Integrations] Could not read a Votifier vote", exception);
            return;
        }
        String cleanService = SAFE_SERVICE.matcher(service == null ? "" : service).replaceAll("");
        // For example, "my.site!!" becomes "my.site"; the result is capped at 48 characters, and
        // an empty result becomes "unknown".
        if (cleanService.length() > 48) cleanService = cleanService.substring(0, 48);
        String finalService = cleanService.isEmpty() ? "unknown" : cleanService;
        // Off the main thread the vote is scheduled onto it, and is dropped if the plugin is
        // disabled.
        if (Bukkit.isPrimaryThread()) handle(name, finalService);
        else if (module.plugin().isEnabled()) Bukkit.getScheduler().runTask(module.plugin(), () -> handle(name, finalService));
    }

    private void handle(String name, String service) {
        // The module may be disabled between scheduling and running, in which case the vote is
        // dropped.
        if (!module.isEnabled()) return;
        // Only names that look like Minecraft usernames are accepted.
        if (!VALID_NAME.matcher(name).matches()) {
            module.plugin().getLogger().warning("[Integrations] Ignored a vote from "
                + service + " with an invalid name: " + name);
            return;
        }
        ConfigurationSection cfg = cfg();
        if (cfg.getBoolean("log", true)) {
            module.plugin().getLogger().info("[Vote] " + name + " voted on " + service);
        }
        // Network handling applies only when mode is "network" (the default) and the network
        // module is active.
        boolean network = cfg.getString("mode", "network").equalsIgnoreCase("network")
            && module.plugin().modules().isActive("network");
        if (network) {
            String command = cfg.getString("network-command", "network voteaward {player}")
                .replace("{player}", name);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        } else {
            Player online = Bukkit.getPlayerExact(name);
            // With queue-offline on, offline votes are upserted under the lowercased name: repeat
            // votes add one each and keep the latest service. With it off, the commands run
            // immediately using the vote's name.
            if (online == null && cfg.getBoolean("queue-offline", true)) {
                module.plugin().database().update("INSERT INTO integrations_vote_queue (name, service, votes) "
                    + "VALUES (?, ?, 1) ON CONFLICT(name) DO UPDATE SET votes = votes + 1, service = excluded.service",
                    name.toLowerCase(Locale.ROOT), service);
            } else runCommands(online == null ? name : online.getName(), service, 1);
        }
        // The broadcast and the discord() hook run for every accepted vote, whether it was queued
        // or paid.
        broadcast(name, service, network);
        module.discord().vote(name, service);
    }

    private void runCommands(String name, String service, int votes) {
        List<String> commands = cfg().getStringList("commands");
        // The whole command list is repeated once per vote, so 3 votes with 2 commands give 6
        // dispatches. A failing command is logged and the rest still run.
        for (int i = 0; i < votes; i++) for (String template : commands) {
            if (template == null || template.isBlank()) continue;
            String command = template.replace("{player}", name).replace("{service}", service);
            if (command.startsWith("/")) command = command.substring(1);
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            } catch (Exception exception) {
                module.plugin().getLogger().warning("[Integrations] Vote command '" + command
                    + "' failed: " + exception.getMessage());
            }
        }
    }

    private void broadcast(String name, String service, boolean network) {
        ConfigurationSection broadcast = cfg().getConfigurationSection("broadcast");
        if (broadcast == null || !broadcast.getBoolean("enabled", true)) return;
        // In network mode the broadcast is skipped unless when-network-active is set.
        if (network && !broadcast.getBoolean("when-network-active", false)) return;
        String raw = broadcast.getString("message", "");
        if (raw.isEmpty()) return;
        // The message goes to every online player and then to the console.
        for (Player player : Bukkit.getOnlinePlayers()) {
            Text.sendPlain(player, raw, Text.ph("player", name), Text.ph("service", service));
        }
        Text.sendPlain(Bukkit.getConsoleSender(), raw, Text.ph("player", name), Text.ph("service", service));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Lowercased to match the key used when the vote was queued.
        String key = player.getName().toLowerCase(Locale.ROOT);
        Database db = module.plugin().database();
        // The query and delete complete asynchronously, so the reward commands are scheduled back
        // onto the main thread.
        db.queryAsync("SELECT votes, service FROM integrations_vote_queue WHERE name = ?",
            rs -> new Object[] { rs.getInt(1), rs.getString(2) }, key).thenAccept(rows -> {
                if (rows.isEmpty()) return;
                int votes = (Integer) rows.get(0)[0];
                String service = rows.get(0)[1] == null ? "unknown" : (String) rows.get(0)[1];
                // Only pay out when this delete actually removed the queued row.
                db.update("DELETE FROM integrations_vote_queue WHERE name = ?", key).thenAccept(deleted -> {
                    if (deleted <= 0 || votes <= 0 || !module.plugin().isEnabled()) return;
                    Bukkit.getScheduler().runTask(module.plugin(), () -> {
                        // At most 100 votes are paid per join, and any remainder is gone with the
                        // deleted row; for example, 250 queued votes pay 100.
                        if (module.isEnabled()) runCommands(player.getName(), service, Math.min(votes, 100));
                    });
                });
            });
    }
}
