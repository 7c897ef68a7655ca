/*
 * Loads shop categories and their entries from config, registers the /shop command (alias
 * "market") and carries out purchases and sales against the plugin economy. ShopMenu draws the
 * screens and calls back here for permission checks, icons, names, money formatting and
 * transactions. The ordered categories map is the shared state. load fills it at enable. The
 * command, the tab completer, the menus and lowestBuyPrice read it. onDisable clears it only after
 * closing any open shop screen. Prices and quantity limits are checked once, at load time.
 */
package com.norsaria.modules.shop;

import com.norsaria.NorsaRia;
import com.norsaria.compat.Compat;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.modules.economy.Market;
import com.norsaria.text.Text;
import com.norsaria.util.Format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Category-based admin shop: GUI browsing with buy & sell. Items, prices and quantity
 * limits are edited in config — {@code max-quantity: 1} turns an entry into a one-click buy.
 * Products can be items or console commands.
 */
public final class ShopModule extends com.norsaria.module.Module {

    /** One product, parsed at load time. */
    record Entry(String id, Material material, double buy, double sell, boolean command, int maxQuantity,
                 ConfigurationSection display, List<String> commands) {

        /**
         * Any positive buy price makes an entry buyable.
         */
        boolean buyable() {
            return buy > 0;
        }

        /** Command products cannot be sold. */
        boolean sellable() {
            return !command && sell > 0;
        }

        /**
         * A single plain stack of the material, with no display settings applied. It is used for
         * the space check and for giving items, so bought items carry no custom name or lore.
         */
        ItemStack template() {
            return new ItemStack(material);
        }
    }

    /**
     * slot is -1 when not configured. permission means using the category needs core.shop.<id> or
     * core.admin.
     */
    record Category(String id, int slot, String title, ConfigurationSection icon, boolean permission,
                    List<Entry> entries) {
    }

    /**
     * Keyed by lower-cased id. Insertion order follows the config, which sets the order in the
     * picker and in tab completion.
     */
    private final Map<String, Category> categories = new LinkedHashMap<>();

    public ShopModule(NorsaRia plugin) {
        super(plugin, "shop");
    }

    @Override
    public String displayName() {
        return "Shop";
    }

    @Override
    public String description() {
        return "Category admin shop with buy & sell";
    }

    @Override
    public Material icon() {
        return Material.EMERALD;
    }

    @Override
    protected void onEnable() {
        Market.permission("core.shop", true);
        // Loaded before the command is registered, so lookups and completion see the categories.
        load();
        command("shop").aliases("market").permission("core.shop").playerOnly()
                .description("Open the server shop").executor((sender, label, args) -> {
                    // playerOnly restricts the sender to players, which this cast depends on.
                    Player player = (Player) sender;
                    if (args.length == 0) {
                        ShopMenu.main(this, player);
                        return;
                    }
                    // Lower-cased to match the map keys, so "/shop Ores" finds the category
                    // "ores".
                    Category category = categories.get(args[0].toLowerCase(Locale.ROOT));
                    if (category == null) {
                        error(player, "unknown-category", Text.ph("input", args[0]));
                        return;
                    }
                    ShopMenu.category(this, player, category, 0);
                }).completer((sender, args) -> args.length == 1
                        ? categories.values().stream().filter(c -> canUse((Player) sender, c)).map(Category::id).toList()
                        : List.of())
                .register();
    }

    @Override
    protected void onDisable() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Closes any open shop screen so that no click callbacks run against the categories
            // cleared below.
            if (Compat.topInventory(player).getHolder() instanceof ShopMenu.Holder) {
                player.closeInventory();
            }
        }
        categories.clear();
    }

    private void load() {
        // Cleared first, so loading replaces the previous contents rather than adding to them.
        categories.clear();
        ConfigurationSection root = config().getConfigurationSection("categories");
        if (root == null) {
            return;
        }
        for (String id : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(id);
            // enabled defaults to true. Keys whose value is not a section are skipped.
            if (section == null || !section.getBoolean("enabled", true)) {
                continue;
            }
            List<Entry> entries = new ArrayList<>();
            ConfigurationSection items = section.getConfigurationSection("items");
            if (items != null) {
                for (String key : items.getKeys(false)) {
                    // entry returns null for products that are invalid or have no usable price,
                    // and these are dropped.
                    Entry entry = entry(id, key, items.getConfigurationSection(key));
                    if (entry != null) {
                        entries.add(entry);
                    }
                }
            }
            // The lower-cased id is the map key, the permission suffix and the command argument.
            // Ids that differ only in case collide, and the later one replaces the earlier value.
            String lower = id.toLowerCase(Locale.ROOT);
            if (section.getBoolean("permission", false)) {
                Market.permission("core.shop." + lower, false);
            }
            categories.put(lower, new Category(lower, section.getInt("slot", -1),
                    section.getString("title", id), section.getConfigurationSection("icon"),
                    section.getBoolean("permission", false), entries));
        }
    }

    private Entry entry(String category, String key, ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        // type defaults to "item". The value "command" is matched regardless of case.
        boolean command = "command".equalsIgnoreCase(section.getString("type", "item"));
        ConfigurationSection display = section.getConfigurationSection("display");
        // Uses material, falling back to display.material, and to null if both are absent.
        String materialName = section.getString("material",
                display == null ? null : display.getString("material"));
        Material material = Market.material(materialName);
        if (material == null) {
            // The warning is skipped when Compat.newerContent accepts the name. The entry is
            // dropped in either case.
            if (!Compat.newerContent(materialName)) {
                plugin.getLogger().warning("[shop] " + category + "." + key + ": unknown material '"
                        + materialName + "', skipped.");
            }
            return null;
        }
        // Negative prices are clamped to 0, which makes them count as unset.
        double buy = Math.max(0, section.getDouble("buy", 0));
        double sell = Math.max(0, section.getDouble("sell", 0));
        // An entry is kept only with a positive buy price, or as an item entry with a positive
        // sell price. For example, a command with buy 0 and sell 5 is dropped.
        if (buy <= 0 && (command || sell <= 0)) {
            return null; // nothing to buy or sell
        }
        // The default limit is 64 for commands and the global max-custom-quantity for items.
        // Values below 1 are raised to 1.
        int max = Math.max(1, section.getInt("max-quantity", command ? 64 : config().getInt("max-custom-quantity", 2304)));
        return new Entry(key, material, buy, sell, command, max, display, section.getStringList("commands"));
    }

    /**
     * Returns the live values view of the map, in load order.
     */
    Collection<Category> categories() {
        return categories.values();
    }

    /**
     * The cheapest active buy price for a material, or 0 when nothing is sold.
     */
    public double lowestBuyPrice(Material material) {
        // 0 doubles as "none found" and as the starting value. Only item entries count, from every
        // category whatever its permission setting.
        double lowest = 0;
        for (Category category : categories.values()) {
            for (Entry entry : category.entries()) {
                if (!entry.command() && entry.buyable() && entry.material() == material
                        && (lowest == 0 || entry.buy() < lowest)) {
                    lowest = entry.buy();
                }
            }
        }
        return lowest;
    }

    /**
     * Allowed when the category has no permission flag, or the player has core.shop.<id>, or the
     * player has core.admin.
     */
    boolean canUse(Player player, Category category) {
        return !category.permission() || player.hasPermission("core.shop." + category.id())
                || player.hasPermission("core.admin");
    }

    String money(double amount) {
        return plugin.economy().format(amount);
    }

    void error(Player player, String key, TagResolver... ph) {
        msg(player, key, ph);
        Market.fx(this, player, "error");
    }

    /**
     * Handles three cases. With no display, the icon is the plain material. With a display
     * material, the whole item comes from the display section. Otherwise the entry's material is
     * used with the display's name, lore and glow applied.
     */
    ItemBuilder icon(Entry entry, TagResolver... ph) {
        ConfigurationSection display = entry.display();
        if (display == null) {
            return ItemBuilder.of(entry.material());
        }
        if (display.contains("material")) {
            return ItemBuilder.fromConfig(display, ph);
        }
        ItemBuilder builder = ItemBuilder.of(entry.material());
        if (display.contains("name")) {
            builder.name(display.getString("name"), ph);
        }
        if (!display.getStringList("lore").isEmpty()) {
            builder.lore(display.getStringList("lore"), ph);
        }
        if (display.getBoolean("glow")) {
            builder.glow();
        }
        return builder;
    }

    /**
     * Uses the display name if present. Otherwise it uses the material's translatable name, which
     * each client shows in its own language.
     */
    Component name(Entry entry) {
        if (entry.display() != null && entry.display().contains("name")) {
            return Text.parse(entry.display().getString("name"));
        }
        return Component.translatable(entry.material().translationKey());
    }

    /* -------------------------------------------------------------------------------- */
    /* Transactions                                                                      */
    /* -------------------------------------------------------------------------------- */

    /** Buys {@code amount} of an entry (clamped to its max quantity). Returns success. */
    boolean buy(Player player, Entry entry, int amount) {
        if (!entry.buyable()) {
            error(player, "not-buyable");
            return false;
        }
        // The amount is clamped to 1..maxQuantity. For example, a request for 100 with a limit of
        // 64 buys 64, and 0 buys 1.
        amount = Math.max(1, Math.min(amount, entry.maxQuantity()));
        // Rounded up to the cent.
        double total = Math.ceil(entry.buy() * amount * 100 - 1e-6) / 100;
        double balance = plugin.economy().balance(player.getUniqueId());
        // The cheap checks run before any money moves. withdraw is still checked because it can
        // fail after this point.
        if (balance < total) {
            error(player, "not-enough-money", Text.ph("total", money(total)), Text.ph("balance", money(balance)));
            return false;
        }
        // Only item entries are checked, and only when deny-when-full is on, which is the default.
        // Room for one item is enough. Whatever Market.give reports as dropped is announced
        // afterwards.
        if (!entry.command() && config().getBoolean("deny-when-full", true)
                && Market.space(player, entry.template()) <= 0) {
            error(player, "inventory-full");
            return false;
        }
        if (!plugin.economy().withdraw(player.getUniqueId(), total)) {
            error(player, "not-enough-money", Text.ph("total", money(total)), Text.ph("balance", money(balance)));
            return false;
        }

        int dropped = 0;
        if (entry.command()) {
            // Each command runs as console with %player% and %amount% replaced. The amount is the
            // clamped value.
            for (String command : entry.commands()) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command
                        .replace("%player%", player.getName())
                        .replace("%amount%", String.valueOf(amount)));
            }
        } else {
            dropped = Market.give(player, entry.template(), amount);
        }
        msg(player, "bought", Text.ph("amount", Format.number(amount)), Text.ph("item", name(entry)),
                Text.ph("total", money(total)));
        if (dropped > 0) {
            msg(player, "bought-dropped", Text.ph("dropped", dropped));
        }
        Market.fx(this, player, "buy");
        return true;
    }

    /**
     * Sells up to {@code max} of an entry from the storage contents, only taking plain items.
     */
    void sell(Player player, Entry entry, int max) {
        if (!entry.sellable()) {
            error(player, "not-sellable");
            return;
        }
        ItemStack[] contents = player.getInventory().getStorageContents();
        int sold = 0;
        // Scans storage slots in order and stops once max items have been taken. Stacks that are
        // not plain are skipped.
        for (int slot = 0; slot < contents.length && sold < max; slot++) {
            ItemStack item = contents[slot];
            if (item == null || item.getType() != entry.material() || !Market.isPlain(item)) {
                continue;
            }
            // Takes only what is still needed. For example, with max 1 a 32-stack is left at 31.
            // With Integer.MAX_VALUE every matching stack is taken whole and its slot cleared.
            int take = Math.min(item.getAmount(), max - sold);
            sold += take;
            if (take >= item.getAmount()) {
                player.getInventory().setItem(slot, null);
            } else {
                item.setAmount(item.getAmount() - take);
            }
        }
        // When nothing matched, the player gets an error and no money is deposited.
        if (sold == 0) {
            error(player, "nothing-to-sell", Text.ph("item", name(entry)));
            return;
        }
        // Rounded down to the cent.
        double total = Math.floor(entry.sell() * sold * 100 + 1e-6) / 100;
        // Paid only after the items have been removed.
        plugin.economy().deposit(player.getUniqueId(), total);
        msg(player, "sold", Text.ph("amount", Format.number(sold)), Text.ph("item", name(entry)),
                Text.ph("total", money(total)));
        Market.fx(this, player, "sell");
    }
}
