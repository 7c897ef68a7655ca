/*
 * Builds and opens the store's chest menu from the gui config section, and opens nothing if that
 * section is missing. open fills the grid and draws the border, then reserves the website and
 * close button slots. Each package shown in the menu goes at its own slot or the next free
 * interior slot. Package and website clicks play a sound, optionally close the menu, and send a
 * link through the module.
 */
package com.norsaria.modules.store;

import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Store menu. The layout lives in config (rows, border material, filler, website and
 * close buttons); packages that set an explicit {@code slot} inside the menu stay put, the rest
 * fill the free slots of the interior in order.
 */
final class StoreMenu {

    private final StoreModule module;

    /** Marker type for this module's menus. */
    static final class Holder extends Gui {
        Holder(int rows, String title) {
            super(rows, title);
        }
    }

    StoreMenu(StoreModule module) {
        this.module = module;
    }

    void open(Player player) {
        ConfigurationSection gui = module.config().getConfigurationSection("gui");
        if (gui == null) {
            return;
        }
        // Rows are clamped to 2..6; e.g. rows: 9 becomes 6 and rows: 1 becomes 2.
        int rows = Math.max(2, Math.min(6, gui.getInt("rows", 4)));
        Holder menu = new Holder(rows, gui.getString("title", "Store"));

        ItemStack filler = ItemBuilder.pane(ItemBuilder.material(gui.getString("filler"), Material.BLACK_STAINED_GLASS_PANE));
        menu.fill(filler);
        menu.border(ItemBuilder.pane(ItemBuilder.material(gui.getString("border"), Material.PURPLE_STAINED_GLASS_PANE)));

        // Decide button slots before packages so auto-placed packages skip them.
        Set<Integer> reserved = new HashSet<>();
        ConfigurationSection website = gui.getConfigurationSection("website");
        if (website != null && website.getBoolean("enabled", true)) {
            reserved.add(website.getInt("slot", -1));
        }
        ConfigurationSection close = gui.getConfigurationSection("close");
        if (close != null && close.getBoolean("enabled", true)) {
            reserved.add(close.getInt("slot", -1));
        }

        List<StorePackage> packages = module.rules().packages().values().stream()
                .filter(StorePackage::showInMenu)
                .toList();

        // innerSlots also excludes every explicit package slot, so an auto-placed package does not
        // land on one that was pinned.
        List<Integer> free = innerSlots(rows, reserved, packages);
        int next = 0;
        for (StorePackage pkg : packages) {
            int slot = pkg.slot();
            // A slot below 0 or past the last slot counts as unset and takes the next free slot;
            // packages left once the free list runs out are not shown.
            if (slot < 0 || slot >= rows * 9) {
                if (next >= free.size()) {
                    continue; // no free slot left
                }
                slot = free.get(next++);
            }
            menu.set(slot, item(pkg, gui), event -> click(player, pkg));
        }

        if (packages.isEmpty()) {
            ConfigurationSection empty = gui.getConfigurationSection("empty");
            if (empty != null) {
                // The default slot is rows*9/2-5, e.g. 13 for a 4-row menu.
                menu.set(empty.getInt("slot", rows * 9 / 2 - 5), ItemBuilder.fromConfig(empty).build());
            }
        }

        // The URL is read once per open and shared by the button's url placeholder and its click
        // link.
        String storeUrl = module.storeUrl();
        if (website != null && website.getBoolean("enabled", true)) {
            menu.set(website.getInt("slot"), ItemBuilder.fromConfig(website, Text.ph("url", storeUrl)).build(), event -> {
                module.play(player, "click");
                if (gui.getBoolean("close-on-click", true)) {
                    player.closeInventory();
                }
                module.sendLink(player, storeUrl, null);
            });
        }
        if (close != null && close.getBoolean("enabled", true)) {
            menu.set(close.getInt("slot"), ItemBuilder.fromConfig(close).build(), event -> {
                module.play(player, "close");
                player.closeInventory();
            });
        }

        menu.open(player);
        module.play(player, "open");
    }

    private ItemStack item(StorePackage pkg, ConfigurationSection gui) {
        // A `<description>` line in the template expands into the package's description lines.
        List<String> template = gui.getStringList("package.lore");
        List<String> lore = new ArrayList<>();
        for (String line : template) {
            if (line.trim().equals("<description>")) {
                lore.addAll(pkg.description());
            } else {
                lore.add(line);
            }
        }

        ItemBuilder builder = ItemBuilder.of(pkg.icon())
                .name(gui.getString("package.name", "<name>"), Text.phParsed("name", pkg.name()))
                .lore(lore,
                        Text.phParsed("name", pkg.name()),
                        Text.phParsed("price", pkg.price()),
                        Text.ph("id", pkg.id()),
                        Text.ph("max", Integer.valueOf(pkg.maxQuantity())))
                .hideFlags();
        if (pkg.glow()) {
            builder.glow();
        }
        if (!pkg.head().isEmpty()) {
            builder.head(pkg.head());
        }
        // Custom model data is applied only when positive, so 0 keeps the icon's default model.
        if (pkg.customModelData() > 0) {
            builder.meta(meta -> meta.setCustomModelData(pkg.customModelData()));
        }
        return builder.build();
    }

    private void click(Player player, StorePackage pkg) {
        module.play(player, "link");
        // Reads close-on-click by its full path, the same key the website button reads from the
        // gui section.
        if (module.config().getBoolean("gui.close-on-click", true)) {
            player.closeInventory();
        }
        module.sendLink(player, pkg.url(), pkg);
    }

    /** Free slots in the interior, in reading order, skipping border columns and reserved slots. */
    private static List<Integer> innerSlots(int rows, Set<Integer> reserved, List<StorePackage> packages) {
        Set<Integer> taken = new HashSet<>(reserved);
        for (StorePackage pkg : packages) {
            if (pkg.slot() >= 0) {
                taken.add(pkg.slot());
            }
        }
        List<Integer> slots = new ArrayList<>();
        // The interior is rows 1..rows-2 and columns 1..7; e.g. a 4-row menu offers slots 10-16
        // and 19-25 before taken slots are removed.
        for (int row = 1; row < rows - 1; row++) {
            for (int col = 1; col < 8; col++) {
                int slot = row * 9 + col;
                if (!taken.contains(slot)) {
                    slots.add(slot);
                }
            }
        }
        if (slots.isEmpty()) { // no free interior slot (e.g. 2-row menus); use the top row
            for (int slot = 0; slot < 9; slot++) {
                if (!taken.contains(slot)) {
                    slots.add(slot);
                }
            }
        }
        return slots;
    }
}
