package com.norsaria.modules.pwarps;

import com.norsaria.NorsaRia;
import com.norsaria.modules.economy.Market;
import com.norsaria.text.Text;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;
import com.norsaria.util.Locations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Player-made warps with a creation cost, visit fees, ratings, categories and
 * expiry of warps whose owner has been inactive.
 */
public final class PlayerWarpsModule extends com.norsaria.module.Module implements Listener {

    /** The base permission — anyone with it may use player warps. */
    static final String PERM = "core.pwarps";

    /** The admin permission — no warp limit, overrides locks, edits any warp. */
    static final String PERM_ADMIN = "core.pwarps.admin";

    /**
     * Must match the whole name: 2 to 16 letters, digits, '_' or '-'.
     */
    private static final String DEFAULT_PATTERN = "^[A-Za-z0-9_-]{2,16}$";

    /**
     * First arguments the name of a subcommand can take — these should never end up as names
     * of warps players could make, otherwise {@code /pw create} would collide.
     */
    static final Set<String> SUBCOMMANDS = Set.of(
            "set", "create", "delete", "del", "remove", "edit",
            "mine", "my", "search", "rate", "admin", "help", "list", "info");

    /** key (player:warp) → time of the last counted visit. */
    private final Map<String, Long> visitCooldowns = new HashMap<>();
    /** Players with a queued warp teleport, so onArrive can recognise it. */
    private final Map<UUID, Visit> visiting = new HashMap<>();

    private PwarpStorage storage;
    private PwarpSafety safety;
    private PwarpsMenu menu;
    private Pattern namePattern;

    public PlayerWarpsModule(NorsaRia plugin) {
        super(plugin, "pwarps");
    }

    @Override
    public String displayName() {
        return "Player Warps";
    }

    @Override
    public String description() {
        return "Player-made warps with categories, ratings and visit fees";
    }

    @Override
    public Material icon() {
        return Material.ENDER_EYE;
    }

    @Override
    protected void onEnable() {
        Market.permission(PERM, true);
        Market.permission(PERM_ADMIN, false);
        Market.permission(PERM + ".bypass.cost", false);
        Market.permission(PERM + ".bypass.fee", false);
        Market.permission(PERM + ".bypass.protection", false);

        try {
            // A broken pattern in the config falls back to the default instead of aborting the
            // enable.
            namePattern = Pattern.compile(settings().getString("name-pattern", DEFAULT_PATTERN));
        } catch (PatternSyntaxException e) {
            plugin.getLogger().warning("[pwarps] Invalid settings.name-pattern, using the default.");
            namePattern = Pattern.compile(DEFAULT_PATTERN);
        }

        storage = new PwarpStorage(plugin.database());
        // Tables must exist before load() reads from them.
        storage.createTables();
        storage.load();

        safety = new PwarpSafety(this);
        menu = new PwarpsMenu(this);
        // A re-enable starts visit counting over, so earlier visits don't block the next counted
        // one.
        visitCooldowns.clear();

        listen(this);
        PwarpCommand executor = new PwarpCommand(this);
        command("pwarp")
                .aliases("pw", "playerwarp", "pwarps")
                .permission(PERM)
                .description("Browse, create and visit player warps")
                .executor(executor::execute)
                .completer(executor::complete)
                .register();

        // Writes changed warps to the database once a minute.
        timer(() -> storage.flush(false), 1_200L, 1_200L);
        // Expiry check — the first run shortly after start.
        long expiryTicks = Math.max(1, config().getLong("expiry.check-every-minutes", 30)) * 1_200L;
        // Minutes × 1,200 ticks, e.g. 30 gives 36,000 ticks; the floor of 1 keeps the period at
        // least one minute. The first run is after 200 ticks.
        timer(this::checkExpiry, 200L, expiryTicks);
        // People already on the server: "now" as their last activity.
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Players who are already online fire no join event, so their warps are refreshed
            // here.
            touchOwner(online);
        }
    }

    @Override
    protected void onDisable() {
        // menu and storage stay null if onEnable stopped before creating them.
        if (menu != null) {
            menu.closeAll();
        }
        if (storage != null) {
            storage.flush(true);
        }
        visitCooldowns.clear();
        visiting.clear();
    }

    // --- actions ---------------------------------------------------------------

    void create(Player player, String name) {
        String reason = validateName(name, null);
        if (reason != null) {
            fail(player, reason, Text.ph("warp", name));
            return;
        }
        boolean admin = player.hasPermission(PERM_ADMIN);
        int limit = limit(player);
        int owned = storage.ownedBy(player.getUniqueId()).size();
        // The limit check is skipped for admins; limit() already reports Integer.MAX_VALUE for
        // them.
        if (!admin && owned >= limit) {
            fail(player, "limit-reached", Text.ph("limit", limit));
            return;
        }
        Location place = player.getLocation();
        // The place is checked before any money is taken, so a rejected spot costs nothing.
        if (!checkLocation(player, place)) {
            return;
        }
        double cost = settings().getDouble("create-cost", 0.0);
        boolean free = cost <= 0.0 || player.hasPermission(PERM + ".bypass.cost");
        // The charge comes last, after the name, limit and place checks, so it is only taken once
        // creation will go ahead.
        if (!free && !plugin.economy().withdraw(player.getUniqueId(), cost)) {
            fail(player, "not-enough-money",
                    Text.ph("cost", plugin.economy().format(cost)),
                    Text.ph("balance", plugin.economy().format(plugin.economy().balance(player.getUniqueId()))));
            return;
        }
        PlayerWarp warp = new PlayerWarp(UUID.randomUUID().toString(), name, player.getUniqueId(),
                player.getName(), Locations.serialize(place), System.currentTimeMillis());
        ItemStack hand = player.getInventory().getItemInMainHand();
        // An empty hand leaves the icon null rather than storing AIR.
        warp.icon(hand.getType().isAir() ? null : hand.getType());
        warp.category(defaultCategory());
        storage.add(warp);
        msg(player, free ? "created-free" : "created",
                Text.ph("warp", warp.name()), Text.ph("cost", plugin.economy().format(cost)),
                Text.ph("label", "pwarp"));
        fx(player, "created");
        Fx.dustRing(place.clone().add(0, 0.1, 0), Color.fromRGB(0xA855F7), 1.0, 24);
        Fx.beam(place, Particle.END_ROD, 2.5, 0.25);
    }

    /**
     * Can a warp be created at this place? Otherwise the concrete reason has already been
     * messaged.
     */
    boolean checkLocation(Player player, Location place) {
        String unsafe = safety.checkSafe(place);
        if (unsafe != null) {
            fail(player, unsafe, Text.ph("world", place.getWorld() == null ? "?" : place.getWorld().getName()));
            return false;
        }
        String protect = safety.checkProtection(player, place);
        if (protect != null) {
            fail(player, protect);
            return false;
        }
        return true;
    }

    /**
     * Deletes the warp. Unless an admin deleted it, the owner gets {@code refund-percent}
     * of the creation cost back. {@code byAdmin} also controls the message.
     */
    void delete(CommandSender by, PlayerWarp warp, boolean byAdmin) {
        // A repeated delete of the same warp is a no-op, so no second refund is paid.
        if (!storage.exists(warp)) {
            return;
        }
        storage.remove(warp);
        double cost = settings().getDouble("create-cost", 0.0);
        // Example: a create-cost of 1000 with a refund-percent of 50 gives 500.
        double refund = cost * settings().getDouble("refund-percent", 0.0) / 100.0;
        // A player with the cost-bypass does not pay at creation — and therefore doesn't get a refund either.
        if (by instanceof Player playerBy && playerBy.hasPermission(PERM + ".bypass.cost")) {
            refund = 0.0;
        }
        if (!byAdmin && refund > 0.0) {
            plugin.economy().deposit(warp.owner(), refund);
            msg(by, "deleted-refund",
                    Text.ph("warp", warp.name()), Text.ph("refund", plugin.economy().format(refund)));
        } else {
            msg(by, byAdmin ? "admin-deleted" : "deleted",
                    Text.ph("warp", warp.name()), Text.ph("owner", warp.ownerName()));
        }
        if (by instanceof Player player) {
            fx(player, "deleted");
        }
        Player owner = Bukkit.getPlayer(warp.owner());
        // owner != by stops a second message when an admin deletes their own warp.
        if (byAdmin && owner != null && owner != by) {
            msg(owner, "deleted-by-staff", Text.ph("warp", warp.name()));
        }
    }

    /**
     * Sends the player to the warp. {@code force} is set by an admin teleport — then warmup,
     * lock, visit fee and the destination check are all skipped.
     */
    void teleport(Player player, PlayerWarp warp, boolean force) {
        if (!storage.exists(warp)) {
            fail(player, "not-found", Text.ph("warp", warp.name()));
            return;
        }
        Location destination = warp.location();
        // location() yields null when the stored world does not exist.
        if (destination == null) {
            fail(player, "world-missing", Text.ph("warp", warp.name()), Text.ph("world", warp.worldName()));
            return;
        }
        boolean owner = warp.isOwner(player.getUniqueId());
        boolean admin = player.hasPermission(PERM_ADMIN);
        if (!force && warp.locked() && !owner && !admin) {
            fail(player, "locked", Text.ph("warp", warp.name()), Text.ph("owner", warp.ownerName()));
            return;
        }
        // Checked again at the moment of the visit — the destination can have changed since it was created.
        if (!force && settings().getBoolean("check-safety-on-teleport", true)
                && safety.checkSafe(destination) != null) {
            fail(player, owner ? "destination-unsafe-owner" : "destination-unsafe", Text.ph("warp", warp.name()));
            return;
        }
        // Owners, fee-bypass holders and forced teleports pay nothing.
        double fee = force || owner || player.hasPermission(PERM + ".bypass.fee") ? 0.0 : warp.fee();
        UUID uuid = player.getUniqueId();
        if (fee > 0.0) {
            // The fee is taken before the warmup. It is returned below if the teleport is
            // cancelled and only passed to the owner once it completes.
            if (!plugin.economy().withdraw(uuid, fee)) {
                fail(player, "cant-afford-fee",
                        Text.ph("fee", plugin.economy().format(fee)), Text.ph("warp", warp.name()));
                return;
            }
            msg(player, "fee-paid", Text.ph("fee", plugin.economy().format(fee)),
                    Text.ph("owner", warp.ownerName()));
        }
        msg(player, "teleporting", Text.ph("warp", warp.name()));
        // Force tp always gets zero warmup; otherwise the configured warmup applies.
        int warmupSeconds = force ? 0 : settings().getInt("teleport-warmup", -1);
        Visit visit = new Visit(warp, destination);
        if (!force) {
            // Remembered until the queued teleport finishes, so onArrive can check it again.
            visiting.put(uuid, visit);
        }
        plugin.teleports().teleport(player, destination, warmupSeconds, done -> {
            // The two-argument remove only drops this visit, so a newer visit queued by the same
            // player stays tracked.
            visiting.remove(uuid, visit);
            if (!done) {
                // Cancelled: the fee was already collected — give it back.
                if (fee > 0.0) {
                    // The refund is deposited even if the player has gone offline; only the
                    // message needs them online.
                    plugin.economy().deposit(uuid, fee);
                    Player back = Bukkit.getPlayer(uuid);
                    if (back != null) {
                        msg(back, "fee-refunded", Text.ph("fee", plugin.economy().format(fee)));
                    }
                }
                return;
            }
            if (fee > 0.0) {
                payOwner(warp, player, fee);
            }
            countVisit(player, warp, owner);
            if (!force && player.isOnline()) {
                msg(player, "arrived", Text.ph("warp", warp.name()), Text.ph("owner", warp.ownerName()));
                fx(player, "arrived");
            }
        });
    }

    /**
     * Checks a queued warp visit again when its teleport actually happens — during the
     * warmup the warp may have been deleted, locked or become unsafe. Other teleports
     * are left alone.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onArrive(PlayerTeleportEvent event) {
        if (event.getCause() != PlayerTeleportEvent.TeleportCause.PLUGIN) {
            return;
        }
        Player player = event.getPlayer();
        Visit visit = visiting.get(player.getUniqueId());
        // Only the teleport that goes to the queued destination counts as this visit; other plugin
        // teleports of the same player pass through.
        if (visit == null || !visit.destination.equals(event.getTo())) {
            return;
        }
        PlayerWarp warp = visit.warp;
        boolean owner = warp.isOwner(player.getUniqueId());
        String denied = null;
        if (!storage.exists(warp)) {
            denied = "not-found";
        } else if (warp.locked() && !owner && !player.hasPermission(PERM_ADMIN)) {
            denied = "locked";
        } else if (settings().getBoolean("check-safety-on-teleport", true)
                && safety.checkSafe(event.getTo()) != null) {
            denied = owner ? "destination-unsafe-owner" : "destination-unsafe";
        }
        if (denied == null) {
            return;
        }
        event.setCancelled(true);
        fail(player, denied, Text.ph("warp", warp.name()), Text.ph("owner", warp.ownerName()));
    }

    /** A pending warp visit: which warp, which point on it was queued for. */
    private static final class Visit {

        final PlayerWarp warp;
        final Location destination;

        Visit(PlayerWarp warp, Location destination) {
            this.warp = warp;
            this.destination = destination;
        }
    }

    /** Pays the fee to the owner — less tax; the owner is only notified while online. */
    private void payOwner(PlayerWarp warp, Player visitor, double fee) {
        // The tax is clamped to 0–100%. Example: a fee of 100 with 10% tax pays the owner 90, and
        // the other 10 is not deposited anywhere.
        double taxPercent = Math.max(0.0, Math.min(100.0, settings().getDouble("fee-tax-percent", 0.0)));
        double income = fee * (1.0 - taxPercent / 100.0);
        plugin.economy().deposit(warp.owner(), income);
        Player owner = Bukkit.getPlayer(warp.owner());
        if (owner != null) {
            msg(owner, "fee-received", Text.ph("player", visitor.getName()),
                    Text.ph("warp", warp.name()), Text.ph("amount", plugin.economy().format(income)));
            fx(owner, "fee-received");
        }
    }

    /** Counts a visit — the owner only on request, and not again for a cooldown. */
    private void countVisit(Player visitor, PlayerWarp warp, boolean iAmTheOwner) {
        if (iAmTheOwner && !settings().getBoolean("count-owner-visits", false)) {
            return;
        }
        if (!storage.exists(warp)) {
            return;
        }
        // Minutes to ms, e.g. 30 gives 1,800,000. A negative setting counts as 0, so every visit
        // is counted.
        long ms = Math.max(0, settings().getLong("visit-count-cooldown-minutes", 30)) * 60_000L;
        // One cooldown per visitor per warp, keyed by the warp id so renames don't reset it.
        String key = visitor.getUniqueId() + ":" + warp.id();
        long now = System.currentTimeMillis();
        Long last = visitCooldowns.get(key);
        if (last != null && now - last < ms) {
            return;
        }
        // The timestamp is set only on a counted visit, so the cooldown runs from the last visit
        // that counted.
        visitCooldowns.put(key, now);
        warp.visits(warp.visits() + 1);
        storage.markDirty(warp);
    }

    /**
     * Puts a rating on a warp. Own warp and out-of-range stars are rejected.
     * Whether re-rating is allowed is controlled by {@code ratings.allow-change}.
     */
    boolean rate(Player player, PlayerWarp warp, int stars) {
        if (!config().getBoolean("ratings.enabled", true)) {
            fail(player, "ratings-disabled");
            return false;
        }
        // Only 1 to 5 stars are accepted.
        if (stars < 1 || stars > 5) {
            fail(player, "invalid-stars");
            return false;
        }
        if (warp.isOwner(player.getUniqueId())) {
            fail(player, "rate-own");
            return false;
        }
        Integer previous = warp.ratings().get(player.getUniqueId());
        // Changing a rating is refused only when allow-change is off; a first rating always passes
        // this check.
        if (previous != null && !config().getBoolean("ratings.allow-change", true)) {
            fail(player, "already-rated", Text.ph("stars", previous));
            return false;
        }
        storage.rate(warp, player.getUniqueId(), stars);
        msg(player, previous == null ? "rated" : "rating-changed",
                Text.ph("warp", warp.name()), Text.ph("stars", stars));
        fx(player, "rated");
        return true;
    }

    // --- listeners -------------------------------------------------------------

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        touchOwner(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        touchOwner(event.getPlayer());
        menu.forget(event.getPlayer());
    }

    /** Moves "now" to all warps of the player — it drives the expiry. */
    private void touchOwner(Player player) {
        long now = System.currentTimeMillis();
        for (PlayerWarp warp : storage.ownedBy(player.getUniqueId())) {
            warp.ownerActive(now);
            // Picks up a changed player name, so messages and logs show the current one.
            if (!player.getName().equals(warp.ownerName())) {
                warp.ownerName(player.getName());
            }
            storage.markDirty(warp);
        }
    }

    /** Sweeps expired warps — only while owner-inactive expiry is actually enabled. */
    private void checkExpiry() {
        ConfigurationSection expiry = config().getConfigurationSection("expiry");
        if (expiry == null || !expiry.getBoolean("enabled", false)) {
            return;
        }
        // Days to ms with long arithmetic, e.g. 30 gives 2,592,000,000, which int would overflow.
        // At least one day.
        long ms = Math.max(1, expiry.getLong("inactive-days", 30)) * 86_400_000L;
        long now = System.currentTimeMillis();
        // Walks a copy, so the storage.remove calls inside the loop don't change the collection
        // being iterated.
        for (PlayerWarp warp : new ArrayList<>(storage.all())) {
            // A player currently still online is active — keep the warp even if the
            // timestamps are stale.
            if (Bukkit.getPlayer(warp.owner()) != null) {
                continue;
            }
            if (now - warp.ownerActive() < ms) {
                continue;
            }
            storage.remove(warp);
            if (expiry.getBoolean("log", true)) {
                plugin.getLogger().info("[pwarps] Warp '" + warp.name() + "' of "
                        + warp.ownerName() + " expired (owner inactive).");
            }
        }
    }

    // --- details ---------------------------------------------------------------

    ConfigurationSection settings() {
        ConfigurationSection section = config().getConfigurationSection("settings");
        // Creates an empty section when missing, so callers never get null and every lookup falls
        // back to its default.
        return section != null ? section : config().createSection("settings");
    }

    /**
     * Validates a warp name. {@code null} = OK; otherwise the reason key
     * ({@code invalid-name} / {@code already-exists}).
     */
    String validateName(String name, PlayerWarp renaming) {
        if (name == null || !namePattern.matcher(name).matches()) {
            return "invalid-name";
        }
        // A name that is a subcommand would make /pw <name> ambiguous with
        // "/pw create" — reject it, so neither a created warp nor a rename can end up
        // under such a name.
        if (SUBCOMMANDS.contains(name.toLowerCase(Locale.ROOT))) {
            return "invalid-name";
        }
        for (String blocked : settings().getStringList("blocked-names")) {
            // Case-insensitive substring match, e.g. the blocked word "adm" rejects "MyAdmin".
            if (name.toLowerCase(Locale.ROOT).contains(blocked.toLowerCase(Locale.ROOT))) {
                return "invalid-name";
            }
        }
        PlayerWarp existing = storage.get(name);
        // The warp being renamed does not clash with itself.
        if (existing != null && existing != renaming) {
            return "already-exists";
        }
        return null;
    }

    /** Maximum number of warps for this player — admins get unlimited. */
    int limit(Player player) {
        if (player.hasPermission(PERM_ADMIN)) {
            return Integer.MAX_VALUE;
        }
        // Without a matching limit permission the player gets default-limit, which is 1 unless
        // configured.
        return Market.permLimit(player, PERM + ".limit.", settings().getInt("default-limit", 1));
    }

    boolean canEdit(Player player, PlayerWarp warp) {
        return warp.isOwner(player.getUniqueId()) || player.hasPermission(PERM_ADMIN);
    }

    // --- categories ------------------------------------------------------------

    /** The defined category keys in file order. */
    List<String> categories() {
        ConfigurationSection section = config().getConfigurationSection("categories");
        return section == null ? List.of() : new ArrayList<>(section.getKeys(false));
    }

    /** The default category — falls back to the last defined if missing. */
    String defaultCategory() {
        String configured = settings().getString("default-category", "misc");
        List<String> categories = categories();
        // An unknown default falls back to the last defined category; with none defined, the
        // configured key is returned as is.
        if (!categories.contains(configured) && !categories.isEmpty()) {
            return categories.get(categories.size() - 1);
        }
        return configured;
    }

    /** Display name of a category — falls back to a prettified key. */
    String categoryName(String key) {
        if (key == null) {
            key = defaultCategory();
        }
        String name = config().getString("categories." + key + ".name");
        // Without a configured name, the prettified key is shown in white.
        return name != null ? name : "<white>" + Format.pretty(key);
    }

    Material defaultIcon() {
        Material icon = Market.material(settings().getString("default-icon", "ENDER_PEARL"));
        // A missing or unknown material falls back to ENDER_PEARL.
        return icon != null ? icon : Material.ENDER_PEARL;
    }

    // --- feedback --------------------------------------------------------------

    void fail(CommandSender to, String key, TagResolver... placeholders) {
        msg(to, key, placeholders);
        if (to instanceof Player player) {
            fx(player, "error");
        }
    }

    void fx(Player player, String event) {
        Market.fx(this, player, event);
    }

    PwarpStorage storage() {
        return storage;
    }

    PwarpsMenu menu() {
        return menu;
    }
}
