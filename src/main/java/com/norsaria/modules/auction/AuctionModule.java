/*
 * Runs a player auction house: it checks sell requests, moves items from a player's hand into
 * listings, and settles purchases, cancellations, staff removals and expiry. Settled items go
 * straight into an inventory or into a per-owner collection bin. Two in-memory maps mirror the
 * listing and bin tables of AuctionStorage; onEnable fills them from the database, and each later
 * change updates the map and then calls the matching storage write. Buying, cancelling and
 * claiming a bin entry proceed only when a synchronous delete removed exactly one row. A repeating
 * timer moves expired listings into the bin, and a delayed join task tells returning players about
 * sales and waiting items.
 */
package com.norsaria.modules.auction;

import com.norsaria.NorsaRia;
import com.norsaria.compat.Compat;
import com.norsaria.module.Module;
import com.norsaria.modules.economy.Market;
import com.norsaria.modules.economy.Notices;
import com.norsaria.modules.tools.ToolsModule;
import com.norsaria.text.Text;
import com.norsaria.util.Cooldowns;
import com.norsaria.util.Format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Auction house. Listings and the collection bin are kept in memory,
 * loaded from the database on enable, and every state change is written
 * through to the database right away.
 */
public final class AuctionModule extends Module implements Listener {

    /** id to listing, in insertion order. */
    private final Map<String, AuctionStorage.Listing> listings = new LinkedHashMap<>();
    /** owner to items the core could not give them (full inventory, offline). */
    private final Map<UUID, List<AuctionStorage.Stored>> collect = new LinkedHashMap<>();
    /**
     * Per-player wait between listings; it is checked in sell and set only after a listing
     * succeeds, so rejected attempts never start it.
     */
    private final Cooldowns sellCooldown = new Cooldowns();
    /**
     * Created in onEnable, so every method that touches the database relies on the module having
     * been enabled first.
     */
    private AuctionStorage storage;
    /**
     * Queue of messages for sellers who were offline when their listing sold; it is drained in
     * onJoin.
     */
    private Notices notices;

    public AuctionModule(NorsaRia plugin) {
        super(plugin, "auction");
    }

    @Override
    public String displayName() {
        return "Auction House";
    }

    @Override
    public String description() {
        return "Player auction house with search, sort and collection bin";
    }

    @Override
    public Material icon() {
        return Material.GOLD_BLOCK;
    }

    @Override
    protected void onEnable() {
        Market.permission("core.auction", true);
        Market.permission("core.auction.admin", false);
        storage = new AuctionStorage(plugin.database(), plugin.getLogger());
        notices = new Notices(this, "auction_notices");

        // Both maps are emptied before loading, so their contents come only from the rows read
        // below.
        listings.clear();
        collect.clear();
        for (AuctionStorage.Listing listing : storage.loadListings()) {
            listings.put(listing.id(), listing);
        }
        // loadStored orders rows by creation time, so each owner's bin list is oldest first.
        for (AuctionStorage.Stored stored : storage.loadStored()) {
            collect.computeIfAbsent(stored.owner(), id -> new ArrayList<>()).add(stored);
        }

        listen(this);
        // Expiry is polled rather than timed per listing, so a listing can outlive its expiry
        // until the next sweep; buy checks expired(now) itself to cover that gap.
        timer(this::expireListings, 100L, 600L);

        // playerOnly is what makes the cast of sender to Player in the executor valid.
        command("ah").aliases("auction", "auctionhouse", "auc").permission("core.auction")
                .playerOnly().description("Open the auction house")
                .executor((sender, label, args) -> execute((Player) sender, args))
                .completer(this::complete)
                .register();
    }

    @Override
    protected void onDisable() {
        // Entries are already on disk, just do not leave inventories open
        // bound to this dead module.
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only inventories held by the auction menu are closed; other open inventories are
            // left alone.
            if (Compat.topInventory(player).getHolder() instanceof AuctionMenu.Holder) {
                player.closeInventory();
            }
        }
        listings.clear();
        collect.clear();
    }

    private void execute(Player player, String[] args) {
        if (args.length == 0) {
            AuctionMenu.open(this, player);
            return;
        }
        // Lowercasing with Locale.ROOT keeps subcommand matching independent of the server's
        // default locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "sell", "list" -> sell(player, args);
            case "search", "find" -> {
                if (args.length < 2) {
                    msg(player, "search-usage");
                    return;
                }
                // The rest of the arguments form the query, so "/ah search diamond sword" searches
                // for "diamond sword"; page is reset so results start on the first page.
                AuctionMenu.view(player).search = String.join(" ", List.of(args).subList(1, args.length));
                AuctionMenu.view(player).page = 0;
                AuctionMenu.open(this, player);
            }
            case "collect", "claim", "expired" -> {
                AuctionMenu.collect(this, player, 0);
                Market.fx(this, player, "open");
            }
            default -> msg(player, "usage");
        }
    }

    private List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            return List.of("sell", "search", "collect");
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("sell")) {
            return List.of("100", "1k", "10k", "100k");
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("sell") && sender instanceof Player player) {
            int amount = player.getInventory().getItemInMainHand().getAmount();
            // Suggests the held stack size and 1, so holding 32 gives "32" and "1"; an empty hand
            // gives no suggestions.
            return amount > 0 ? List.of(String.valueOf(amount), "1") : List.of();
        }
        return List.of();
    }

    String money(double amount) {
        return plugin.economy().format(amount);
    }

    /**
     * Sends the message and then plays the error effect.
     */
    void error(Player player, String key, TagResolver... ph) {
        msg(player, key, ph);
        Market.fx(this, player, "error");
    }

    // === state ===========================================================

    Collection<AuctionStorage.Listing> listings() {
        // Returns the live values view of the map in insertion order, not a copy.
        return listings.values();
    }

    List<AuctionStorage.Stored> stored(UUID owner) {
        // Owners with nothing waiting get an immutable empty list, so callers must not add to the
        // result.
        return collect.getOrDefault(owner, List.of());
    }

    /**
     * Counts by scanning every listing, so the cost grows with the total number of listings.
     */
    int activeCount(UUID seller) {
        int count = 0;
        for (AuctionStorage.Listing listing : listings.values()) {
            if (listing.seller().equals(seller)) {
                count++;
            }
        }
        return count;
    }

    int limit(Player player) {
        return Market.permLimit(player, "core.auction.limit.", config().getInt("listing.default-limit", 5));
    }

    boolean isListed(String id) {
        return listings.containsKey(id);
    }

    /**
     * Always two entries, item then amount; buy and cancel depend on that order when they reuse
     * ph[0] and ph[1].
     */
    private TagResolver[] itemPh(ItemStack item) {
        return new TagResolver[] {Text.ph("item", Market.name(item)), Text.ph("amount", item.getAmount())};
    }

    /** Hand the item to the player or queue it in the collection bin. */
    private void deliver(UUID owner, ItemStack item, String reason) {
        // Hands the item over only when the owner is online and has room for the whole stack;
        // otherwise it goes to the bin.
        Player player = Bukkit.getPlayer(owner);
        if (player != null && Market.space(player, item) >= item.getAmount()) {
            player.getInventory().addItem(item);
            return;
        }
        addStored(owner, item, reason);
        if (player != null) {
            // Only online owners are told here; offline owners learn of waiting items from onJoin.
            msg(player, "bought-to-collect");
        }
    }

    private void addStored(UUID owner, ItemStack item, String reason) {
        // The item is cloned under a fresh random id, so later changes to the caller's stack do
        // not alter the bin entry; the map is updated before the database.
        AuctionStorage.Stored stored = new AuctionStorage.Stored(
                UUID.randomUUID().toString(), owner, item.clone(), reason, System.currentTimeMillis());
        collect.computeIfAbsent(owner, id -> new ArrayList<>()).add(stored);
        storage.insertStored(stored);
    }

    // === selling =========================================================

    private void sell(Player player, String[] args) {
        if (args.length < 2) {
            msg(player, "sell-usage");
            return;
        }
        // This is the live stack in the slot, so the setAmount call further down changes the
        // player's inventory directly.
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) {
            error(player, "nothing-in-hand");
            return;
        }
        // Blacklist entries are compared to the material name without regard to case.
        if (config().getStringList("listing.blacklist").stream()
                .anyMatch(name -> name.equalsIgnoreCase(hand.getType().name()))) {
            error(player, "blacklisted");
            return;
        }
        if (ToolsModule.isExpiredTool(hand)) {
            error(player, "tool-expired");
            return;
        }
        // Truncates to whole cents, not rounds: "12.349" gives 12.34.
        double price = Format.cents(Format.parseAmount(args[1]));
        // Zero and negative prices are rejected before the configured range is checked.
        if (price <= 0) {
            error(player, "invalid-price", Text.ph("input", args[1]));
            return;
        }
        double min = config().getDouble("listing.min-price", 10.0);
        double max = config().getDouble("listing.max-price", 1_000_000_000.0);
        if (price < min) {
            error(player, "price-too-low", Text.ph("min", money(min)));
            return;
        }
        // A max of zero or less turns off the upper bound.
        if (max > 0 && price > max) {
            error(player, "price-too-high", Text.ph("max", money(max)));
            return;
        }
        int amount = hand.getAmount();
        if (args.length >= 3) {
            int requested;
            try {
                // Text that is not a number becomes -1, so one range check covers both bad input
                // and out-of-range counts.
                requested = Integer.parseInt(args[2]);
            } catch (NumberFormatException exception) {
                requested = -1;
            }
            // The count must lie in 1 to the stack size: holding 16, "20" and "0" are both
            // rejected.
            if (requested < 1 || requested > hand.getAmount()) {
                error(player, "invalid-amount", Text.ph("input", args[2]), Text.ph("max", hand.getAmount()));
                return;
            }
            amount = requested;
        }
        int limit = limit(player);
        // Compares existing listings against the limit, so with a limit of 5 the fifth listing is
        // allowed and the sixth is refused.
        if (activeCount(player.getUniqueId()) >= limit) {
            error(player, "limit-reached", Text.ph("limit", limit));
            return;
        }
        long wait = sellCooldown.remaining(player.getUniqueId());
        if (wait > 0) {
            error(player, "cooldown", Text.ph("seconds", wait));
            return;
        }
        // fee-percent is a percentage, rounded to whole cents: price 12.34 at 5 gives 61.7 + 0.5 =
        // 62.2, floored to 62, so 0.62.
        double fee = Math.floor(price * config().getDouble("listing.fee-percent", 0.0) + 0.5) / 100;
        // The fee is withdrawn before the item is touched, so a failed withdrawal leaves the hand
        // as it was.
        if (fee > 0 && !plugin.economy().withdraw(player.getUniqueId(), fee)) {
            error(player, "fee-unaffordable", Text.ph("fee", money(fee)));
            return;
        }

        // Everything validated, now take the item and list it.
        ItemStack item = hand.clone();
        item.setAmount(amount);
        // Listing the whole stack empties the slot; otherwise the live stack shrinks, so holding
        // 16 and selling 5 leaves 11.
        if (amount >= hand.getAmount()) {
            player.getInventory().setItemInMainHand(null);
        } else {
            hand.setAmount(hand.getAmount() - amount);
        }
        long now = System.currentTimeMillis();
        // Hours become milliseconds: the default 48 gives 172,800,000 ms after now.
        long expires = now + (long) (config().getDouble("listing.duration-hours", 48.0) * 3_600_000L);
        AuctionStorage.Listing listing = new AuctionStorage.Listing(
                UUID.randomUUID().toString(), player.getUniqueId(), player.getName(), item, price, now, expires);
        // The listing goes into memory and is then inserted into the database.
        listings.put(listing.id(), listing);
        storage.insertListing(listing);
        sellCooldown.set(player.getUniqueId(), config().getLong("listing.cooldown-seconds", 0));

        msg(player, "listed", Text.ph("item", Market.name(item)), Text.ph("amount", amount),
                Text.ph("price", money(price)), Text.ph("fee", money(fee)));
        Market.fx(this, player, "listed");
        // Broadcasts only when enabled and the price reaches the minimum; the seller and players
        // without core.auction are skipped.
        if (config().getBoolean("broadcast.enabled", true)
                && price >= config().getDouble("broadcast.min-price", 0.0)) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online != player && online.hasPermission("core.auction")) {
                    msg(online, "broadcast", Text.ph("player", player.getName()),
                            Text.ph("item", item.displayName()), Text.ph("amount", amount),
                            Text.ph("price", money(price)));
                }
            }
        }
    }

    // === buying, cancelling, removing ====================================

    void buy(Player buyer, String id) {
        AuctionStorage.Listing listing = listings.get(id);
        long now = System.currentTimeMillis();
        // A listing past its expiry that the sweep has not yet moved is treated as gone.
        if (listing == null || listing.expired(now)) {
            error(buyer, "not-available");
            return;
        }
        if (listing.seller().equals(buyer.getUniqueId())) {
            error(buyer, "own-listing");
            return;
        }
        // An item that expired while listed must never change hands.
        if (ToolsModule.isExpiredTool(listing.item())) {
            // The expired tool is deleted from memory and the database without going to any bin;
            // the seller is told only if online.
            listings.remove(id);
            storage.claimListing(id);
            error(buyer, "tool-expired");
            Player seller = Bukkit.getPlayer(listing.seller());
            if (seller != null) {
                msg(seller, "tool-expired-listing", itemPh(listing.item()));
            }
            return;
        }
        double balance = plugin.economy().balance(buyer.getUniqueId());
        // The balance is read first so the error message can show it; the withdrawal must also
        // succeed.
        if (balance < listing.price() || !plugin.economy().withdraw(buyer.getUniqueId(), listing.price())) {
            error(buyer, "not-enough-money", Text.ph("price", money(listing.price())),
                    Text.ph("balance", money(balance)));
            return;
        }
        // Claim the listing BEFORE crediting the seller. If another player
        // already claimed it, refund the buyer and only then leave.
        listings.remove(id);
        if (!storage.claimListing(id)) {
            plugin.economy().deposit(buyer.getUniqueId(), listing.price());
            error(buyer, "not-available");
            return;
        }
        // Tax uses the same cent rounding as the fee: price 1000 at 5 gives 50.00; Math.max keeps
        // earnings at zero or above.
        double tax = Math.floor(listing.price() * config().getDouble("listing.tax-percent", 0.0) + 0.5) / 100;
        double earned = Math.max(0, listing.price() - tax);
        plugin.economy().deposit(listing.seller(), earned);

        ItemStack item = listing.item().clone();
        // Placeholders are built from the clone before deliver hands that clone to the buyer or
        // the bin.
        TagResolver[] ph = itemPh(item);
        deliver(buyer.getUniqueId(), item, "purchased");
        msg(buyer, "bought", ph[0], ph[1], Text.ph("price", money(listing.price())));
        Market.fx(this, buyer, "bought");

        Player seller = Bukkit.getPlayer(listing.seller());
        if (seller != null) {
            msg(seller, "sold", ph[0], ph[1], Text.ph("player", buyer.getName()), Text.ph("earned", money(earned)));
            Market.fx(this, seller, "sold");
        } else {
            // An offline seller gets a stored notice carrying the plain item name, buyer name,
            // earnings and amount.
            notices.add(listing.seller(), "sold-offline", Market.plainName(item), buyer.getName(), earned,
                    item.getAmount());
        }
    }

    void cancel(Player player, String id) {
        AuctionStorage.Listing listing = listings.get(id);
        // A missing listing and someone else's listing give the same reply, so players can cancel
        // only their own.
        if (listing == null || !listing.seller().equals(player.getUniqueId())) {
            error(player, "not-available");
            return;
        }
        listings.remove(id);
        // A failed claim means the row was already deleted, for example by a purchase, so nothing
        // is returned.
        if (!storage.claimListing(id)) {
            error(player, "not-available");
            return;
        }
        ItemStack item = listing.item().clone();
        TagResolver[] ph = itemPh(item);
        // Cancelled items go through deliver, so they reach the bin when the seller's inventory is
        // full.
        deliver(player.getUniqueId(), item, "cancelled");
        msg(player, "cancelled", ph);
        Market.fx(this, player, "cancel");
    }

    void adminRemove(Player staff, String id) {
        // The listing always goes to the seller's bin and is moved with moveToCollect; unlike buy
        // and cancel, no synchronous claim is made first.
        AuctionStorage.Listing listing = listings.remove(id);
        if (listing == null) {
            error(staff, "not-available");
            return;
        }
        AuctionStorage.Stored stored = new AuctionStorage.Stored(UUID.randomUUID().toString(),
                listing.seller(), listing.item(), "removed", System.currentTimeMillis());
        collect.computeIfAbsent(listing.seller(), uuid -> new ArrayList<>()).add(stored);
        storage.moveToCollect(listing, stored);
        msg(staff, "admin-removed");
        Market.fx(this, staff, "cancel");
    }

    /** Returns whether the item is now in the player's inventory. */
    boolean claim(Player player, AuctionStorage.Stored stored, boolean quiet) {
        List<AuctionStorage.Stored> own = collect.get(player.getUniqueId());
        // The entry must still be in this player's in-memory bin list; anything else returns false
        // with no message.
        if (own == null || !own.contains(stored)) {
            return false;
        }
        // Space is checked before anything is removed, so a full inventory leaves the entry
        // untouched.
        if (Market.space(player, stored.item()) < stored.item().getAmount()) {
            if (!quiet) {
                error(player, "collect-full");
            }
            return false;
        }
        own.remove(stored);
        // Owners with an empty list are dropped from the map; stored() then returns an empty list
        // for them.
        if (own.isEmpty()) {
            collect.remove(player.getUniqueId());
        }
        // The database delete comes after the in-memory removal, and the item is given only if
        // that delete removed the row.
        if (!storage.claimStored(stored.id())) {
            return false;
        }
        ItemStack item = stored.item().clone();
        player.getInventory().addItem(item);
        if (!quiet) {
            msg(player, "collected", itemPh(item));
            Market.fx(this, player, "collect");
        }
        return true;
    }

    void claimAll(Player player) {
        // Copied because claim removes entries from the underlying list during the loop.
        List<AuctionStorage.Stored> own = new ArrayList<>(stored(player.getUniqueId()));
        if (own.isEmpty()) {
            msg(player, "collect-empty");
            return;
        }
        int claimed = 0;
        for (AuctionStorage.Stored stored : own) {
            if (claim(player, stored, true)) {
                claimed++;
            }
        }
        if (claimed > 0) {
            // One summary message replaces the per-item messages that quiet mode suppressed.
            msg(player, "collected", Text.ph("item", Text.parse("items")), Text.ph("amount", claimed));
            Market.fx(this, player, "collect");
        }
        // Any entry left unclaimed means some items did not fit.
        if (claimed < own.size()) {
            error(player, "collect-full");
        }
    }

    // === expiry ==========================================================

    private void expireListings() {
        long now = System.currentTimeMillis();
        // Expired listings are gathered first and removed afterwards, because removing from the
        // map while iterating its values would throw ConcurrentModificationException.
        List<AuctionStorage.Listing> expired = new ArrayList<>();
        for (AuctionStorage.Listing listing : listings.values()) {
            if (listing.expired(now)) {
                expired.add(listing);
            }
        }
        for (AuctionStorage.Listing listing : expired) {
            listings.remove(listing.id());
            // Entries created by the sweep take the sweep's time as their creation time.
            AuctionStorage.Stored stored = new AuctionStorage.Stored(UUID.randomUUID().toString(),
                    listing.seller(), listing.item(), "expired", now);
            collect.computeIfAbsent(listing.seller(), uuid -> new ArrayList<>()).add(stored);
            // The listing has already left memory; moveToCollect inserts the bin row before
            // deleting the listing row.
            storage.moveToCollect(listing, stored);
            Player seller = Bukkit.getPlayer(listing.seller());
            if (seller != null) {
                msg(seller, "expired", itemPh(listing.item()));
                Market.fx(this, seller, "notify");
            }
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Runs 60 ticks after joining; the guard skips the work if the module was disabled or the
        // player left meanwhile.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!isEnabled() || !player.isOnline()) {
                return;
            }
            // Pending sale notices are delivered, with the sold effect passed in as a callback.
            notices.deliver(player, () -> Market.fx(this, player, "sold"));
            // Counts every bin entry the player has waiting.
            int waiting = stored(player.getUniqueId()).size();
            if (waiting > 0) {
                msg(player, "collect-waiting", Text.ph("count", waiting));
            }
        }, 60L);
    }
}
