/*
 * Adds a "plugins" subcommand to the main command so operators and the console can search
 * Modrinth, list local jars and install one chosen version. onEnable builds the HTTP client, jar
 * installer and menus from config and registers the subcommand, and onDisable undoes this. Network
 * calls return futures, and each completion is moved back to the main thread through sync before
 * any message, sound or particle reaches the sender. A shared set of sender keys lets each sender
 * run at most one install at a time.
 */
package com.norsaria.modules.installer;

import com.norsaria.NorsaRia;
import com.norsaria.text.Text;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Plugin Installer.
 *
 * <p>Searches Modrinth and installs server plugins via {@code /core plugins},
 * either from an in-game menu or, for consoles, from plain-text results.
 */
public final class PluginInstallerModule extends com.norsaria.module.Module {

    /**
     * The same key is used to register and to remove the subcommand, so the two must stay equal.
     */
    private static final String SUB = "plugins";

    /**
     * Null until onEnable runs, which is why onDisable checks it before closing.
     */
    private ModrinthClient client;
    private JarInstaller installer;
    private InstallerMenus menus;

    /** Senders with an install running, so each can only start one download at a time. */
    private final Set<String> downloading = new HashSet<>();

    public PluginInstallerModule(NorsaRia plugin) {
        super(plugin, "installer");
    }

    @Override public String displayName() { return "Plugin Installer"; }
    @Override public String description() { return "Browse & install plugins from Modrinth"; }
    @Override public Material icon() { return Material.HOPPER; }

    @Override
    protected void onEnable() {
        // The timeout has a floor of 3 seconds: a configured 1 becomes 3, and a missing value
        // gives 15.
        int seconds = Math.max(3, config().getInt("timeout-seconds", 15));
        client = new ModrinthClient(config().getString("api-url", ModrinthClient.API), "NorsaRia/" + plugin.getPluginMeta().getVersion()
                + " (BuiltByBit)", Duration.ofSeconds(seconds));
        installer = new JarInstaller(this);
        menus = new InstallerMenus(this);

        plugin.mainCommand().addSub(SUB, config().getString("permission", "core.installer"),
                this::execute, this::complete);
    }

    @Override
    protected void onDisable() {
        plugin.mainCommand().removeSub(SUB);
        if (client != null) client.close();
        // Clearing matters because sync drops callbacks once the module is disabled, so the remove
        // in install's callback never runs for downloads still in flight.
        downloading.clear();
    }

    /* ---------------- Command ---------------- */

    private void execute(CommandSender sender, String label, String[] args) {
        if (!config().getBoolean("enabled", true)) {
            error(sender, "disabled");
            return;
        }
        // Only players without op are refused; the console and other non-player senders pass this
        // check.
        if (config().getBoolean("op-and-console-only", true)
                && sender instanceof Player player && !player.isOp()) {
            error(sender, "op-only");
            return;
        }
        // No argument means browse, and the subcommand is matched case-insensitively.
        String sub = args.length == 0 ? "browse" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "browse" -> {
                if (sender instanceof Player player) menus.browse(player, null, 0);
                else consoleSearch(sender, null);
            }
            case "search" -> {
                if (args.length < 2) {
                    error(sender, "usage-search", Text.ph("label", label));
                    return;
                }
                // Everything after the subcommand becomes the query, so "search world edit"
                // searches "world edit"; the query is then cut to 64 characters.
                String query = String.join(" ", List.of(args).subList(1, args.length));
                if (query.length() > 64) query = query.substring(0, 64);
                if (sender instanceof Player player) menus.browse(player, query, 0);
                else consoleSearch(sender, query);
            }
            case "installed", "list" -> listInstalled(sender);
            case "install" -> {
                if (args.length < 2) {
                    error(sender, "usage-install", Text.ph("label", label));
                    return;
                }
                // Only the second argument is read as the slug; any further words are ignored.
                installBySlug(sender, args[1]);
            }
            default -> {
                // Any subcommand not matched above, including "help", prints the configured help
                // lines.
                for (String line : config().getStringList("messages.help")) {
                    Text.sendPlain(sender, line, Text.ph("label", label));
                }
            }
        }
    }

    private List<String> complete(CommandSender sender, String[] args) {
        // Suggestions are offered only for the first argument and are not narrowed by what has
        // been typed.
        if (args.length == 1) return List.of("search", "installed", "install", "help");
        return List.of();
    }

    /** Plain-text search results for consoles, which cannot use inventories. */
    private void consoleSearch(CommandSender sender, String query) {
        msg(sender, "searching");
        // A null query means browsing, and the page size is capped at 15 for chat: a page size of
        // 28 gives 15, while 10 stays 10.
        client.search(query, gameVersion(), sortIndex(query), 0, Math.min(15, pageSize()))
                .whenComplete((page, error) -> sync(() -> {
                    if (error != null) {
                        failed(sender, error);
                        return;
                    }
                    // Installed keys are read once per result page, not once per hit.
                    List<String> installed = installer.installedKeys();
                    msg(sender, "console-results",
                            Text.ph("total", Format.number(page.total())),
                            Text.ph("version", gameVersion()));
                    for (ModrinthClient.Hit hit : page.hits()) {
                        boolean present = JarInstaller.isInstalled(installed, hit);
                        Text.sendPlain(sender, raw("console-entry"),
                                Text.ph("title", hit.title()),
                                Text.ph("slug", hit.slug()),
                                Text.ph("author", hit.author()),
                                Text.ph("downloads", Format.compact(hit.downloads())),
                                Text.phParsed("status", raw(present ? "status-installed" : "status-available")));
                    }
                }));
    }

    private void installBySlug(CommandSender sender, String raw) {
        // Every character outside letters, digits, underscore and hyphen is removed, so
        // "world/edit!" becomes "worldedit". If nothing is left, a usage error is shown with the
        // fixed label "core plugins", because the typed label is not passed in here.
        String slug = raw.replaceAll("[^A-Za-z0-9_-]", "");
        if (slug.isEmpty()) {
            error(sender, "usage-install", Text.ph("label", "core plugins"));
            return;
        }
        msg(sender, "searching");
        // Versions are filtered on the remote side by the configured loaders and the game version,
        // then narrowed locally by pickVersion.
        client.versions(slug, loaders(), gameVersion()).whenComplete((versions, error) -> sync(() -> {
            if (error != null) {
                failed(sender, error);
                return;
            }
            ModrinthClient.Version version = pickVersion(versions);
            if (version == null) {
                error(sender, "no-version",
                        Text.ph("title", slug), Text.ph("version", gameVersion()));
                return;
            }
            // No search hit exists on this path, so the slug fills the first three fields, the
            // author is "?" and downloads are zero. Messages that print the title therefore show
            // the slug.
            install(sender, new ModrinthClient.Hit(slug, slug, slug, "?", 0L, "", List.of()), version);
        }));
    }

    /* ---------------- Install ---------------- */

    /**
     * Installs one chosen version.
     *
     * @param sender who is installing, kept for feedback
     * @param hit the project being installed
     * @param version the exact version chosen
     */
    void install(CommandSender sender, ModrinthClient.Hit hit, ModrinthClient.Version version) {
        // Players are keyed by UUID, while every non-player sender shares the single key
        // "console".
        String who = sender instanceof Player player ? player.getUniqueId().toString() : "console";
        // add returns false when the key is already present, which blocks a second install until
        // the first one's callback removes it.
        if (!downloading.add(who)) {
            error(sender, "busy");
            return;
        }
        msg(sender, "downloading",
                Text.ph("title", hit.title()),
                Text.ph("version", version.number()),
                Text.ph("size", InstallerMenus.formatSize(version.file().size())));
        if (sender instanceof Player player) play(player, "download");

        installer.install(client, version).whenComplete((result, error) -> sync(() -> {
            // The key is removed before the error check, so a failed download also frees the
            // sender to try again.
            downloading.remove(who);
            if (error != null) {
                failed(sender, error);
                return;
            }
            msg(sender, "installed",
                    Text.ph("title", hit.title()),
                    Text.ph("file", result.file().getFileName().toString()),
                    Text.ph("size", InstallerMenus.formatSize(result.bytes())));
            msg(sender, "restart-hint");
            plugin.getLogger().info(sender.getName() + " installed "
                    + result.file().getFileName() + " from Modrinth (" + hit.slug()
                    + " " + version.number() + ")");
            // The player may have logged off during the download, so effects run only if they are
            // still online. The chat messages above are sent either way.
            if (sender instanceof Player online && online.isOnline()) {
                play(online, "success");
                Fx.burst(online.getLocation().add(0, 1, 0), Particle.HAPPY_VILLAGER, 30, 0.15);
                Fx.dustRing(online.getLocation().add(0, 0.2, 0),
                        Color.fromRGB(0x22C55E), 1.0, 28);
            }
        }));
    }

    /* ---------------- Installed ---------------- */

    void listInstalled(CommandSender sender) {
        List<File> jars = installer.jars();
        msg(sender, "installed-header",
                Text.ph("count", jars.size()),
                Text.ph("loaded", Bukkit.getPluginManager().getPlugins().length));
        for (File jar : jars) {
            Text.sendPlain(sender, raw("installed-entry"),
                    Text.ph("file", jar.getName()),
                    Text.ph("size", InstallerMenus.formatSize(jar.length())));
        }
        if (sender instanceof Player player) play(player, "click");
    }

    /* ---------------- Helpers ---------------- */

    ModrinthClient client() {
        return client;
    }

    JarInstaller installer() {
        return installer;
    }

    int pageSize() {
        // Clamped to 1–28: a configured 50 gives 28, and 0 gives 1.
        return Math.max(1, Math.min(28, config().getInt("page-size", 28)));
    }

    String gameVersion() {
        String configured = config().getString("game-version", "auto");
        // A missing, blank or "auto" setting uses the running server's version.
        return configured == null || configured.isBlank() || configured.equalsIgnoreCase("auto")
                ? Bukkit.getMinecraftVersion() : configured;
    }

    /**
     * Browsing with no text uses "sort" (default downloads); a real query uses "search-sort"
     * (default relevance).
     */
    String sortIndex(String query) {
        if (query == null || query.isBlank()) {
            return config().getString("sort", "downloads");
        }
        return config().getString("search-sort", "relevance");
    }

    List<String> loaders() {
        List<String> loaders = config().getStringList("loaders");
        // An empty or missing loader list falls back to paper alone.
        return loaders.isEmpty() ? List.of("paper") : loaders;
    }

    /** First acceptable version, honouring the release preference. */
    ModrinthClient.Version pickVersion(List<ModrinthClient.Version> versions) {
        if (versions == null || versions.isEmpty()) return null;
        // With prefer-release on, the first release wins: [beta, release] yields the release. If
        // there is no release, allow-beta decides between null and the first entry, so [beta,
        // alpha] yields the beta. With prefer-release off, the first entry is always returned.
        if (config().getBoolean("prefer-release", true)) {
            for (ModrinthClient.Version version : versions) {
                if ("release".equalsIgnoreCase(version.type())) return version;
            }
            if (!config().getBoolean("allow-beta", true)) return null;
        }
        return versions.get(0);
    }

    void sync(Runnable task) {
        // The plugin must be enabled before scheduling, because the Bukkit scheduler rejects tasks
        // from a disabled plugin. The module is checked again when the task runs, since it may
        // have been disabled in the meantime.
        if (!plugin.isEnabled()) return;
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (isEnabled()) task.run();
        });
    }

    void failed(CommandSender sender, Throwable error) {
        Throwable cause = error;
        // Strips CompletionException and ExecutionException wrappers, layer by layer, until a
        // wrapper with no cause or a different exception is reached.
        while ((cause instanceof CompletionException
                || cause instanceof ExecutionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof JarInstaller.InstallException install) {
            // Installer failures pick a message key built from their own key, for example key "x"
            // selects "error-x", with the message (or empty text) as detail.
            error(sender, "error-" + install.key, Text.ph("detail",
                    install.getMessage() == null ? "" : install.getMessage()));
            return;
        }
        // When the exception has no message, its class name is shown instead. The stack trace is
        // logged only at FINE level.
        String detail = cause.getMessage() == null
                ? cause.getClass().getSimpleName() : cause.getMessage();
        error(sender, "request-failed", Text.ph("detail", detail));
        plugin.getLogger().log(Level.FINE, "Modrinth request failed", cause);
    }

    /** Sends an error line and the configured error cue. */
    void error(CommandSender sender, String key, TagResolver... placeholders) {
        msg(sender, key, placeholders);
        if (sender instanceof Player player && player.isOnline()) play(player, "error");
    }

    void play(Player player, String name) {
        // "sounds.<name>" may be a section with sound, volume and pitch, or a plain sound string
        // played at volume 1 and pitch 1.
        ConfigurationSection section = config().getConfigurationSection("sounds." + name);
        if (section != null) {
            Fx.sound(player, section.getString("sound"),
                    (float) section.getDouble("volume", 1.0),
                    (float) section.getDouble("pitch", 1.0));
        } else {
            Fx.sound(player, config().getString("sounds." + name), 1f, 1f);
        }
    }
}
