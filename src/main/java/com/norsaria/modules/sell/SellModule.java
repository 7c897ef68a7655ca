/*
 * Loads unit prices from config and turns them into per-player payouts: price times the global
 * multiplier times the permission multiplier, capped at Shop's cheapest buy price, with totals
 * floored to cents. /sell hand and /sell all take sellable stacks out of the inventory, price them
 * with price(Player, List) and pass them to payout, which deposits the money, updates the lifetime
 * setting and sends the summary and itemized messages. /sellgui opens SellMenu, whose close path
 * uses the same price and payout, and the click and drag listeners keep its totals up to date.
 * /worth reports prices, while /setworth writes a price into config and reloads the map.
 */
package com.norsaria.modules.sell;

import com.norsaria.NorsaRia;
import com.norsaria.compat.Compat;
import com.norsaria.modules.economy.Market;
import com.norsaria.modules.shop.ShopModule;
import com.norsaria.text.Text;
import com.norsaria.user.User;
import com.norsaria.util.Format;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Sells items for configured prices, scaled by a global multiplier and
 * {@code core.sell.multiplier.<x>} permissions.
 *
 * <p>The module also tracks per-user lifetime earnings and, when Shop is enabled, caps the
 * sell price at the lowest shop buy price.
 */
public final class SellModule extends com.norsaria.module.Module implements Listener {

    /** {@link User} setting storing accumulated lifetime earnings. */
    public static final String LIFETIME_SETTING = "sell.earned";

    /** Permission prefix whose numeric suffix multiplies every sale for that player. */
    private static final String MULTIPLIER_PREFIX = "core.sell.multiplier.";

    /** Result of pricing a set of items: rounded total, item count and per-material [amount, value] lines. */
    record Sale(double total, int count, Map<Material, double[]> lines) {}

    /** Unit sell price by material, from the {@code prices} config section. */
    private final Map<Material, Double> prices = new EnumMap<>(Material.class);

    public SellModule(NorsaRia plugin) {
        super(plugin, "sell");
    }

    @Override
    public String displayName() {
        return "Sell";
    }

    @Override
    public String description() {
        return "Sell items with /sell, /sellgui and /worth";
    }

    @Override
    public Material icon() {
        return Material.SUNFLOWER;
    }

    @Override
    protected void onEnable() {
        Market.permission("core.sell", true);
        Market.permission("core.sell.admin", false);
        // Prices load before the commands register, so the /worth completer and the first /sell
        // already see them.
        loadPrices();
        listen(this);

        command("sell")
            .permission("core.sell")
            .playerOnly()
            .description("Sell items")
            .executor((sender, label, args) -> sell((Player) sender, args))
            .completer((sender, args) -> args.length == 1 ? List.of("hand", "all") : List.of())
            .register();
        command("sellgui")
            .aliases("sellmenu")
            .permission("core.sell")
            .playerOnly()
            .description("Open the sell menu")
            .executor((sender, label, args) -> new SellMenu(this, (Player) sender).open())
            .completer((sender, args) -> List.of())
            .register();
        command("worth")
            .aliases("price", "value")
            .permission("core.sell")
            .description("See what an item is worth")
            .executor(this::worth)
            .completer((sender, args) -> {
                // Offers "hand" plus each priced material in lower case, such as "diamond" for
                // DIAMOND, and only for the first argument.
                if (args.length != 1) return List.of();
                List<String> options = new ArrayList<>(List.of("hand"));
                prices.keySet().forEach(material -> options.add(material.name().toLowerCase(Locale.ROOT)));
                return options;
            })
            .register();
        command("setworth")
            .permission("core.sell.admin")
            .playerOnly()
            .description("Set the sell price of the held item")
            .executor((sender, label, args) -> setWorth((Player) sender, args))
            .completer((sender, args) -> args.length == 1 ? List.of("0", "1", "10", "100") : List.of())
            .register();
    }

    @Override
    protected void onDisable() {
        // Closing each open SellMenu runs its onClose, so the items inside are sold or handed back
        // while the module is still enabled.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (Compat.topInventory(player).getHolder() instanceof SellMenu) player.closeInventory();
        }
    }

    private void loadPrices() {
        // Cleared first so a reload drops prices removed from config.
        prices.clear();
        ConfigurationSection section = config().getConfigurationSection("prices");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            Material material = Material.matchMaterial(key);
            double price = section.getDouble(key);
            // The warning is skipped for keys that Compat.newerContent accepts.
            if (material == null) {
                if (!Compat.newerContent(key)) plugin.getLogger().warning("[sell] Unknown material in prices: " + key);
            } else if (price > 0) {
                prices.put(material, price);
            }
        }
    }

    // ------------------------------------------------------------------------
    // Pricing
    // ------------------------------------------------------------------------

    /** Unit sell price of {@code material}; 0 when it has no price. */
    public double price(Material material) {
        return prices.getOrDefault(material, 0.0);
    }

    /** Whether {@code item} can be sold: priced, without contents, and plain unless custom items are allowed. */
    public boolean sellable(ItemStack item) {
        // Cheap checks come first: null, air and unpriced items fail before the content and
        // plainness checks run.
        if (item == null || item.getType().isAir() || price(item.getType()) <= 0) return false;
        if (Market.hasContents(item)) return false;
        // Custom items pass only when sell-custom-items is true; otherwise Market.isPlain decides.
        return config().getBoolean("sell-custom-items", false) || Market.isPlain(item);
    }

    /** The multiplier from {@code player}'s {@code core.sell.multiplier.<x>} permissions, 1.0 by default. */
    public double personalMultiplier(Player player) {
        return Market.permMultiplier(player, MULTIPLIER_PREFIX, 1.0);
    }

    /**
     * The effective multiplier for {@code player}: the {@code global-multiplier} from config
     * (never below 0) times their personal multiplier.
     */
    public double multiplier(Player player) {
        // Only the global value is clamped. With global 1.5 and personal 2 the result is 3.0, and
        // a global of -1 gives 0.
        return Math.max(0.0, config().getDouble("global-multiplier", 1.0)) * personalMultiplier(player);
    }

    /** Cap a sell price at the cheapest shop buy price when the Shop module is enabled. */
    public double cap(Material material, double unit) {
        ShopModule shop = plugin.modules().get(ShopModule.class);
        // Without an enabled Shop module the price stays uncapped.
        if (shop == null || !shop.isEnabled()) return unit;
        double buy = shop.lowestBuyPrice(material);
        // A buy price of 0 or below counts as having no shop price; a unit of 12 against a buy
        // price of 10 becomes 10.
        return buy > 0 ? Math.min(unit, buy) : unit;
    }

    /** The per-item payout for {@code material}, multiplied and capped; 0 when it has no price. */
    public double unitPrice(Player player, Material material) {
        // The cap applies after the multiplier, so it limits the final payout: a price of 8 times
        // 2 gives 16, and a buy price of 10 cuts it to 10.
        return cap(material, price(material) * multiplier(player));
    }

    /** Payout for {@code item}, or 0 when it is not sellable. */
    public double worth(Player player, ItemStack item) {
        // Gives the whole stack, unrounded: 64 items at 2.5 each are worth 160.
        return sellable(item) ? unitPrice(player, item.getType()) * item.getAmount() : 0.0;
    }

    /** A player's accumulated sell earnings. */
    double lifetime(Player player) {
        try {
            // The setting is stored as a string and defaults to "0".
            return Double.parseDouble(plugin.users().get(player).settingOr(LIFETIME_SETTING, "0"));
        } catch (NumberFormatException ignored) {
            // A corrupt stored value counts as 0 and is not rethrown.
            return 0.0;
        }
    }

    /** Price a bag of items in one pass, grouped by material for itemized reporting. */
    Sale price(Player player, List<ItemStack> items) {
        // The multiplier is read once, so each item in the call uses the same value.
        double multiplier = multiplier(player);
        Map<Material, double[]> lines = new LinkedHashMap<>();
        double total = 0.0;
        int count = 0;
        for (ItemStack item : items) {
            if (!sellable(item)) continue;
            // This is the same formula as unitPrice, reusing the multiplier from above.
            double value = cap(item.getType(), price(item.getType()) * multiplier) * item.getAmount();
            total += value;
            count += item.getAmount();
            // Keyed by material in first-seen order; index 0 holds the amount and index 1 the
            // unrounded value.
            double[] line = lines.computeIfAbsent(item.getType(), m -> new double[2]);
            line[0] += item.getAmount();
            line[1] += value;
        }
        // Floors the total to cents, so 12.349 becomes 12.34. Per-line values stay unrounded. The
        // 1e-9 keeps binary error from losing a cent: 6.4 + 10 is 16.399999999999999.
        return new Sale(Math.floor(total * 100.0 + 1e-9) / 100.0, count, lines);
    }

    /** Deposit {@code sale} to {@code player}, update lifetime total and report it. */
    void payout(Player player, Sale sale) {
        // An empty sale deposits and reports nothing.
        if (sale.count() <= 0) return;
        // The deposit is the floored total from price.
        plugin.economy().deposit(player.getUniqueId(), sale.total());

        User user = plugin.users().get(player);
        // Messages show the unrounded sum; the stored value is floored to cents (1e-9 as in price).
        double lifetime = lifetime(player) + sale.total();
        user.setSetting(LIFETIME_SETTING, String.valueOf(Math.floor(lifetime * 100.0 + 1e-9) / 100.0));

        String total = plugin.economy().format(sale.total());
        msg(player, "sold",
            Text.ph("count", Format.number(sale.count())),
            Text.ph("total", total),
            Text.ph("multiplier", Format.number(multiplier(player))),
            Text.ph("lifetime", plugin.economy().format(lifetime)));

        // Zero or a negative value turns off itemized lines.
        int max = config().getInt("itemized-lines", 5);
        if (max > 0) {
            List<Map.Entry<Material, double[]>> entries = new ArrayList<>(sale.lines().entrySet());
            // Sorted by value, highest first; the sort is stable, so ties keep first-seen order.
            entries.sort((a, b) -> Double.compare(b.getValue()[1], a.getValue()[1]));
            for (int i = 0; i < entries.size() && i < max; i++) {
                Map.Entry<Material, double[]> entry = entries.get(i);
                com.norsaria.text.Text.sendPlain(player, raw("sold-line"),
                    Text.ph("count", Format.number(entry.getValue()[0])),
                    Text.ph("item", Format.pretty(entry.getKey().name())),
                    Text.ph("total", plugin.economy().format(entry.getValue()[1])));
            }
            // With 8 materials and a max of 5, rest is 3.
            if (entries.size() > max) {
                com.norsaria.text.Text.sendPlain(player, raw("sold-more"), Text.ph("rest", entries.size() - max));
            }
        }

        Text.actionBar(player, raw("sold-actionbar"),
            Text.ph("total", total),
            Text.ph("lifetime", plugin.economy().format(lifetime)));
        Market.fx(this, player, "sold");
    }

    // ------------------------------------------------------------------------
    // Commands
    // ------------------------------------------------------------------------

    private void sell(Player player, String[] args) {
        // With no arguments only usage is shown.
        if (args.length == 0) {
            msg(player, "usage");
            return;
        }
        PlayerInventory inv = player.getInventory();
        // Lower-cased so "HAND" and "All" match.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "hand" -> {
                ItemStack hand = inv.getItemInMainHand();
                if (hand.getType().isAir()) {
                    error(player, "nothing-in-hand");
                    return;
                }
                if (!sellable(hand)) {
                    error(player, "not-sellable", Text.ph("item", Market.name(hand)));
                    return;
                }
                // The hand stack is priced while still in hand, then removed, then paid.
                Sale sale = price(player, List.of(hand));
                inv.setItemInMainHand(null);
                payout(player, sale);
            }
            case "all" -> {
                boolean hotbar = config().getBoolean("sell-all-includes-hotbar", true);
                List<ItemStack> sold = new ArrayList<>();
                ItemStack[] contents = inv.getStorageContents();
                // Storage slots 0 to 8 are the hotbar, so starting at 9 leaves it untouched when
                // sell-all-includes-hotbar is false.
                for (int slot = hotbar ? 0 : 9; slot < contents.length; slot++) {
                    ItemStack item = contents[slot];
                    if (sellable(item)) {
                        // The clone keeps the type and amount of the sold stack after the slot is
                        // cleared.
                        sold.add(item.clone());
                        inv.setItem(slot, null);
                    }
                }
                // If nothing matched, no slot has been cleared and no payout happens.
                if (sold.isEmpty()) {
                    error(player, "nothing-to-sell");
                    return;
                }
                payout(player, price(player, sold));
            }
            default -> msg(player, "usage");
        }
    }

    private void worth(CommandSender sender, String label, String[] args) {
        Player player = sender instanceof Player p ? p : null;
        // A non-player gets the raw global multiplier, with no clamp and no personal factor.
        double multiplier = player == null ? config().getDouble("global-multiplier", 1.0) : multiplier(player);
        String mult = Format.number(multiplier);
        // Console may not hold an item, so it must name one.
        if (args.length == 0 || args[0].equalsIgnoreCase("hand")) {
            if (player == null) {
                msg(sender, "usage");
                return;
            }
            ItemStack hand = player.getInventory().getItemInMainHand();
            if (hand.getType().isAir()) {
                error(player, "nothing-in-hand");
                return;
            }
            if (!sellable(hand)) {
                error(player, "worth-none", Text.ph("item", Market.name(hand)));
                return;
            }
            msg(player, "worth",
                Text.ph("item", Market.name(hand)),
                Text.ph("each", plugin.economy().format(cap(hand.getType(), price(hand.getType()) * multiplier))),
                Text.ph("stack", plugin.economy().format(worth(player, hand))),
                Text.ph("multiplier", mult));
            Market.fx(this, player, "update");
        } else {
            // Market.material turns the argument into a material, and null means it is unknown.
            Material material = Market.material(args[0]);
            if (material == null) {
                error(sender, "worth-unknown", Text.ph("input", args[0]));
                return;
            }
            String name = Format.pretty(material.name());
            // A known but unpriced material is reported as worth-none rather than unknown.
            if (price(material) <= 0) {
                error(sender, "worth-none", Text.ph("item", name));
                return;
            }
            msg(sender, "worth-material",
                Text.ph("item", name),
                Text.ph("each", plugin.economy().format(cap(material, price(material) * multiplier))),
                Text.ph("multiplier", mult));
        }
    }

    private void setWorth(Player player, String[] args) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        // No argument gives -1, which fails the check. A price of 0 is stored, but loadPrices
        // skips it, so the item becomes unsellable.
        double price = args.length == 0 ? -1 : Format.parseAmount(args[0]);
        if (args.length == 0 || hand.getType().isAir() || price < 0) {
            msg(player, "setworth-usage");
            return;
        }
        // Keyed by the enum name, which Material.matchMaterial resolves on reload.
        config().set("prices." + hand.getType().name(), price);
        saveConfig();
        // Reloading right away applies the new price to later sales and completions.
        loadPrices();
        msg(player, "setworth-done",
            Text.ph("item", Format.pretty(hand.getType().name())),
            Text.ph("price", plugin.economy().format(price)));
        Market.fx(this, player, "admin");
    }

    void error(CommandSender sender, String key, TagResolver... ph) {
        msg(sender, key, ph);
        // The error effect plays only for players, since console cannot hear it.
        if (sender instanceof Player player) Market.fx(this, player, "error");
    }

    /**
     * Recalculates after the menu has processed a click, including shift-clicks and
     * hotbar swaps whose visible result is only known from the inventory state.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onMenuClick(InventoryClickEvent event) {
        // MONITOR runs after other handlers have settled the click, and refreshSoon still waits a
        // tick for the inventory to change.
        if (event.getInventory().getHolder() instanceof SellMenu menu) menu.refreshSoon();
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onMenuDrag(InventoryDragEvent event) {
        // Only drags in a SellMenu are handled; other inventories pass through.
        if (!(event.getInventory().getHolder() instanceof SellMenu menu)) return;
        for (int slot : event.getRawSlots()) {
            // Raw slots below the menu size belong to the menu, so a drag that touches any control
            // slot from 45 up is cancelled as a whole, while slots at or above size are the
            // player's inventory.
            if (slot >= SellMenu.ITEM_SLOTS && slot < menu.size()) {
                // HIGHEST lets this cancellation land before MONITOR handlers see the event.
                event.setCancelled(true);
                return;
            }
        }
        // Drags that stay inside item slots or the player inventory trigger a deferred refresh.
        menu.refreshSoon();
    }
}
