/*
 * Runs player buy orders: an in-memory map of orders, mirrored row for row into the orders_orders
 * table, is loaded on enable and written back after each change. Creation passes material, amount
 * and price checks (from command arguments, the GUI or chat prompts), then a confirmation
 * withdraws the full total and stores a new active order. Other players deliver matching items and
 * are paid per item, and the owner later collects what was delivered. Cancelling or the expiry
 * timer refunds the unfilled part. Orders leave the map and the table only through
 * removeIfFinished, and notices hold messages for owners who are offline.
 */
package com.norsaria.modules.orders;

import com.norsaria.NorsaRia;
import com.norsaria.compat.Compat;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.modules.economy.Market;
import com.norsaria.modules.economy.Notices;
import com.norsaria.text.Text;
import com.norsaria.util.ChatInput;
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
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Buy orders: a player requests an amount of an item at a price per item, and
 * other players deliver against it. The buyer's money is withdrawn when the
 * order is posted and paid out per delivered item.
 */
public final class OrdersModule extends com.norsaria.module.Module implements Listener {

    /**
     * Keyed by order id, and the single source for every lookup. LinkedHashMap keeps the order in
     * which rows were loaded or inserted, so orders() iterates in that order.
     */
    private final Map<String, Order> orders = new LinkedHashMap<>();
    /**
     * Assigned in onEnable and null before it; deliver and expireOrders use it to queue messages
     * for offline owners.
     */
    private Notices notices;

    public OrdersModule(NorsaRia plugin) {
        super(plugin, "orders");
    }

    @Override
    public String displayName() {
        return "Orders";
    }

    @Override
    public String description() {
        return "Buy orders: players request items and pay per delivery";
    }

    @Override
    public Material icon() {
        return Material.WRITABLE_BOOK;
    }

    @Override
    protected void onEnable() {
        Market.permission("core.orders", true);
        // The boolean active is stored as an integer, and only the value 1 reads back as active in
        // load.
        plugin.database().createTable(
            "CREATE TABLE IF NOT EXISTS orders_orders ("
                + "id TEXT PRIMARY KEY, "
                + "owner TEXT NOT NULL, "
                + "owner_name TEXT, "
                + "material TEXT NOT NULL, "
                + "amount INTEGER NOT NULL, "
                + "delivered INTEGER DEFAULT 0, "
                + "collected INTEGER DEFAULT 0, "
                + "price REAL NOT NULL, "
                + "created INTEGER, "
                + "expires INTEGER, "
                + "active INTEGER DEFAULT 1)"
        );
        notices = new Notices(this, "orders_notices");
        // Rebuilds the map from the table before the listener, the expiry timer and the command
        // are registered, so none of them sees an empty map while enabling.
        load();
        listen(this);
        timer(this::expireOrders, 200, 1200);
        command("orders")
            .aliases("order", "buyorders")
            .permission("core.orders")
            .playerOnly()
            .description("Browse and create buy orders")
            .executor((sender, label, args) -> execute((Player) sender, args))
            .completer(this::complete)
            .register();
    }

    @Override
    protected void onDisable() {
        // Closes only open menus whose holder is an OrdersMenu.Holder, so none of them stays open
        // against the cleared map.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (Compat.topInventory(player).getHolder() instanceof OrdersMenu.Holder) {
                player.closeInventory();
            }
        }
        // Clears memory only; the table keeps every row for the next load.
        orders.clear();
    }

    private void load() {
        orders.clear();
        plugin.database().query(
            "SELECT id, owner, owner_name, material, amount, delivered, collected, price, "
                + "created, expires, active FROM orders_orders",
            rs -> {
                // Rows whose material no longer resolves are logged and left out of memory, but
                // they stay in the table.
                Material material = Material.matchMaterial(rs.getString(4));
                if (material == null) {
                    plugin.getLogger().warning("[orders] Unknown material " + rs.getString(4)
                        + " in order " + rs.getString(1) + ", skipped.");
                    return null;
                }
                // The constructor takes its values in a different order from the SELECT: amount,
                // price, created, expires, delivered, then collected. Column indexes are 1-based.
                Order order = new Order(
                    rs.getString(1),
                    UUID.fromString(rs.getString(2)),
                    rs.getString(3),
                    material,
                    rs.getInt(5),
                    rs.getDouble(8),
                    rs.getLong(9),
                    rs.getLong(10),
                    rs.getInt(6),
                    rs.getInt(7),
                    rs.getInt(11) == 1
                );
                orders.put(order.id, order);
                return null;
            }
        );
    }

    /**
     * INSERT OR REPLACE on the primary key id rewrites the whole row, so the same call stores a
     * new order and updates an existing one.
     */
    private void save(Order order) {
        plugin.database().update(
            "INSERT OR REPLACE INTO orders_orders (id, owner, owner_name, material, amount, "
                + "delivered, collected, price, created, expires, active) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            order.id, order.owner.toString(), order.ownerName, order.material.name(), order.amount,
            order.delivered, order.collected, order.price, order.created, order.expires,
            order.active ? 1 : 0
        );
    }

    /** Drops the order from memory and disk once it is finished. */
    private void removeIfFinished(Order order) {
        // Called after collect, cancel and expiry. Finished orders are dropped from both the map
        // and the table, so they are not reloaded.
        if (!order.finished()) {
            return;
        }
        orders.remove(order.id);
        plugin.database().update("DELETE FROM orders_orders WHERE id = ?", order.id);
    }

    // ---- command ----------------------------------------------------------

    private void execute(Player player, String[] args) {
        if (args.length == 0) {
            OrdersMenu.browse(this, player, true);
            return;
        }
        // Locale.ROOT keeps the subcommand match independent of the server's default locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            // Each missing trailing argument falls back to an interactive step. A bare create
            // opens the GUI, "create stone" prompts for the amount, "create stone 64" prompts for
            // the price, and all four arguments go straight to confirmation.
            case "create", "new" -> {
                if (args.length == 1) {
                    OrdersMenu.create(this, player);
                    return;
                }
                Material material = Market.material(args[1]);
                if (material == null) {
                    error(player, "unknown-material", Text.ph("input", args[1]));
                    return;
                }
                if (args.length == 2) {
                    askAmount(player, material);
                    return;
                }
                // parseAmount and parsePrice send their own error message and return null, so a
                // null result only needs an early return.
                Integer amount = parseAmount(player, args[2]);
                if (amount == null) {
                    return;
                }
                if (args.length == 3) {
                    askPrice(player, material, amount);
                    return;
                }
                Double price = parsePrice(player, args[3]);
                if (price != null) {
                    confirmCreate(player, material, amount, price);
                }
            }
            case "mine", "my", "collect" -> OrdersMenu.mine(this, player, 0);
            default -> msg(player, "usage");
        }
    }

    /** Tab completion for /orders create <material> <amount> <price>. */
    private List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            return List.of("create", "mine");
        }
        if (!args[0].equalsIgnoreCase("create")) {
            return List.of();
        }
        if (args.length == 2) {
            // With fewer than two typed characters, the only suggestion is the held item's name,
            // and nothing is suggested when the hand is empty.
            if (args[1].length() < 2) {
                return sender instanceof Player player
                    && !player.getInventory().getItemInMainHand().getType().isAir()
                    ? List.of(player.getInventory().getItemInMainHand().getType()
                    .name().toLowerCase(Locale.ROOT))
                    : List.of();
            }
            // Searching is handed to Market, capped at 40 results, and names are lowercased to
            // match what Market.material accepts back.
            return Market.searchMaterials(args[1], 40).stream()
                .map(m -> m.name().toLowerCase(Locale.ROOT)).toList();
        }
        if (args.length == 3) {
            return List.of("64", "320", "640", "1728");
        }
        if (args.length == 4) {
            return List.of("1", "2.5", "10", "100");
        }
        return List.of();
    }

    // ---- shared helpers ---------------------------------------------------

    /** Formats money with the economy. */
    String money(double amount) {
        return plugin.economy().format(amount);
    }

    /** Sends a message and plays the market error effect. */
    void error(Player player, String key, net.kyori.adventure.text.minimessage.tag.resolver.TagResolver... ph) {
        msg(player, key, ph);
        Market.fx(this, player, "error");
    }

    Collection<Order> orders() {
        return orders.values();
    }

    Order get(String id) {
        return orders.get(id);
    }

    /**
     * Only active orders count toward the creation limit. Finished, cancelled or expired orders
     * that still hold items do not.
     */
    int activeCount(UUID owner) {
        int count = 0;
        for (Order order : orders.values()) {
            if (order.active && order.owner.equals(owner)) {
                count++;
            }
        }
        return count;
    }

    /** Items a player has stocked up and can still collect. */
    int waiting(UUID owner) {
        // Sums stored items over every order of the owner, active or not, for the join reminder.
        int count = 0;
        for (Order order : orders.values()) {
            if (order.owner.equals(owner)) {
                count += order.stored();
            }
        }
        return count;
    }

    int limit(Player player) {
        // The permission-based limit falls back to the configured default-limit, or 3 when it is
        // not set.
        return Market.permLimit(player, "core.orders.limit.", config().getInt("settings.default-limit", 3));
    }

    static String itemName(Material material) {
        return Format.pretty(material.name());
    }

    boolean blacklisted(Material material) {
        // Reads the blacklist from config on every call and compares names case-insensitively.
        return config().getStringList("settings.blacklist").stream()
            .anyMatch(name -> name.equalsIgnoreCase(material.name()));
    }

    static boolean accepts(Order order, ItemStack item) {
        // A null slot never matches. Besides the exact material, Market.isPlain must accept the
        // stack.
        return item != null && item.getType() == order.material && Market.isPlain(item);
    }

    // ---- order creation (GUI + command tail + chat prompts) ----------------

    /** Starts the amount prompt for a chosen material unless it is blacklisted. */
    void chooseMaterial(Player player, Material material) {
        if (blacklisted(material)) {
            error(player, "blacklisted", Text.ph("item", itemName(material)));
            return;
        }
        askAmount(player, material);
    }

    private Integer parseAmount(Player player, String input) {
        int max = config().getInt("settings.max-amount", 100000);
        double value = Format.parseAmount(input);
        // Rejects values below 1, values above the configured maximum, and fractions. For example,
        // "64.5" fails because floor gives 64.0, while "320" passes and is cast to 320.
        if (value < 1 || value > max || value != Math.floor(value)) {
            error(player, "invalid-amount", Text.ph("input", input), Text.ph("max", Format.number(max)));
            return null;
        }
        return (int) value;
    }

    /** Rounds the price down to the cent. */
    private Double parsePrice(Player player, String input) {
        double min = config().getDouble("settings.min-price-each", 0.10);
        double max = config().getDouble("settings.max-price-each", 1_000_000.0);
        double value = Format.cents(Format.parseAmount(input));
        // The extra value <= 0 check rejects a zero price even if min-price-each is configured as
        // 0. With the default minimum, "0.05" fails and "2.5" passes.
        if (value < min || value > max || value <= 0) {
            error(player, "invalid-price", Text.ph("input", input), Text.ph("min", money(min)), Text.ph("max", money(max)));
            return null;
        }
        return value;
    }

    private void askAmount(Player player, Material material) {
        if (blacklisted(material)) {
            error(player, "blacklisted", Text.ph("item", itemName(material)));
            return;
        }
        // The placeholders are filled by plain string replacement in the raw message before it is
        // sent as the chat prompt.
        String prompt = raw("ask-amount")
            .replace("<item>", itemName(material))
            .replace("<max>", Format.number(config().getInt("settings.max-amount", 100000)));
        // The chat answer chains amount to askPrice and then to confirmCreate. An invalid answer
        // stops the chain after its error message.
        ChatInput.ask(player, prompt, input -> {
            Integer amount = parseAmount(player, input);
            if (amount != null) {
                askPrice(player, material, amount);
            }
        });
    }

    private void askPrice(Player player, Material material, int amount) {
        ChatInput.ask(player, raw("ask-price").replace("<item>", itemName(material)), input -> {
            Double price = parsePrice(player, input);
            if (price != null) {
                confirmCreate(player, material, amount, price);
            }
        });
    }

    /** Final confirmation showing the total and the player's balance. */
    private void confirmCreate(Player player, Material material, int amount, double price) {
        // Reached from chat callbacks that can fire after the module is disabled or the player has
        // left, so those cases do nothing.
        if (!isEnabled() || !player.isOnline()) {
            return;
        }
        // The blacklist is checked again here because the full command path reaches this method
        // without going through askAmount.
        if (blacklisted(material)) {
            error(player, "blacklisted", Text.ph("item", itemName(material)));
            return;
        }
        // Rounds the total to cents. For example, 64 × 2.5 gives 160.00 and 3 × 0.33 gives 0.99.
        // The balance shown is read now, and create checks the funds again when the player
        // confirms.
        double total = Math.round(amount * price * 100) / 100.0;
        TagResolver[] ph = {
            Text.ph("item", itemName(material)),
            Text.ph("amount", Format.number(amount)),
            Text.ph("each", money(price)),
            Text.ph("total", money(total)),
            Text.ph("balance", money(plugin.economy().balance(player.getUniqueId())))
        };
        ItemStack display = ItemBuilder.of(material)
            .addLore(config().getStringList("gui.confirm.display-lore"), ph)
            .build();
        Market.confirm(this, player, "gui.confirm", display, () -> create(player, material, amount, price), null, ph);
    }

    private void create(Player player, Material material, int amount, double price) {
        int limit = limit(player);
        // The limit is enforced only when the player confirms, so prompts can still be started
        // while the player is at the limit.
        if (activeCount(player.getUniqueId()) >= limit) {
            error(player, "limit-reached", Text.ph("limit", limit));
            return;
        }
        // Computed exactly as in confirmCreate, so the amount withdrawn equals the total the
        // player confirmed.
        double total = Math.round(amount * price * 100) / 100.0;
        double balance = plugin.economy().balance(player.getUniqueId());
        // If the withdrawal fails, no order is created. The balance read just before is shown in
        // the error.
        if (!plugin.economy().withdraw(player.getUniqueId(), total)) {
            error(player, "not-enough-money", Text.ph("total", money(total)), Text.ph("balance", money(balance)));
            return;
        }
        long now = System.currentTimeMillis();
        // Converts hours to milliseconds: the default 72 hours gives 259,200,000 ms after now.
        long expires = now + (long) (config().getDouble("settings.duration-hours", 72.0) * 3_600_000L);
        // A random UUID string serves as the id. The order starts with nothing delivered or
        // collected and is active.
        Order order = new Order(UUID.randomUUID().toString(), player.getUniqueId(), player.getName(),
            material, amount, price, now, expires, 0, 0, true);
        orders.put(order.id, order);
        save(order);
        msg(player, "created",
            Text.ph("item", itemName(material)), Text.ph("amount", Format.number(amount)),
            Text.ph("each", money(price)), Text.ph("total", money(total)));
        Market.fx(this, player, "created");
    }

    // ---- delivery ---------------------------------------------------------

    /**
     * Accepts matching plain stacks up to the remaining amount and hands the
     * rest back. The deliverer is paid per item and the owner is notified,
     * online or via the notice queue.
     */
    void deliver(Player player, Order order, java.util.List<ItemStack> items) {
        java.util.List<ItemStack> back = new java.util.ArrayList<>();
        int accepted = 0;
        // Inactive, removed, expired or own orders accept nothing - everything goes back.
        boolean open = order.active && orders.get(order.id) == order
            && order.expires > System.currentTimeMillis() && !order.owner.equals(player.getUniqueId());
        int want = open ? order.remaining() : 0;
        for (ItemStack item : items) {
            if (want <= 0 || !accepts(order, item)) {
                back.add(item);
                continue;
            }
            // Worked example: with 100 remaining and two stacks of 64, the first stack is fully
            // taken and want drops to 36. From the second stack 36 are taken, and a clone holding
            // the other 28 is handed back.
            int take = Math.min(item.getAmount(), want);
            accepted += take;
            want -= take;
            if (take < item.getAmount()) {
                ItemStack rest = item.clone();
                rest.setAmount(item.getAmount() - take);
                back.add(rest);
            }
        }
        // Every returned item is given back before any message is sent, including whole stacks
        // that were rejected.
        int returned = 0;
        for (ItemStack item : back) {
            returned += item.getAmount();
            Market.give(player, item);
        }
        // When nothing was accepted there is no payment and no save. A closed order gets an error,
        // an open one gets "delivered-none", and an empty list gets neither.
        if (accepted == 0) {
            if (!items.isEmpty() && !open) {
                error(player, "not-available");
            } else if (!items.isEmpty()) {
                msg(player, "delivered-none");
            }
            if (returned > 0) {
                msg(player, "delivered-returned", Text.ph("count", returned));
            }
            return;
        }
        order.delivered += accepted;
        // A filled order becomes inactive but stays in the map until its owner collects. Expiry
        // skips inactive orders, so nothing is refunded twice.
        boolean complete = order.remaining() == 0;
        if (complete) {
            order.active = false;
        }
        save(order);
        // Pays the deliverer from the money withdrawn when the order was created, rounded to
        // cents. For example, 36 × 2.5 gives 90.00.
        double earned = Math.round(accepted * order.price * 100) / 100.0;
        plugin.economy().deposit(player.getUniqueId(), earned);
        String item = itemName(order.material);
        msg(player, "delivered",
            Text.ph("amount", Format.number(accepted)), Text.ph("item", item), Text.ph("earned", money(earned)));
        if (returned > 0) {
            msg(player, "delivered-returned", Text.ph("count", returned));
        }
        Market.fx(this, player, "delivered");
        // An online owner sees progress as delivered/amount; an offline owner gets a queued notice
        // carrying the earned sum and the count.
        Player owner = Bukkit.getPlayer(order.owner);
        if (owner != null) {
            msg(owner, "owner-notify",
                Text.ph("player", player.getName()), Text.ph("amount", Format.number(accepted)),
                Text.ph("item", item), Text.ph("progress", order.delivered + "/" + order.amount));
            Market.fx(this, owner, "owner-notify");
            if (complete) {
                msg(owner, "order-complete", Text.ph("item", item));
                Market.fx(this, owner, "complete");
            }
        } else {
            notices.add(order.owner, "owner-notify-offline",
                item, player.getName(), earned, accepted);
        }
    }

    /** Hands a player all the stored items their inventory can take. */
    void collect(Player player, Order order, boolean quiet) {
        // Looks the order up again by id, so an old reference from a menu is not used. Non-owners
        // and removed orders are ignored without a message.
        order = orders.get(order.id);
        if (order == null || !order.owner.equals(player.getUniqueId())) {
            return;
        }
        int stored = order.stored();
        if (stored <= 0) {
            if (!quiet) {
                msg(player, "collect-none");
            }
            return;
        }
        ItemStack template = new ItemStack(order.material);
        // Hands out only as many items as Market.space reports room for. For example, with 200
        // stored and room for 150, the player gets 150 and is told that 50 are left.
        int give = Math.min(stored, Market.space(player, template));
        if (give <= 0) {
            error(player, "collect-full", Text.ph("left", Format.number(stored)));
            return;
        }
        order.collected += give;
        // collected is written with updateSync before the items are given, while the other writes
        // go through update.
        plugin.database().updateSync("UPDATE orders_orders SET collected = ? WHERE id = ?", order.collected, order.id);
        Market.give(player, template, give);
        msg(player, "collected", Text.ph("amount", Format.number(give)), Text.ph("item", itemName(order.material)));
        Market.fx(this, player, "collect");
        if (give < stored) {
            error(player, "collect-full", Text.ph("left", Format.number(stored - give)));
        }
        removeIfFinished(order);
    }

    /** Cancels an order, refunds the unfilled part and hands over the stored items. */
    void cancel(Player player, Order order) {
        order = orders.get(order.id);
        if (order == null || !order.owner.equals(player.getUniqueId())) {
            return;
        }
        // Only an active order is refunded. Completed, cancelled or expired orders skip straight
        // to collecting. For example, 36 remaining at 2.5 refunds 90.00.
        if (order.active) {
            double refund = Math.round(order.remaining() * order.price * 100) / 100.0;
            order.active = false;
            save(order);
            plugin.economy().deposit(player.getUniqueId(), refund);
            msg(player, "cancelled", Text.ph("refund", money(refund)));
            Market.fx(this, player, "cancel");
        }
        // quiet suppresses "collect-none" when nothing is stored, but a full inventory still
        // reports an error.
        collect(player, order, true);
        // Needed when collect returned early because nothing was stored and so never reached its
        // own removeIfFinished.
        removeIfFinished(order);
    }

    private void expireOrders() {
        long now = System.currentTimeMillis();
        // Iterates over a copy because removeIfFinished can remove entries from the map inside the
        // loop.
        for (Order order : new ArrayList<>(orders.values())) {
            if (!order.active || order.expires > now) {
                continue;
            }
            double refund = Math.round(order.remaining() * order.price * 100) / 100.0;
            order.active = false;
            save(order);
            // The refund goes to the owner's account by UUID, whether or not the owner is online.
            plugin.economy().deposit(order.owner, refund);
            String item = itemName(order.material);
            Player owner = Bukkit.getPlayer(order.owner);
            if (owner != null) {
                msg(owner, "expired", Text.ph("item", item), Text.ph("amount", money(refund)));
                Market.fx(this, owner, "cancel");
            } else {
                // The expiry notice has no deliverer, so it passes an empty name and a count of 0.
                notices.add(order.owner, "expired-offline", item, "", refund, 0);
            }
            removeIfFinished(order);
        }
    }

    // ---- events -----------------------------------------------------------

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Waits 60 ticks, then checks again that the module is enabled and the player is still
        // online before sending queued notices and the reminder about waiting items.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!isEnabled() || !player.isOnline()) {
                return;
            }
            notices.deliver(player, () -> Market.fx(this, player, "owner-notify"));
            int waiting = waiting(player.getUniqueId());
            if (waiting > 0) {
                msg(player, "items-waiting", Text.ph("count", Format.number(waiting)));
            }
        }, 60L);
    }

    /** Refreshes an open delivery menu after any click. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onMenuClick(InventoryClickEvent event) {
        // MONITOR priority runs after the other handlers; this handler only schedules a refresh
        // and never changes the click.
        if (event.getInventory().getHolder() instanceof DeliverMenu menu) {
            menu.refreshSoon();
        }
    }

    /**
     * Cancels drags that touch the delivery menu's slots from 45 up;
     * any other drag refreshes the menu.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onMenuDrag(InventoryDragEvent event) {
        if (!(event.getInventory().getHolder() instanceof DeliverMenu menu)) {
            return;
        }
        // HIGHEST priority lets this cancellation take effect before MONITOR handlers run.
        for (int raw : event.getRawSlots()) {
            // Raw slots count the top inventory first, so raw slots from 45 to size minus 1 are
            // menu slots, while lower slots and the player's own inventory are allowed.
            if (raw >= 45 && raw < menu.size()) {
                event.setCancelled(true);
                return;
            }
        }
        menu.refreshSoon();
    }
}
