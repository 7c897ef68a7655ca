/*
 * Builds the shop's three inventory screens: a category picker, a paged list of one category's
 * entries, and a quantity chooser for multi-unit purchases. Each screen reads its layout from the
 * module config under "gui.<screen>" and attaches click callbacks that call back into ShopModule
 * for permission checks, names, prices, messages, buying and selling. Moving between the picker
 * and the category pages builds and opens a new Holder each time. The quantity screen keeps one
 * Holder and redraws into it whenever its selected amount changes. ShopModule.onDisable looks for
 * Holder as the inventory holder to find open shop screens.
 */
package com.norsaria.modules.shop;

import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.gui.PagedGui;
import com.norsaria.modules.economy.Market;
import com.norsaria.text.Text;
import com.norsaria.util.ChatInput;
import com.norsaria.util.Format;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

final class ShopMenu {

    /**
     * A distinct subclass of Gui so that open shop screens can be told apart by holder type.
     * ShopModule.onDisable uses this to close them before clearing categories.
     */
    static final class Holder extends Gui {
        Holder(int rows, String title, TagResolver... placeholders) {
            super(rows, title, placeholders);
        }
    }

    private ShopMenu() {
    }

    /**
     * Returns the config section "gui.<path>". Callers read from the result directly, so the
     * "main", "category" and "quantity" sections must exist in config.
     */
    private static ConfigurationSection gui(ShopModule module, String path) {
        return module.config().getConfigurationSection("gui." + path);
    }

    /**
     * Builds a glass-pane item from the material named under key. fallback is passed to
     * ItemBuilder.material for the case where that name yields no material.
     */
    private static ItemStack pane(ConfigurationSection section, String key, Material fallback) {
        return ItemBuilder.pane(ItemBuilder.material(section.getString(key), fallback));
    }

    /* -------------------------------------------------------------------------------- */
    /* Category selection                                                                */
    /* -------------------------------------------------------------------------------- */

    static void main(ShopModule module, Player player) {
        ConfigurationSection section = gui(module, "main");
        // Rows are clamped to 3..6. For example, 8 becomes 6, 1 becomes 3, and a missing value
        // gives the default 5.
        int rows = Math.max(3, Math.min(6, section.getInt("rows", 5)));
        Holder menu = new Holder(rows, section.getString("title", "Shop"));
        menu.fill(pane(section, "filler", Material.BLACK_STAINED_GLASS_PANE));
        menu.border(pane(section, "border", Material.PURPLE_STAINED_GLASS_PANE));

        // The balance is read once, when the screen is built. It is not updated while the screen
        // stays open.
        TagResolver balance = Text.ph("balance",
                module.money(module.plugin().economy().balance(player.getUniqueId())));
        menu.set(section.getInt("info-slot", 4),
                ItemBuilder.fromConfig(section.getConfigurationSection("info"), balance).build());

        for (ShopModule.Category category : module.categories()) {
            // A category with no configured slot keeps slot -1 and can only be reached through
            // /shop <id>. Categories the player may not use are left out entirely.
            if (category.slot() < 0 || !module.canUse(player, category)) {
                continue;
            }
            // The "items" placeholder is the number of entries that survived loading for this
            // category.
            ItemStack icon = ItemBuilder.fromConfig(category.icon(), Text.ph("items", category.entries().size()))
                    .hideFlags().build();
            menu.set(category.slot(), icon, event -> {
                Market.fx(module, player, "click");
                category(module, player, category, 0);
            });
        }
        // The default close slot is the middle of the bottom row. With 5 rows this is 45 - 5 = 40.
        menu.set(section.getInt("close-slot", rows * 9 - 5),
                ItemBuilder.fromConfig(section.getConfigurationSection("close")).build(),
                event -> player.closeInventory());
        menu.open(player);
        Market.fx(module, player, "open");
    }

    /* -------------------------------------------------------------------------------- */
    /* Category contents                                                                 */
    /* -------------------------------------------------------------------------------- */

    static void category(ShopModule module, Player player, ShopModule.Category category, int page) {
        // Checked again here because this screen is also reached from the command and from page
        // buttons, not only from the picker.
        if (!module.canUse(player, category)) {
            module.error(player, "no-category-permission");
            return;
        }
        ConfigurationSection section = gui(module, "category");
        int[] slots = PagedGui.SLOTS;
        List<ShopModule.Entry> entries = category.entries();
        // Ceiling division, with at least one page so an empty category still opens. For example,
        // 30 entries over 28 content slots gives (30 + 27) / 28 = 2 pages.
        int pages = Math.max(1, (entries.size() + slots.length - 1) / slots.length);
        // An out-of-range page is clamped. For example, a request for page 5 when there are 2
        // pages shows index 1, and a negative page shows 0.
        int current = Math.max(0, Math.min(page, pages - 1));

        Holder menu = new Holder(6, section.getString("title", "<category>")
                + " <dark_gray>(" + (current + 1) + "/" + pages + ")",
                Text.phParsed("category", category.title()));
        menu.fill(pane(section, "filler", Material.BLACK_STAINED_GLASS_PANE));
        menu.border(pane(section, "border", Material.PURPLE_STAINED_GLASS_PANE));
        // The content slots are emptied after fill and border. This way, slots on the last page
        // with no entry stay blank instead of showing filler.
        for (int slot : slots) {
            menu.clear(slot);
        }

        int start = current * slots.length;
        // Stops early on the last page once the entries run out.
        for (int i = 0; i < slots.length && start + i < entries.size(); i++) {
            ShopModule.Entry entry = entries.get(start + i);
            menu.set(slots[i], icon(module, entry), event -> {
                ClickType click = event.getClick();
                // Right-click on a sellable entry sells it. Shift-right passes Integer.MAX_VALUE,
                // which sells every matching stack, and a plain right-click sells one. A
                // right-click on an entry that cannot be sold falls through to the buy path below.
                if (click.isRightClick() && entry.sellable()) {
                    module.sell(player, entry, click.isShiftClick() ? Integer.MAX_VALUE : 1);
                    return;
                }
                // Left-clicking a sell-only entry lands here and reports "not-buyable".
                if (!entry.buyable()) {
                    module.error(player, entry.sellable() ? "not-buyable" : "not-sellable");
                    return;
                }
                Market.fx(module, player, "click");
                // An entry with max quantity 1 is bought in one click. A successful purchase
                // rebuilds the same page so the balance item is updated.
                if (entry.maxQuantity() <= 1) {
                    if (module.buy(player, entry, 1)) {
                        category(module, player, category, current); // refresh the page
                    }
                } else {
                    // Larger limits open the quantity screen. It is given the current page so its
                    // back button returns here.
                    new Quantity(module, player, category, current, entry).open();
                }
            });
        }

        // The default slots 45, 48, 49, 50 and 53 all lie in the bottom row of this fixed 6-row
        // screen.
        menu.set(section.getInt("back-slot", 45),
                ItemBuilder.fromConfig(section.getConfigurationSection("back")).build(), event -> {
                    Market.fx(module, player, "click");
                    main(module, player);
                });
        // Previous and next buttons only appear when that page exists, so their slots otherwise
        // keep whatever was placed there before.
        if (current > 0) {
            menu.set(section.getInt("previous-slot", 48),
                    ItemBuilder.fromConfig(section.getConfigurationSection("previous")).build(), event -> {
                        Market.fx(module, player, "page");
                        category(module, player, category, current - 1);
                    });
        }
        if (current < pages - 1) {
            menu.set(section.getInt("next-slot", 50),
                    ItemBuilder.fromConfig(section.getConfigurationSection("next")).build(), event -> {
                        Market.fx(module, player, "page");
                        category(module, player, category, current + 1);
                    });
        }
        menu.set(section.getInt("close-slot", 49),
                ItemBuilder.fromConfig(section.getConfigurationSection("close")).build(),
                event -> player.closeInventory());
        menu.set(section.getInt("balance-slot", 53),
                ItemBuilder.fromConfig(section.getConfigurationSection("balance"),
                        Text.ph("balance", module.money(module.plugin().economy().balance(player.getUniqueId())))).glow()
                        .build());
        menu.open(player);
    }

    /**
     * Adds the buy, sell and stack placeholders to the entry's icon. "stack" is always 64 times
     * the buy price, whatever the material's real stack size. The lore block is chosen in this
     * order: "lore-command" for any command entry, then by whether the entry is buyable, sellable
     * or both. An entry that is only sellable gets "lore-sell-only".
     */
    private static ItemStack icon(ShopModule module, ShopModule.Entry entry) {
        TagResolver[] ph = {
                Text.ph("buy", module.money(entry.buy())),
                Text.ph("sell", module.money(entry.sell())),
                Text.ph("stack", module.money(entry.buy() * 64))
        };
        String loreKey = entry.command() ? "lore-command"
                : entry.buyable() && entry.sellable() ? "lore-buy-sell"
                : entry.buyable() ? "lore-buy-only" : "lore-sell-only";
        return module.icon(entry, ph)
                .addLore(module.config().getStringList("gui.category." + loreKey), ph)
                .hideFlags().build();
    }

    /* -------------------------------------------------------------------------------- */
    /* Purchase quantity                                                                 */
    /* -------------------------------------------------------------------------------- */

    private static final class Quantity {

        private final ShopModule module;
        private final Player player;
        private final ShopModule.Category category;
        private final int page;
        private final ShopModule.Entry entry;
        private final ConfigurationSection section;
        /**
         * Created in open() and reused by every render(). Clicks and confirmations redraw this
         * same inventory.
         */
        private Holder menu;
        /**
         * The currently selected quantity. It starts at 1, is changed by presets and chat input,
         * and survives reopening because open() does not reset it.
         */
        private int amount = 1;

        Quantity(ShopModule module, Player player, ShopModule.Category category, int page,
                 ShopModule.Entry entry) {
            this.module = module;
            this.player = player;
            this.category = category;
            this.page = page;
            this.entry = entry;
            // The quantity section is read once, when the screen is built.
            this.section = gui(module, "quantity");
        }

        /**
         * Builds a new Holder, draws it with the current amount and opens it. askCustom calls this
         * again after chat input.
         */
        void open() {
            int rows = Math.max(3, Math.min(6, section.getInt("rows", 5)));
            menu = new Holder(rows, section.getString("title", "Buy"), Text.ph("item", module.name(entry)));
            menu.fill(pane(section, "filler", Material.BLACK_STAINED_GLASS_PANE));
            menu.border(pane(section, "border", Material.PURPLE_STAINED_GLASS_PANE));
            render();
            menu.open(player);
        }

        /**
         * Formatted from the unrounded product. ShopModule.buy charges that product rounded up to
         * the cent.
         */
        private String total(int count) {
            return module.money(entry.buy() * count);
        }

        private void render() {
            // The balance is re-read on every render, so "balance" and "after" are current after
            // each purchase or preset change.
            double balance = module.plugin().economy().balance(player.getUniqueId());
            double cost = entry.buy() * amount;
            // "after" is floored at 0, so an unaffordable amount shows 0 rather than a negative
            // figure.
            TagResolver[] ph = {
                    Text.ph("amount", Format.number(amount)),
                    Text.ph("each", module.money(entry.buy())),
                    Text.ph("total", total(amount)),
                    Text.ph("balance", module.money(balance)),
                    Text.ph("after", module.money(Math.max(0, balance - cost))),
                    Text.ph("item", module.name(entry))
            };

            ItemStack display = module.icon(entry, ph).amount(amount)
                    .addLore(section.getStringList("display-lore"), ph).hideFlags().build();
            menu.set(section.getInt("display-slot", 13), display);

            ConfigurationSection presets = section.getConfigurationSection("presets");
            if (presets != null) {
                // Each preset key is a quantity and its value is a slot. For example, "16: 20"
                // puts an x16 button in slot 20. Keys that are not numbers are skipped, and counts
                // outside 1..maxQuantity are not shown.
                for (Map.Entry<String, Object> preset : presets.getValues(false).entrySet()) {
                    int count;
                    try {
                        count = Integer.parseInt(preset.getKey());
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    if (count < 1 || count > entry.maxQuantity()) {
                        continue;
                    }
                    // Bukkit's getInt returns 0 when the value is not an integer, so such a preset
                    // lands in slot 0.
                    int slot = presets.getInt(preset.getKey());
                    boolean selected = count == amount;
                    TagResolver[] pph = {Text.ph("amount", count), Text.ph("total", total(count))};
                    ItemBuilder button = module.icon(entry, pph)
                            .name(section.getString("preset-name", "x<amount>"), pph)
                            .lore(section.getStringList(selected ? "preset-selected-lore" : "preset-lore"), pph)
                            .hideFlags();
                    // The glint marks the preset that matches the current amount.
                    button.meta(meta -> meta.setEnchantmentGlintOverride(selected));
                    ItemStack built = button.build();
                    // The button's stack size shows the quantity, capped to the item's max stack
                    // size. For example, x128 on a 64-stack material shows 64.
                    built.setAmount(Math.max(1, Math.min(count, built.getMaxStackSize())));
                    // Sets the amount and redraws into the same menu, which replaces every button
                    // in place.
                    menu.set(slot, built, event -> {
                        amount = count;
                        Market.fx(module, player, "click");
                        render();
                    });
                }
            }

            menu.set(section.getInt("custom-slot", 42),
                    ItemBuilder.fromConfig(section.getConfigurationSection("custom"), ph).build(),
                    event -> askCustom());
            menu.set(section.getInt("back-slot", 38),
                    ItemBuilder.fromConfig(section.getConfigurationSection("back"), ph).build(), event -> {
                        Market.fx(module, player, "cancel");
                        category(module, player, category, page);
                    });
            // Buys the current amount. On success the screen is redrawn with a fresh balance and
            // the amount is kept, so the same purchase can be repeated.
            menu.set(section.getInt("confirm-slot", 40),
                    ItemBuilder.fromConfig(section.getConfigurationSection("confirm"), ph).build(), event -> {
                        if (module.buy(player, entry, amount)) {
                            render();
                        }
                    });
        }

        /**
         * Asks for a quantity in chat, with <max> in the prompt replaced by the entry's limit.
         */
        private void askCustom() {
            int max = entry.maxQuantity();
            ChatInput.ask(player, module.raw("custom-prompt").replace("<max>", String.valueOf(max)), input -> {
                int value;
                try {
                    // The parsed value is cast to int, so any fractional part is dropped. A parse
                    // exception is turned into -1, which counts as invalid.
                    value = (int) Format.parseAmount(input);
                } catch (Exception e) {
                    value = -1;
                }
                // An invalid or out-of-range value reports "custom-invalid" and keeps the previous
                // amount. Either way the screen is reopened below.
                if (value < 1 || value > max) {
                    module.error(player, "custom-invalid", Text.ph("input", input), Text.ph("max", max));
                } else {
                    amount = value;
                }
                if (module.isEnabled()) { // the module may have been disabled while chatting
                    open();
                }
            }, () -> {
                // The second callback reopens the screen only if the module is still enabled and
                // the player is still online.
                if (module.isEnabled() && player.isOnline()) {
                    open();
                }
            });
        }
    }
}
