/*
 * Takes orders from the website over a webhook listener and/or a polling client, checks them
 * against a rules snapshot rebuilt from the config, and hands them to the delivery code. Orders
 * still pending are retried on a timer and when their player joins. onEnable builds storage,
 * delivery and menu, loads settings, registers /store, and then starts the transports and the
 * retry timer. A reload stops the transports before re-reading the config. Storage calls finish
 * off the main thread, so each result goes back through sync before it touches players or sends
 * messages.
 */
package com.norsaria.modules.store;

import com.norsaria.NorsaRia;
import com.norsaria.command.CoreCommand;
import com.norsaria.compat.Compat;
import com.norsaria.text.Text;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.scheduler.BukkitTask;

/**
 * The website store module: delivers purchases made on your website to
 * players on your server.
 *
 * <p>Orders reach the server through one of two transports (both can run at once):
 * <ul>
 *   <li><b>Webhook</b> - a built-in HTTP listener your website sends orders to.</li>
 *   <li><b>Polling</b> - the plugin calls your website's API on an interval.</li>
 * </ul>
 * Both require a shared secret of at least 16 characters.
 *
 * <p>Orders that can't be delivered right away stay pending in storage and are
 * retried periodically and when the player joins.
 *
 * <p>Commands: {@code /store} opens the catalogue GUI; {@code /store link}
 * sends the website link; {@code /store help} lists the rest. Admin
 * subcommands require the configured {@code admin-permission}.
 */
public final class StoreModule extends com.norsaria.module.Module implements Listener {

    /**
     * Compared case-insensitively in ensureSecret, so "change-me" is also replaced by a generated
     * secret.
     */
    private static final String PLACEHOLDER_SECRET = "CHANGE-ME";
    /**
     * These subcommands are refused in execute without the admin permission, and they are offered
     * by the tab-completer only to admins.
     */
    private static final List<String> ADMIN_SUBS = List.of(
            "pending", "history", "test", "resend", "cancel", "status", "reload");

    /* fresh each reload - async threads read one self-consistent snapshot; */
    /* the hot path never touches the config file */
    private volatile OrderParser.Rules rules =
            new OrderParser.Rules(Map.of(), Pattern.compile("^$"), 1, 1, false, 0);

    /**
     * Set once in onEnable, with its tables created right away; every command and listener below
     * assumes it exists.
     */
    private OrderStorage storage;
    private StoreDelivery delivery;
    private StoreMenu menu;
    /**
     * Non-null only while a listener started successfully; stopNetwork clears it, and status reads
     * it to report the transport as on.
     */
    private WebhookServer webhook;
    /**
     * Reason the webhook did not start, shown by /store status; reset to null at the start of each
     * startNetwork.
     */
    private String webhookError;
    /**
     * Replaced on reload while other threads may read it, so onDelivered and status copy it into a
     * local before use.
     */
    private PollingClient poller;
    private String pollingError;
    /**
     * Kept so startRetryTask can cancel the previous timer before scheduling a new one, leaving
     * exactly one retry loop after reloads.
     */
    private BukkitTask retryTask;

    /**
     * Marks fireworks spawned for deliveries so onFireworkDamage can recognise them.
     */
    private NamespacedKey fireworkKey;

    /* ids known to the tab-completer; seeded from the database on enable */
    private final Deque<String> recentIds = new ArrayDeque<>();

    public StoreModule(NorsaRia plugin) {
        super(plugin, "store");
    }

    @Override
    public String displayName() {
        return "Website Store";
    }

    @Override
    public String description() {
        return "Instant in-game delivery of ranks, keys and money bought on your website";
    }

    @Override
    public Material icon() {
        return Material.EMERALD;
    }

    @Override
    protected void onEnable() {
        // Storage, delivery and menu are built before loadSettings and the command, because the
        // executor, completer and network hooks all call into them.
        this.fireworkKey = plugin.key("store_firework");
        this.storage = new OrderStorage(plugin.database());
        storage.createTables();
        this.delivery = new StoreDelivery(this);
        this.menu = new StoreMenu(this);

        // Rules must be loaded before startNetwork, since transports that accept orders
        // immediately read the rules snapshot.
        loadSettings();
        listen(this);

        // A blank value or "none" leaves /store without a permission, so everyone can open the
        // store; any other value is required to run it.
        String permission = config().getString("permission", "");
        CoreCommand command = command("store")
                .aliases(config().getStringList("aliases").toArray(String[]::new))
                .description("Open the server store")
                .executor(this::execute)
                .completer(this::complete);
        if (permission != null && !permission.isBlank() && !permission.equalsIgnoreCase("none")) {
            command.permission(permission);
        }
        command.register();

        startNetwork();
        startRetryTask();

        /* seed the id-suggestion cache so admin ids are tab-completable **/
        /* immediately after a restart */
        storage.recentIds(100).thenAccept(ids -> {
            synchronized (recentIds) {
                ids.forEach(recentIds::addLast);
            }
        });
    }

    @Override
    protected void onDisable() {
        // Transports go first so no new order arrives while the module is shutting down.
        stopNetwork();
        /* don't leave anyone staring at a store that no longer exists **/
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only players whose open top inventory belongs to the store menu are closed; other
            // open inventories are left alone.
            if (Compat.topInventory(player).getHolder() instanceof StoreMenu.Holder) {
                player.closeInventory();
            }
        }
    }

    /** Stops/restarts the network side to pick up new settings. */
    private void reloadStore() {
        // The old transports stop before the config is re-read, so nothing keeps serving with the
        // previous secret or port. startRetryTask then cancels the old timer and applies the new
        // period.
        stopNetwork();
        reloadConfig();
        loadSettings();
        startNetwork();
        startRetryTask();
    }

    /** Re-reads the config into the immutable {@link #rules} snapshot. */
    private void loadSettings() {
        // Runs first so the config holds a usable secret before startNetwork reads it.
        ensureSecret();

        // Passed to every package loaded below as its fallback link.
        String fallbackStore = storeUrl();
        Map<String, StorePackage> packages = new LinkedHashMap<>();
        ConfigurationSection section = config().getConfigurationSection("packages");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection s = section.getConfigurationSection(key);
                /* package ids are matched in lowercase **/
                String id = key.toLowerCase(Locale.ROOT);
                // Keys that are plain values rather than sections are skipped without a warning.
                if (s == null) continue;
                if (!StorePackage.ID.matcher(id).matches()) {
                    log(Level.WARNING, "Skipping package '" + key
                            + "': ids may only use a-z, 0-9, _ . -");
                    continue;
                }
                // LinkedHashMap keeps the config's order for listings and tab-completion. Two keys
                // that differ only in case lower to the same id, and the later one replaces the
                // earlier.
                packages.put(id, StorePackage.load(id, s, fallbackStore));
            }
        }

        Pattern playerName;
        try {
            /* the default allows an optional . or * prefix used by Bedrock usernames **/
            playerName = Pattern.compile(config().getString(
                    "player-name-pattern", "^[.*]?[A-Za-z0-9_]{1,16}$"));
        } catch (PatternSyntaxException e) {
            log(Level.WARNING, "player-name-pattern is not a valid regex, using the default.");
            playerName = Pattern.compile("^[.*]?[A-Za-z0-9_]{1,16}$");
        }

        // Built fully first and then published with one volatile write, so async readers see
        // either the old rules or the new ones, never a mix. Each limit is clamped to at least 1:
        // for example max-quantity 0 becomes 1.
        this.rules = new OrderParser.Rules(
                Collections.unmodifiableMap(packages),
                playerName,
                Math.max(1, config().getInt("max-quantity", 64)),
                Math.max(1, config().getInt("max-packages-per-order", 20)),
                config().getBoolean("allow-raw-commands", false),
                Math.max(1, config().getInt("max-raw-commands", 10)));
    }

    /**
     * A store with a blank or placeholder secret can't verify anything, so a
     * random one is generated and saved to the config file to copy into the
     * website. A real secret is never touched.
     */
    private void ensureSecret() {
        String secret = config().getString("secret", "");
        // A null, blank or placeholder value counts as missing. Any other value is kept, even if
        // it is too short for startNetwork to accept.
        if (secret == null || secret.isBlank() || secret.equalsIgnoreCase(PLACEHOLDER_SECRET)) {
            // Saved immediately, so the same secret survives restarts and can be copied into the
            // website.
            config().set("secret", Signatures.randomSecret());
            saveConfig();
            log(Level.INFO, "Generated a random store secret in plugins/" + plugin.getName()
                    + "/modules/store.yml - copy it into your website's config (keep it private!).");
        }
    }

    private String secret() {
        return config().getString("secret", "").trim();
    }

    /** Brings up every enabled transport. Failures are recorded, not thrown. */
    private void startNetwork() {
        webhookError = null;
        pollingError = null;
        // Trimmed before the length check, so surrounding spaces do not count toward the
        // 16-character minimum.
        String secret = secret();
        // Both transports share this check. A short secret blocks each enabled transport but does
        // not stop the module.
        boolean weak = secret.length() < 16;

        /* 1. the built-in webhook listener (the website initiates) **/
        ConfigurationSection web = config().getConfigurationSection("webhook");
        // A missing section or missing enabled flag means the webhook stays off, and no error is
        // recorded.
        if (web != null && web.getBoolean("enabled", false)) {
            if (weak) {
                webhookError = "secret is shorter than 16 characters";
            } else {
                WebhookServer.Settings settings = WebhookServer.Settings.load(web);
                WebhookServer server = new WebhookServer(this, settings, secret);
                // The webhook field is assigned only after start() returns, so a failed bind
                // leaves it null and status shows the recorded error.
                try {
                    server.start();
                    this.webhook = server;
                    log(Level.INFO, "Store webhook listening on " + server.address());
                } catch (Exception e) {
                    webhookError = "could not bind " + settings.host()
                            + ":" + settings.port() + " (" + e.getMessage() + ")";
                }
            }
            if (webhookError != null) {
                log(Level.WARNING, "Store webhook NOT started: " + webhookError);
            }
        }

        /* 2. polling against the website's API (the plugin initiates) **/
        ConfigurationSection poll = config().getConfigurationSection("polling");
        if (poll != null && poll.getBoolean("enabled", false)) {
            // Settings are loaded before the checks so the empty api-url test below can read them.
            PollingClient.Settings settings = PollingClient.Settings.load(poll);
            if (weak) {
                pollingError = "secret is shorter than 16 characters";
            } else if (settings.apiUrl().isEmpty()) {
                pollingError = "polling.api-url is empty";
            } else {
                PollingClient client = new PollingClient(this, settings, secret);
                // start() reports failure as a returned message instead of throwing; null means it
                // is running.
                pollingError = client.start();
                if (pollingError == null) {
                    this.poller = client;
                    log(Level.INFO, "Store polling " + settings.apiUrl()
                            + " every " + settings.intervalSeconds() + "s");
                } else {
                    // A client that failed to start is stopped anyway, to release whatever it set
                    // up before failing.
                    client.stop();
                }
            }
            if (pollingError != null) {
                log(Level.WARNING, "Store polling NOT started: " + pollingError);
            }
        }
    }

    /** Tears down every transport (module disable / {@code /store reload}). */
    private void stopNetwork() {
        // Both references are cleared afterwards, so a later status or onDelivered sees the
        // transports as off.
        if (webhook != null) webhook.stop();
        if (poller != null) poller.stop();
        webhook = null;
        poller = null;
    }

    private void startRetryTask() {
        if (retryTask != null) retryTask.cancel();
        // The retry interval is read in seconds, floored at 5, and multiplied by 20 to get ticks:
        // 30 gives 600 ticks and 2 gives 100. The first run comes 100 ticks after scheduling.
        long period = Math.max(5, config().getLong("delivery.retry-seconds", 30)) * 20L;
        retryTask = timer(this::retryPending, 100L, period);
    }

    /** Retries delivery of pending orders. */
    private void retryPending() {
        // Fetches at most 500 pending orders asynchronously, then hands each one to tryDeliver on
        // the main thread.
        storage.pending(500).thenAccept(orders ->
                sync(() -> orders.forEach(delivery::tryDeliver)));
    }

    /* ------------------------------------------------------------- access */

    OrderParser.Rules rules() {
        return rules;
    }

    OrderStorage storage() {
        return storage;
    }

    NamespacedKey fireworkKey() {
        return fireworkKey;
    }

    String storeUrl() {
        return config().getString("store-url", "https://example.com/store");
    }

    /* ----------------------------------------------------- network hooks */

    /** Called when a transport accepts an order. */
    void onReceived(StoreOrder order) {
        // The id is remembered before delivery starts, so admins can tab-complete it for resend or
        // cancel at once.
        remember(order.id());
        delivery.submit(order);
    }

    /** Reports a delivered polled order back to the polling client. */
    void onDelivered(StoreOrder order) {
        // Only orders whose source is "poll" are reported back; webhook and test orders need no
        // acknowledgement. The local copy guards against a reload clearing the field between the
        // check and the call.
        PollingClient client = poller;
        if ("poll".equals(order.source()) && client != null) {
            client.delivered(order.id());
        }
    }

    /* -------------------------------------------------- scheduling basics */

    boolean sync(Runnable runnable) {
        // Returns false without running when the plugin is disabled or the scheduler rejects the
        // task. On the main thread it runs inline, so callers must not assume the work is
        // deferred.
        if (!plugin.isEnabled()) return false;
        if (Bukkit.isPrimaryThread()) {
            runnable.run();
            return true;
        }
        try {
            Bukkit.getScheduler().runTask(plugin, runnable);
            return true;
        } catch (IllegalPluginAccessException e) {
            return false;
        }
    }

    void runLater(Runnable runnable, long ticks) {
        if (!plugin.isEnabled()) return;
        // The module's enabled state is checked again when the task fires, because the module can
        // be disabled while the delay is still running.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (isEnabled()) {
                runnable.run();
            }
        }, ticks);
    }

    void log(Level level, String message) {
        plugin.getLogger().log(level, "[Store] " + message);
    }

    void play(Player player, String name) {
        // Each sound lives under sounds.<name>; a missing section means no sound, and missing
        // volume or pitch default to 1.0.
        ConfigurationSection section = config().getConfigurationSection("sounds." + name);
        if (section != null) {
            Fx.sound(player, section.getString("sound"),
                    (float) section.getDouble("volume", 1.0),
                    (float) section.getDouble("pitch", 1.0));
        }
    }

    /**
     * Sends the message to any sender, but plays the error sound only to players.
     */
    private void error(CommandSender sender, String key, TagResolver... placeholders) {
        msg(sender, key, placeholders);
        if (sender instanceof Player player) {
            play(player, "error");
        }
    }

    /**
     * The store link as a chat component: clickable, with a hover showing the
     * URL. Falls back to the store URL when the given one isn't http(s).
     */
    void sendLink(CommandSender sender, String url, StorePackage pkg) {
        // Null and non-http(s) links are replaced with the configured store URL, so the click
        // event only ever opens a web address.
        if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) {
            url = storeUrl();
        }
        String finalUrl = url;
        Component link = Text.parse(raw("link-text"))
                .clickEvent(ClickEvent.openUrl(finalUrl))
                .hoverEvent(HoverEvent.showText(Text.parse(raw("link-hover"),
                        Text.ph("url", finalUrl))));

        // The package name and price are parsed as formatting, and they are empty strings when no
        // package is given. The message key then switches between the general link and a package
        // link.
        TagResolver[] ph = {
                Text.ph("link", link),
                Text.ph("url", finalUrl),
                Text.phParsed("package", pkg == null ? "" : pkg.name()),
                Text.phParsed("price", pkg == null ? "" : pkg.price()),
        };
        msg(sender, pkg == null ? "store-link" : "package-link", ph);
    }

    private void remember(String id) {
        synchronized (recentIds) {
            recentIds.remove(id);
            recentIds.addFirst(id);
            while (recentIds.size() > 100) {
                recentIds.removeLast();
            }
        }
    }

    /* ---------------------------------------------------------- listeners */

    /** A player just logged in: complete any orders that were waiting. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        runLater(() -> {
            // Re-checks that the player is online after the delay; the existing note covers
            // leaving during it.
            if (!player.isOnline()) return; /* left within the join delay **/
            // Pending orders are matched by uuid and by name, so orders placed under a name before
            // the uuid was known are also found.
            storage.pendingFor(player.getUniqueId(), player.getName()).thenAccept(orders ->
                    sync(() -> {
                        // Checked again on the main thread, because the player may log off while
                        // the query runs.
                        if (orders.isEmpty() || !player.isOnline()) return;
                        msg(player, "join-pending", Text.ph("count", orders.size()));
                        orders.forEach(delivery::tryDeliver);
                    }));
        }, Math.max(1L, config().getLong("delivery.join-delay-ticks", 40L)));
    }

    /**
     * Our celebration fireworks are marked in their persistent data, so they
     * can never damage anyone.
     */
    @EventHandler(ignoreCancelled = true)
    public void onFireworkDamage(EntityDamageByEntityEvent event) {
        // Only fireworks carrying the module's key as a byte flag are affected; all other firework
        // damage goes through.
        if (event.getDamager() instanceof Firework firework
                && firework.getPersistentDataContainer()
                .has(fireworkKey, PersistentDataType.BYTE)) {
            event.setCancelled(true);
        }
    }

    /* -------------------------------------------------------- /store CMD */

    private boolean admin(CommandSender sender) {
        // Read on every check, so a changed admin-permission takes effect after a reload without
        // re-registering anything.
        return sender.hasPermission(config().getString("admin-permission", "core.store.admin"));
    }

    private void execute(CommandSender sender, String label, String[] args) {
        // With no arguments a player gets the catalogue menu, while the console, which cannot open
        // inventories, gets the help text.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                menu.open(player);
            } else {
                help(sender, label);
            }
            return;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        // The permission gate runs before the switch, so none of the admin handlers below check
        // permission themselves.
        if (ADMIN_SUBS.contains(sub) && !admin(sender)) {
            error(sender, "no-permission");
            return;
        }

        switch (sub) {
            case "link", "website" -> {
                sendLink(sender, storeUrl(), null);
                if (sender instanceof Player player) play(player, "link");
            }
            case "pending" -> pending(sender);
            case "history" -> history(sender, label, args);
            case "test" -> test(sender, label, args);
            case "resend" -> resend(sender, label, args);
            case "cancel" -> cancel(sender, label, args);
            case "status" -> status(sender);
            case "reload" -> {
                // The time measured covers only reloadStore; the status output that follows is not
                // counted.
                long start = System.currentTimeMillis();
                reloadStore();
                msg(sender, "reloaded",
                        Text.ph("time", System.currentTimeMillis() - start),
                        Text.ph("packages", rules.packages().size()));
                status(sender);
                if (sender instanceof Player player) play(player, "success");
            }
            default -> help(sender, label);
        }
    }

    private void help(CommandSender sender, String label) {
        for (String line : config().getStringList("messages.help")) {
            Text.sendPlain(sender, line, Text.ph("label", label));
        }
        // Admin help lines are appended only for senders with the admin permission.
        if (admin(sender)) {
            for (String line : config().getStringList("messages.help-admin")) {
                Text.sendPlain(sender, line, Text.ph("label", label));
            }
        }
    }

    /** {@code /store pending}: orders still waiting for delivery. */
    private void pending(CommandSender sender) {
        int limit = Math.max(1, config().getInt("pending-limit", 15));
        // The total count and the page of orders come from two separate queries, so the header's
        // count can differ slightly from what is listed if orders change in between.
        storage.countPending().thenAccept(count ->
                storage.pending(limit).thenAccept(orders -> sync(() -> {
                    if (orders.isEmpty()) {
                        msg(sender, "pending-none");
                        return;
                    }
                    msg(sender, "pending-header",
                            Text.ph("count", count),
                            Text.ph("shown", orders.size()));

                    long now = System.currentTimeMillis();
                    for (StoreOrder order : orders) {
                        Text.sendPlain(sender, raw("pending-entry"),
                                Text.ph("id", order.id()),
                                Text.ph("player", order.who()),
                                Text.phParsed("packages", delivery.packagesMini(order)),
                                Text.ph("source", order.source()),
                                Text.ph("age", Format.time((now - order.receivedAt()) / 1000L)),
                                Text.phParsed("online",
                                        raw(isOnline(order) ? "online" : "offline")));
                    }
                })));
    }

    /** {@code /store history <player|uuid>}: the order history for one customer. */
    private void history(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            error(sender, "usage-history", Text.ph("label", label));
            return;
        }
        String target = args[1];
        // A target that parses as a UUID is looked up by uuid alone, with name left null.
        // Otherwise the text is used as the name, plus the cached player's uuid when the server
        // knows one.
        UUID uuid = OrderParser.uuid(target);
        String name = uuid == null ? target : null;
        if (uuid == null) {
            OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(target);
            if (cached != null) uuid = cached.getUniqueId();
        }

        int limit = Math.max(1, config().getInt("history-limit", 10));
        storage.history(name, uuid, limit).thenAccept(orders -> sync(() -> {
            if (orders.isEmpty()) {
                msg(sender, "history-none", Text.ph("player", target));
                return;
            }
            msg(sender, "history-header", Text.ph("player", target), Text.ph("shown", orders.size()));
            SimpleDateFormat date = dateFormat();
            for (StoreOrder order : orders) {
                // Shows the delivery time when one is set (greater than 0), otherwise the time the
                // order was received.
                String when = date.format(new Date(order.deliveredAt() > 0
                        ? order.deliveredAt() : order.receivedAt()));
                Text.sendPlain(sender, raw("history-entry"),
                        Text.ph("id", order.id()),
                        Text.phParsed("status", raw("status-" + order.status())),
                        Text.phParsed("packages", delivery.packagesMini(order)),
                        Text.ph("source", order.source()),
                        Text.ph("date", when),
                        Text.ph("error", order.error() == null ? "" : order.error()));
            }
        }));
    }

    /**
     * {@code /store test <player> <package> [quantity]}: creates a test order,
     * stores it and delivers it like a real one.
     */
    private void test(CommandSender sender, String label, String[] args) {
        if (args.length < 3) {
            error(sender, "usage-test", Text.ph("label", label));
            return;
        }
        String target = args[1];
        UUID uuid = OrderParser.uuid(target);
        // A UUID argument finds an online player by uuid, any other argument by exact name. When
        // the target is online, its real name and uuid replace what was typed.
        Player online = uuid != null ? Bukkit.getPlayer(uuid) : Bukkit.getPlayerExact(target);
        // Name ends up null only when the argument was a UUID and that player is offline; the
        // order is then keyed by uuid alone and the name check below is skipped.
        String name = online != null ? online.getName() : (uuid == null ? target : null);
        if (online != null) uuid = online.getUniqueId();

        if (name != null && !rules.playerName().matcher(name).matches()) {
            error(sender, "invalid-player", Text.ph("player", target));
            return;
        }

        StorePackage pkg = rules.packages().get(args[2].toLowerCase(Locale.ROOT));
        if (pkg == null) {
            error(sender, "unknown-package", Text.ph("package", args[2]),
                    Text.ph("packages", String.join(", ", rules.packages().keySet())));
            return;
        }

        int quantity = 1;
        if (args.length >= 4) {
            // The limit is the smaller of the global and per-package maximums: with 64 and 10,
            // "15" is rejected while "10" passes. Non-numeric input becomes -1 and fails the same
            // check.
            int max = Math.min(rules.maxQuantity(), pkg.maxQuantity());
            try {
                quantity = Integer.parseInt(args[3]);
            } catch (NumberFormatException e) {
                quantity = -1;
            }
            if (quantity < 1 || quantity > max) {
                error(sender, "invalid-quantity", Text.ph("max", max));
                return;
            }
        }

        // The id is "test-", the current milliseconds in base 36, a dash, and a random number
        // below 46656, which is 36^3. That last part is therefore one to three base-36 digits, for
        // example "zzz" for 46655.
        String id = "test-" + Long.toString(System.currentTimeMillis(), 36)
                + "-" + Integer.toString(ThreadLocalRandom.current().nextInt(46656), 36);
        StoreOrder order = new StoreOrder(id, "test", name, uuid,
                List.of(new StoreOrder.Line(pkg.id(), quantity)), List.of(),
                System.currentTimeMillis(), 0L, "pending", null);

        int finalQuantity = quantity;
        // The order is delivered only after the insert succeeds, so every test delivery has a
        // stored row that retries and history can find.
        storage.insert(order).thenAccept(inserted -> sync(() -> {
            if (!inserted) { /* the order could not be stored **/
                error(sender, "test-failed");
                return;
            }
            remember(id);
            log(Level.INFO, sender.getName() + " created test order " + id
                    + " (" + StoreDelivery.summary(order) + ") for " + order.who());

            // Tells the admin the order will wait when the package needs its player online and the
            // target is not; tryDeliver is still called either way.
            boolean waits = pkg.requireOnline() && online == null;
            msg(sender, waits ? "test-queued" : "test-created",
                    Text.ph("id", id), Text.ph("player", order.who()),
                    Text.phParsed("package", pkg.name()), Text.ph("quantity", finalQuantity));
            if (sender instanceof Player player) play(player, "success");

            delivery.tryDeliver(order);
        }));
    }

    /**
     * {@code /store resend <id> [confirm]}: re-queues an order. A previously
     * delivered order must be explicitly confirmed, so it isn't granted twice
     * by accident.
     */
    private void resend(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            error(sender, "usage-resend", Text.ph("label", label));
            return;
        }
        String id = args[1];
        boolean confirmed = args.length >= 3 && args[2].equalsIgnoreCase("confirm");

        // The confirm word is compared case-insensitively. Without it, a delivered order only
        // produces the confirmation prompt and nothing is changed.
        storage.find(id).thenAccept(order -> sync(() -> {
            if (order == null) {
                error(sender, "order-not-found", Text.ph("id", id));
                return;
            }
            if ("delivered".equals(order.status()) && !confirmed) {
                msg(sender, "resend-confirm",
                        Text.ph("id", order.id()), Text.ph("label", label),
                        Text.ph("player", order.who()),
                        Text.phParsed("packages", delivery.packagesMini(order)));
                return;
            }

            // Storage is re-queued before delivery is attempted, so the stored status already says
            // pending when tryDeliver runs.
            storage.requeue(order.id()).thenAccept(ok -> sync(() -> {
                if (!ok) { /* the row moved underneath us **/
                    error(sender, "order-not-found", Text.ph("id", id));
                    return;
                }
                log(Level.INFO, sender.getName() + " re-queued order " + order.id()
                        + " for " + order.who());
                // A local pending copy matches the re-queued row, because the order loaded by find
                // still carries its old status.
                StoreOrder requeued = order.withStatus("pending");
                msg(sender, isOnline(requeued) ? "resent" : "resent-queued",
                        Text.ph("id", order.id()), Text.ph("player", order.who()));
                if (sender instanceof Player player) play(player, "success");
                delivery.tryDeliver(requeued);
            }));
        }));
    }

    /** {@code /store cancel <id>}: cancels an order. */
    private void cancel(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            error(sender, "usage-cancel", Text.ph("label", label));
            return;
        }
        String id = args[1];
        // Success depends only on what storage.cancel reports; this command does not check the
        // order's status itself.
        storage.cancel(id).thenAccept(ok -> sync(() -> {
            if (!ok) {
                error(sender, "cancel-failed", Text.ph("id", id));
                return;
            }
            log(Level.INFO, sender.getName() + " cancelled order " + id);
            msg(sender, "cancelled", Text.ph("id", id));
            if (sender instanceof Player player) play(player, "success");
        }));
    }

    /** {@code /store status}: the health check - transport, queue, catalogue. */
    private void status(CommandSender sender) {
        String webhookState;
        // Error texts are escaped before insertion so any angle brackets in them are not parsed as
        // formatting tags.
        if (webhook != null) {
            webhookState = raw("state-on").replace("<detail>", webhook.address());
        } else if (webhookError != null) {
            webhookState = raw("state-error").replace("<detail>", escape(webhookError));
        } else {
            webhookState = raw("state-off");
        }

        /* snapshot once: a reload can swap the instance **/
        PollingClient client = poller;
        String pollState;
        if (client != null) {
            // A last-success value of 0 means the client has never succeeded and shows as "-";
            // otherwise the elapsed time in seconds is formatted.
            String last = client.lastSuccess() == 0 ? "-"
                    : Format.time((System.currentTimeMillis() - client.lastSuccess()) / 1000L);
            pollState = client.lastError() != null
                    ? raw("state-error").replace("<detail>", escape(client.lastError()))
                    : raw("state-on").replace("<detail>",
                    escape(client.apiUrl()) + " (" + last + ")");
        } else {
            pollState = pollingError != null
                    ? raw("state-error").replace("<detail>", escape(pollingError))
                    : raw("state-off");
        }

        String finalPollState = pollState;
        storage.countPending().thenAccept(count -> sync(() -> {
            // The transport states are computed when the command runs, while the pending count and
            // catalogue size are read when the count query returns.
            for (String line : config().getStringList("messages.status")) {
                Text.sendPlain(sender, line,
                        Text.phParsed("webhook", webhookState),
                        Text.phParsed("polling", finalPollState),
                        Text.ph("pending", count),
                        Text.ph("packages", rules.packages().size()),
                        Text.phParsed("raw", raw(rules.allowRawCommands() ? "raw-on" : "raw-off")));
            }
        }));
    }

    private List<String> complete(CommandSender sender, String[] args) {
        // Non-admins are offered only "link" and "help" as first arguments, and nothing after
        // that.
        boolean admin = admin(sender);
        if (args.length == 1) {
            List<String> subs = new ArrayList<>(List.of("link", "help"));
            if (admin) subs.addAll(ADMIN_SUBS);
            return subs;
        }
        if (!admin) return List.of();

        String sub = args[0].toLowerCase(Locale.ROOT);
        return switch (sub) {
            // Only the second argument of history is completed, with player names.
            case "history" -> args.length == 2 ? CoreCommand.players() : List.of();
            case "test" -> switch (args.length) {
                case 2 -> CoreCommand.players();
                case 3 -> new ArrayList<>(rules.packages().keySet());
                case 4 -> {
                    StorePackage pkg = rules.packages().get(args[2].toLowerCase(Locale.ROOT));
                    int max = pkg == null ? rules.maxQuantity()
                            : Math.min(rules.maxQuantity(), pkg.maxQuantity());
                    List<String> amounts = new ArrayList<>();
                    // The fixed amounts are filtered by the same limit the test command enforces:
                    // a package capped at 10 offers 1, 2, 3, 5 and 10. An unknown package falls
                    // back to the global maximum.
                    for (int n : new int[]{1, 2, 3, 5, 10, 16, 32, 64}) {
                        if (n <= max) amounts.add(String.valueOf(n));
                    }
                    yield amounts;
                }
                default -> List.of();
            };
            case "resend" -> {
                // The third argument of resend can only be the confirm word.
                if (args.length == 3 && sub.equals("resend")) yield List.of("confirm");
                if (args.length != 2) yield List.of();
                // The deque is copied while locked, so a concurrent remember cannot change it
                // during the copy.
                synchronized (recentIds) { yield new ArrayList<>(recentIds); }
            }
            case "cancel" -> {
                if (args.length != 2) yield List.of();
                synchronized (recentIds) { yield new ArrayList<>(recentIds); }
            }
            default -> List.of();
        };
    }

    /** Online check for the admin listings, by uuid first, then by name. */
    private boolean isOnline(StoreOrder order) {
        // Online status is checked by uuid first, then by exact name for orders stored without a
        // uuid.
        if (order.uuid() != null && Bukkit.getPlayer(order.uuid()) != null) {
            return true;
        }
        return order.playerName() != null
                && Bukkit.getPlayerExact(order.playerName()) != null;
    }

    /**
     * A new formatter is built on each call, so each history listing uses its own instance. A
     * pattern that SimpleDateFormat rejects falls back to the default format.
     */
    private SimpleDateFormat dateFormat() {
        try {
            return new SimpleDateFormat(config().getString("date-format", "yyyy-MM-dd HH:mm"));
        } catch (IllegalArgumentException e) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm");
        }
    }

    private static String escape(String text) {
        // Escapes formatting tags so text from errors or URLs shows literally inside formatted
        // messages.
        return Text.mini().escapeTags(text);
    }
}
