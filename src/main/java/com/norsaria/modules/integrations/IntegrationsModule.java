/*
 * Manages optional integrations with other plugins, the Discord relay, shared values and the admin
 * "integrations" subcommand. Each integration in SPECS is loaded by class name through reflection,
 * and only when config allows it and one of its candidate plugins is enabled. tryStart() records
 * either a running Hook or the failure message, and stopHook() removes the hook. Plugin enable and
 * disable events start and stop hooks for plugins that appear or disappear after this module is
 * enabled. The subcommand reads the hooks and failures maps to explain why each integration is or
 * is not active.
 */
package com.norsaria.modules.integrations;

import com.norsaria.NorsaRia;
import com.norsaria.modules.scoreboard.Placeholders;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;

public final class IntegrationsModule extends com.norsaria.module.Module implements Listener {
    static final String ADMIN = "core.integrations.admin";

    /**
     * plugins lists alternative plugin names; a hook starts if any one of them is enabled.
     */
    private record Spec(String id, String display, String className, String... plugins) { }

    /**
     * Hook class names are resolved inside this package, so each hook class must live here and
     * provide a constructor taking IntegrationsModule.
     */
    private static final String PACKAGE = IntegrationsModule.class.getPackageName() + ".";

    /**
     * This order sets the order of startup attempts and of rows in the status listing.
     */
    private static final List<Spec> SPECS = List.of(
            new Spec("placeholderapi", "PlaceholderAPI", PACKAGE + "PapiHook", "PlaceholderAPI"),
            new Spec("votifier", "Votifier", PACKAGE + "VotifierHook", "NuVotifier", "Votifier"),
            new Spec("vault", "Vault", PACKAGE + "VaultHook", "Vault"));

    /**
     * Keyed by Spec id; only hooks whose start() completed are stored.
     */
    private final Map<String, Hook> hooks = new LinkedHashMap<>();
    /** Last start failure per integration, surfaced by the status listing. */
    private final Map<String, String> failures = new LinkedHashMap<>();
    private CoreValues values;
    private DiscordRelay discord;

    public IntegrationsModule(NorsaRia plugin) { super(plugin, "integrations"); }

    @Override public String displayName() { return "Integrations"; }
    @Override public String description() { return "PlaceholderAPI, Votifier, Discord webhooks and Vault chat/permissions"; }
    @Override public Material icon() { return Material.COMPARATOR; }

    @Override
    protected void onEnable() {
        // One queued vote row per player name.
        plugin.database().createTable("CREATE TABLE IF NOT EXISTS integrations_vote_queue ("
                + "name TEXT PRIMARY KEY, service TEXT, votes INTEGER NOT NULL DEFAULT 0)");
        // Values are loaded before the relay and hooks start, since hooks may read them through
        // values().
        values = new CoreValues(this);
        values.reload();
        discord = new DiscordRelay(this);
        discord.start();
        listen(discord);
        listen(this);

        // Hook what is installed now; the rest is picked up when it is enabled later.
        for (Spec spec : SPECS) tryStart(spec);
        plugin.mainCommand().addSub("integrations", ADMIN, this::command, this::complete);
    }

    @Override
    protected void onDisable() {
        plugin.mainCommand().removeSub("integrations");
        // Iterates over a copy because stopHook() removes entries, and removing while iterating
        // the live key set would throw ConcurrentModificationException.
        for (String id : new ArrayList<>(hooks.keySet())) stopHook(id);
        failures.clear();
        // Also counts as stopping when the plugin itself is no longer enabled, so the relay sends
        // its stop message and waits the longer time to drain.
        boolean stopping = Bukkit.isStopping() || !plugin.isEnabled();
        if (discord != null) discord.stop(stopping);
        if (values != null) values.clear();
    }

    CoreValues values() { return values; }
    DiscordRelay discord() { return discord; }

    /** The enabled Bukkit plugin among candidates, or null. Integrations never depend on any of
     *  these plugins being present. */
    static Plugin enabledPlugin(String... names) {
        // Names are tried in order and the first enabled match wins; a plugin that is installed
        // but disabled is skipped.
        for (String name : names) {
            Plugin found = Bukkit.getPluginManager().getPlugin(name);
            if (found != null && found.isEnabled()) return found;
        }
        return null;
    }

    /** Whether the admin has left {@code id} enabled in integrations.yml (default true). */
    private boolean configured(Spec spec) {
        return switch (spec.id()) {
            // Vault counts as configured while either of its halves is enabled.
            case "vault" -> config().getBoolean("vault.chat.enabled", true)
                    || config().getBoolean("vault.permission.enabled", true);
            default -> config().getBoolean(spec.id() + ".enabled", true);
        };
    }

    private void tryStart(Spec spec) {
        // These guards make repeated calls harmless: already-hooked, disabled-in-config or absent
        // specs return without loading anything.
        if (hooks.containsKey(spec.id()) || !configured(spec) || enabledPlugin(spec.plugins()) == null) return;
        Hook hook = null;
        try {
            // Loading, constructing and starting share one guard so a failing hook never throws
            // into a plugin-enable event.
            hook = (Hook) Class.forName(spec.className(), true, IntegrationsModule.class.getClassLoader())
                    .getDeclaredConstructor(IntegrationsModule.class).newInstance(this);
            hook.start();
        } catch (Throwable t) {
            // A hook that was constructed but failed in start() gets stop() called, so partial
            // registrations can be undone. Errors from that cleanup are ignored.
            if (hook != null) {
                try { hook.stop(); } catch (Throwable ignored) { }
            }
            // Exceptions thrown by the hook's constructor arrive wrapped in
            // InvocationTargetException; unwrapping records the real cause.
            Throwable root = t instanceof InvocationTargetException ite && ite.getCause() != null ? ite.getCause() : t;
            // String.valueOf stores "null" when the cause has no message, so the status line still
            // shows something.
            failures.put(spec.id(), String.valueOf(root.getMessage()));
            plugin.getLogger().log(Level.WARNING,
                    "[Integrations] Could not hook into " + spec.display() + ": " + root,
                    root instanceof LinkageError ? root : null);
            return;
        }
        // A success clears any earlier failure, so the status listing stops showing a stale
        // reason.
        failures.remove(spec.id());
        hooks.put(spec.id(), hook);
        plugin.getLogger().info("[Integrations] Hooked into " + spec.display() + ".");
    }

    private void stopHook(String id) {
        // The hook is removed before stop() runs, so even a stop() that throws leaves it unhooked.
        Hook hook = hooks.remove(id);
        if (hook == null) return;
        try {
            hook.stop();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.WARNING, "[Integrations] Error while unhooking " + id, t);
        }
    }

    private static boolean uses(Spec spec, Plugin other) {
        // The comparison ignores case, unlike the exact "PlaceholderAPI" checks in the event
        // handlers.
        for (String name : spec.plugins()) if (name.equalsIgnoreCase(other.getName())) return true;
        return false;
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        // The placeholder state is reset whenever PlaceholderAPI enables or disables, whether or
        // not the hook itself is active.
        if (event.getPlugin().getName().equals("PlaceholderAPI")) Placeholders.resetPapi();
        for (Spec spec : SPECS) if (uses(spec, event.getPlugin())) tryStart(spec);
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        // This plugin's own shutdown is handled by onDisable.
        if (event.getPlugin() == plugin) return;
        if (event.getPlugin().getName().equals("PlaceholderAPI")) Placeholders.resetPapi();
        for (Spec spec : SPECS) {
            // Only hooks that are actually running are stopped and logged, so a disable of an
            // unhooked plugin stays silent.
            if (uses(spec, event.getPlugin()) && hooks.containsKey(spec.id())) {
                stopHook(spec.id());
                plugin.getLogger().info("[Integrations] " + event.getPlugin().getName() + " was disabled – unhooked.");
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Drops the player's cached values when they leave.
        if (values != null) values.forget(event.getPlayer().getUniqueId());
    }

    /* ── integrations subcommand ─────────────────────────── */

    private void command(CommandSender sender, String label, String[] args) {
        // Any first argument other than "test", including none, shows the status listing.
        if (args.length >= 1 && args[0].equalsIgnoreCase("test")) {
            if (args.length < 2) {
                msg(sender, "test-usage");
                fx(sender, false);
                return;
            }
            String channel = args[1].toLowerCase(Locale.ROOT);
            // The test fails when the relay does not exist or is inactive, and also when the
            // channel or the "test" template section is missing.
            boolean sent = discord != null && discord.test(channel);
            msg(sender, sent ? "test-sent" : "test-failed", Text.ph("channel", channel));
            fx(sender, sent);
            return;
        }
        Text.sendPlain(sender, raw("status-header"));
        for (Spec spec : SPECS) {
            Hook hook = hooks.get(spec.id());
            String state;
            if (hook != null) {
                state = raw("state-on").replace("<detail>", escape(hook.detail()));
            } else {
                // Reasons are checked in order: disabled in config, no candidate plugin enabled,
                // last recorded failure, and otherwise "not hooked".
                String why = !configured(spec) ? "disabled in integrations.yml"
                        : enabledPlugin(spec.plugins()) == null ? String.join("/", spec.plugins()) + " not installed"
                        : failures.getOrDefault(spec.id(), "not hooked");
                state = raw("state-off").replace("<detail>", escape(why));
            }
            Text.sendPlain(sender, raw("status-line"), Text.ph("name", spec.display()), Text.phParsed("state", state));
        }
        String discordState = discord != null && discord.active()
                ? raw("state-on").replace("<detail>", escape(activeChannels() + " channel(s)"))
                : raw("state-off").replace("<detail>", "discord.enabled: false");
        Text.sendPlain(sender, raw("status-line"), Text.ph("name", "Discord"), Text.phParsed("state", discordState));
        fx(sender, true);
    }

    /**
     * Counts configured channels that resolve to a usable URL, not counting the "test" template
     * section.
     */
    private int activeChannels() {
        ConfigurationSection channels = config().getConfigurationSection("discord.channels");
        if (channels == null || discord == null) return 0;
        int count = 0;
        for (String key : channels.getKeys(false)) {
            if (!key.equals("test") && discord.channelUrl(key) != null) count++;
        }
        return count;
    }

    /** Escapes tag openers so the text is inserted literally into a parsed placeholder value. */
    private static String escape(String text) {
        // Only '<' is escaped, which is enough to stop any tag in the text from being parsed.
        return text == null ? "" : text.replace("<", "\\<");
    }

    private void fx(CommandSender sender, boolean success) {
        // Console and other non-player senders receive no sound. A failure sound plays lower in
        // pitch than a success sound.
        if (sender instanceof Player player) {
            Fx.sound(player, config().getString(success ? "sounds.success" : "sounds.error",
                    success ? "block.note_block.pling" : "block.note_block.bass"),
                    0.7f, success ? 1.6f : 0.8f);
        }
    }

    private List<String> complete(CommandSender sender, String[] args) {
        // "status" is only offered as a completion; the command treats any unknown first word as a
        // status request.
        if (args.length == 1) return List.of("status", "test");
        if (args.length == 2 && args[0].equalsIgnoreCase("test")) {
            ConfigurationSection channels = config().getConfigurationSection("discord.channels");
            if (channels == null) return List.of();
            List<String> names = new ArrayList<>(channels.getKeys(false));
            // "test" is a template section rather than a destination, so it is not offered as a
            // channel.
            names.remove("test");
            return names;
        }
        return List.of();
    }
}
