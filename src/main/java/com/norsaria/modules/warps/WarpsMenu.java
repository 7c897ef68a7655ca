/*
 * Builds the warp browser, the admin editor and the delete confirmation from the gui section of
 * the module config, rebuilding each screen from scratch whenever it opens. open paginates the
 * warps the viewer may see and draws them with icon. Clicks lead to a teleport, a page change or,
 * for admins, openEditor. Each editor button changes the Warp, writes the store through save or
 * rename, and reopens the editor so the preview and placeholders refresh. Chat prompts go through
 * ChatInput, whose cancel callback also reopens the editor, and each opened screen is passed to
 * trackGui.
 */
package com.norsaria.modules.warps;

import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;
import com.norsaria.util.ChatInput;
import com.norsaria.util.Format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;

/**
 * The warp browser and every warp editor menu.
 *
 * <p>The browser is paginated: warps with a configured fixed slot keep it on the
 * first page, and the rest fill the remaining content slots in storage order.
 * Shift right-click a warp to open its editor; the editor changes the icon from
 * the held item and takes description, menu slot and name via {@link ChatInput}
 * prompts.
 */
final class WarpsMenu {

    private final WarpsModule module;

    WarpsMenu(WarpsModule module) {
        this.module = module;
    }

    // --- shared menu machinery --------------------------------------------

    private ConfigurationSection section(String path) {
        return module.config().getConfigurationSection("gui." + path);
    }

    private ItemStack filler() {
        return ItemBuilder.pane(ItemBuilder.material(
                module.config().getString("gui.border"), Material.BLACK_STAINED_GLASS_PANE));
    }

    /** The configured row count, clamped to a usable range. */
    private int rows() {
        // The default is 6; values below 3 become 3 and values above 6 become 6.
        return Math.max(3, Math.min(6, module.config().getInt("gui.rows", 6)));
    }

    /** The configured content slots above the control row, or the inner area by default. */
    private List<Integer> contentSlots(int rows) {
        // limit is the first control-row slot, for example 45 for six rows. Configured slots at or
        // past it, negative slots and repeats are dropped, and first-seen order is kept.
        int limit = (rows - 1) * 9;
        List<Integer> configured = module.config().getIntegerList("gui.content-slots").stream()
                .filter(slot -> slot >= 0 && slot < limit).distinct().toList();
        if (!configured.isEmpty()) return configured;

        // The default is the inner block between the border rows and columns. For six rows that is
        // rows 1 to 4 by columns 1 to 7, giving 28 slots; for three rows it is only 10 to 16. The
        // default is never empty for three or more rows, which the placement loop below relies on.
        List<Integer> slots = new ArrayList<>();
        for (int row = 1; row < rows - 1; row++)
            for (int col = 1; col < 8; col++)
                slots.add(row * 9 + col);
        return slots;
    }

    /** Splits the warps the viewer may see into pages of placed warps. */
    private List<Map<Integer, Warp>> paginate(Player viewer, int rows) {
        // Slots at or past controlRow belong to the control row and cannot hold a fixed warp.
        int controlRow = (rows - 1) * 9;
        List<Integer> content = contentSlots(rows);
        List<Map<Integer, Warp>> pages = new ArrayList<>();
        // The first page always exists, so open has at least one page even when no warps are
        // visible.
        Map<Integer, Warp> first = new LinkedHashMap<>();
        pages.add(first);

        List<Warp> auto = new ArrayList<>();
        for (Warp warp : module.storage().all()) {
            if (!module.visible(viewer, warp)) continue;
            // A fixed slot is honored only on page one, only below the control row, and only for
            // the first warp in key order that claims it. Later claimants and out-of-range slots
            // fall back to auto placement. A fixed slot need not be one of the content slots.
            if (warp.slot() >= 0 && warp.slot() < controlRow && !first.containsKey(warp.slot()))
                first.put(warp.slot(), warp);
            else
                auto.add(warp);
        }

        // Auto warps fill content slots in list order, skip slots already taken, and start a new
        // page when the list runs out. Example: six rows, 28 content slots, 2 fixed warps on
        // content slots and 30 auto warps gives 26 auto warps on page one and the remaining 4 on
        // page two.
        Map<Integer, Warp> page = first;
        int index = 0;
        for (Warp warp : auto) {
            while (true) {
                if (index >= content.size()) {
                    page = new LinkedHashMap<>();
                    pages.add(page);
                    index = 0;
                }
                int slot = content.get(index++);
                if (!page.containsKey(slot)) {
                    page.put(slot, warp);
                    break;
                }
            }
        }
        return pages;
    }

    // --- warp browser ------------------------------------------------------

    /** Opens the paginated warp browser for {@code viewer}. */
    void open(Player viewer, int requestedPage) {
        int rows = rows();
        List<Map<Integer, Warp>> pages = paginate(viewer, rows);
        // Out-of-range requests are clamped, so a negative page, or one past the end after warps
        // were removed, opens the nearest valid page.
        int page = Math.max(0, Math.min(requestedPage, pages.size() - 1));

        Gui gui = new Gui(rows, module.config().getString("gui.title", "Warps"),
                Text.ph("page", page + 1), Text.ph("pages", pages.size()));
        // Either the whole inventory or only its border is filled; the loop below then empties the
        // content slots in both cases.
        if (module.config().getBoolean("gui.fill-background", false)) gui.fill(filler());
        else gui.border(filler());

        // Undo the border over the content area (safe when border is off).
        for (int slot : contentSlots(rows)) if (slot < gui.size()) gui.clear(slot);

        // Admins can open the editor from any visible warp, including ones they cannot use.
        boolean admin = viewer.hasPermission("core.warp.admin");
        int count = 0;
        for (Map.Entry<Integer, Warp> entry : pages.get(page).entrySet()) {
            Warp warp = entry.getValue();
            count++;
            gui.set(entry.getKey(), icon(warp, viewer, admin), event -> {
                // Shift right-click opens the editor only for admins; any other click tries to
                // teleport after the canUse check.
                if (admin && event.getClick() == ClickType.SHIFT_RIGHT) {
                    module.sound(viewer, "click");
                    openEditor(viewer, warp);
                    return;
                }
                if (!module.canUse(viewer, warp)) {
                    module.msg(viewer, "no-access", Text.ph("warp", warp.name()));
                    module.sound(viewer, "error");
                    return;
                }
                // The inventory is closed before the teleport starts.
                viewer.closeInventory();
                module.teleport(viewer, warp);
            });
        }

        // The empty-state item uses an absolute slot, 22 by default, not an offset into the
        // control row.
        if (count == 0) {
            ConfigurationSection empty = section("empty");
            if (empty != null)
                gui.set(empty.getInt("slot", 22), ItemBuilder.fromConfig(empty).build());
        }

        // Control-row items give offsets from 0 to 8 that are added to the first control-row slot,
        // for example 45 + 4 = 49 for the info item on six rows.
        int base = (rows - 1) * 9;
        ConfigurationSection info = section("info");
        // The info count covers every stored warp, including those hidden from this viewer.
        if (info != null)
            gui.set(base + info.getInt("slot", 4), ItemBuilder.fromConfig(info,
                    Text.ph("count", module.storage().all().size()),
                    Text.ph("page", page + 1),
                    Text.ph("pages", pages.size())).build());

        // Previous appears only after page one and next only before the last page. Each reopens
        // the browser, which paginates again from current storage.
        ConfigurationSection previous = section("previous");
        if (page > 0 && previous != null)
            gui.set(base + previous.getInt("slot", 3),
                    ItemBuilder.fromConfig(previous, Text.ph("page", page + 1),
                            Text.ph("pages", pages.size())).build(),
                    e -> {
                        module.sound(viewer, "page");
                        open(viewer, page - 1);
                    });

        ConfigurationSection next = section("next");
        if (page < pages.size() - 1 && next != null)
            gui.set(base + next.getInt("slot", 5),
                    ItemBuilder.fromConfig(next, Text.ph("page", page + 1),
                            Text.ph("pages", pages.size())).build(),
                    e -> {
                        module.sound(viewer, "page");
                        open(viewer, page + 1);
                    });

        ConfigurationSection close = section("close");
        if (close != null)
            gui.set(base + close.getInt("slot", 8),
                    ItemBuilder.fromConfig(close).build(),
                    e -> {
                        module.sound(viewer, "click");
                        viewer.closeInventory();
                    });

        gui.open(viewer);
        // Called after every open, here and in both editor screens.
        module.trackGui(viewer);
    }

    /** Builds the icon shown in the browser for {@code warp}. */
    ItemStack icon(Warp warp, Player viewer, boolean admin) {
        // Without a gui.warp section, the icon is the bare item with no configured name or lore.
        ConfigurationSection s = section("warp");
        boolean allowed = module.canUse(viewer, warp);
        TagResolver[] ph = placeholders(warp);
        // A stored icon wins; otherwise the configured default-icon is used, with an ender pearl
        // as fallback.
        ItemBuilder builder = warp.icon() != null
                ? ItemBuilder.of(warp.icon())
                : ItemBuilder.of(ItemBuilder.material(
                module.config().getString("default-icon"), Material.ENDER_PEARL));
        if (s == null) return builder.build();

        // Viewers who may not use the warp get the -locked name and lore and never the glow.
        builder.name(s.getString(allowed ? "name" : "name-locked", "<warp>"), ph);
        List<String> lore = expand(
                s.getStringList(allowed ? "lore" : "lore-locked"), warp);
        // Admin lore is added after description expansion, so a <description> token in it stays
        // unexpanded.
        if (admin) lore.addAll(s.getStringList("admin-lore"));
        builder.lore(lore, ph);
        if (allowed && s.getBoolean("glow")) builder.glow();
        return builder.hideFlags().build();
    }

    /** Expands the {@code <description>} token into one lore line per description line. */
    private List<String> expand(List<String> template, Warp warp) {
        List<String> lines = new ArrayList<>();
        for (String line : template) {
            // Lines without the token pass through unchanged.
            if (!line.contains("<description>")) {
                lines.add(line);
                continue;
            }
            List<String> description = warp.description();
            // With no description, the token becomes the no-description message, and the line is
            // dropped if that message is empty. Example: a template of "- <description>" with
            // description [a, b] gives "- a" and "- b".
            if (description.isEmpty()) {
                String none = module.raw("no-description");
                if (!none.isEmpty()) lines.add(line.replace("<description>", none));
            } else {
                for (String part : description) lines.add(line.replace("<description>", part));
            }
        }
        return lines;
    }

    private TagResolver[] placeholders(Warp warp) {
        // When the parsed location is null, the coordinates show "?". The world name is read from
        // the raw string instead.
        Location loc = warp.location();
        return new TagResolver[]{
                Text.ph("warp", warp.name()),
                Text.ph("world", warp.worldName()),
                Text.ph("x", loc == null ? "?" : loc.getBlockX()),
                Text.ph("y", loc == null ? "?" : loc.getBlockY()),
                Text.ph("z", loc == null ? "?" : loc.getBlockZ()),
                Text.ph("visits", Format.number(warp.visits())),
                Text.ph("creator", warp.creator()),
                Text.ph("slot", warp.slot() < 0 ? module.raw("slot-auto") : String.valueOf(warp.slot())),
                Text.ph("permission", warp.permission())
        };
    }

    // --- editor ----------------------------------------------------------

    /** Opens the admin editor for {@code warp}. */
    void openEditor(Player admin, Warp warp) {
        ConfigurationSection editor = section("editor");
        // Without an editor section, the click does nothing and no screen opens.
        if (editor == null) return;
        // Editor rows are clamped to 3 to 6 with a default of 4, separately from the browser's
        // rows.
        Gui gui = new Gui(Math.max(3, Math.min(6, editor.getInt("rows", 4))),
                editor.getString("title", "Edit").replace("<warp>", warp.name()));
        gui.fill(filler());

        // Placeholders are computed once per open, which is why every action reopens the editor.
        TagResolver[] ph = placeholders(warp);
        // Passing admin as false leaves the admin lore off the preview.
        gui.set(editor.getInt("preview-slot", 4), icon(warp, admin, false));

        button(gui, editor, "icon", ph, event -> {
            // Right-click resets to the default icon. Left-click copies the main-hand item through
            // iconOf and refuses an empty hand.
            if (event.getClick().isRightClick()) {
                warp.icon(null);
                module.msg(admin, "icon-reset", Text.ph("warp", warp.name()));
            } else {
                ItemStack hand = admin.getInventory().getItemInMainHand();
                if (hand.getType().isAir()) {
                    module.msg(admin, "icon-need-item");
                    module.sound(admin, "error");
                    return;
                }
                warp.icon(iconOf(hand));
                module.msg(admin, "icon-changed", Text.ph("warp", warp.name()),
                        Text.ph("item", Format.pretty(hand.getType().name())));
            }
            // Editor changes save the whole store at once instead of using markDirty.
            module.storage().save();
            module.sound(admin, "success");
            openEditor(admin, warp);
        });

        button(gui, editor, "description", ph, event -> {
            if (event.getClick().isRightClick()) {
                warp.description(List.of());
                module.storage().save();
                module.msg(admin, "description-cleared", Text.ph("warp", warp.name()));
                module.sound(admin, "success");
                openEditor(admin, warp);
            } else {
                ChatInput.ask(admin, module.raw("description-prompt"), input -> {
                    // The input is split on "|" and each part trimmed, so "Line one | Line two"
                    // becomes two lines.
                    warp.description(Arrays.stream(input.split("\\|"))
                            .map(String::trim).toList());
                    module.storage().save();
                    module.msg(admin, "description-set", Text.ph("warp", warp.name()));
                    module.sound(admin, "success");
                    openEditor(admin, warp);
                }, () -> openEditor(admin, warp));
            }
        });

        button(gui, editor, "slot", ph, event -> {
            if (event.getClick().isRightClick()) {
                warp.slot(-1);
                module.storage().save();
                module.msg(admin, "slot-set", Text.ph("warp", warp.name()),
                        Text.ph("slot", module.raw("slot-auto")));
                module.sound(admin, "success");
                openEditor(admin, warp);
                return;
            }
            // max is the last slot above the browser's control row, for example 6 * 9 - 10 = 44
            // for six rows. It uses the browser's rows, not the editor's.
            int max = rows() * 9 - 10;
            ChatInput.ask(admin, module.raw("slot-prompt").replace("<max>", String.valueOf(max)),
                    input -> {
                        int slot;
                        try {
                            // "auto" in any letter case means -1. Unparseable input becomes -2 so
                            // it fails the range check, leaving -1 through max as the only
                            // accepted values.
                            slot = input.equalsIgnoreCase("auto") ? -1 : Integer.parseInt(input);
                        } catch (NumberFormatException e) {
                            slot = -2;
                        }
                        if (slot < -1 || slot > max) {
                            module.msg(admin, "slot-invalid", Text.ph("max", max));
                            module.sound(admin, "error");
                        } else {
                            warp.slot(slot);
                            module.storage().save();
                            module.msg(admin, "slot-set", Text.ph("warp", warp.name()),
                                    Text.ph("slot", slot < 0 ? module.raw("slot-auto") : String.valueOf(slot)));
                            module.sound(admin, "success");
                        }
                        // The editor reopens whether the input was accepted or not.
                        openEditor(admin, warp);
                    }, () -> openEditor(admin, warp));
        });

        button(gui, editor, "move", ph, event -> {
            // Moves the warp to the admin's current position without asking for confirmation.
            warp.location(admin.getLocation());
            module.storage().save();
            module.msg(admin, "warp-moved", Text.ph("warp", warp.name()));
            module.sound(admin, "success");
            openEditor(admin, warp);
        });

        button(gui, editor, "rename", ph, event ->
                ChatInput.ask(admin, module.raw("rename-prompt"), input -> {
                    // validateName returns a message key when the name is rejected, or null; the
                    // warp being renamed is passed along with the input.
                    String error = module.validateName(input, warp);
                    if (error != null) {
                        module.msg(admin, error, Text.ph("warp", input));
                        module.sound(admin, "error");
                    } else {
                        String old = warp.name();
                        // Going through storage rename, not warp.name, keeps the map key in step
                        // with the new name.
                        module.storage().rename(warp, input);
                        module.msg(admin, "warp-renamed", Text.ph("old", old),
                                Text.ph("warp", input));
                        module.sound(admin, "success");
                    }
                    // The same Warp object stays valid after a rename, so the editor reopens on
                    // it.
                    openEditor(admin, warp);
                }, () -> openEditor(admin, warp)));

        button(gui, editor, "delete", ph, event -> confirmDelete(admin, warp));

        button(gui, editor, "back", ph, event -> {
            module.sound(admin, "click");
            // Back always returns to the first browser page.
            open(admin, 0);
        });

        gui.open(admin);
        module.trackGui(admin);
    }

    private void button(Gui gui, ConfigurationSection editor, String key, TagResolver[] ph,
                        Consumer<InventoryClickEvent> action) {
        ConfigurationSection item = editor.getConfigurationSection(key);
        // A button missing from the config is simply not placed.
        if (item == null) return;
        gui.set(item.getInt("slot"), ItemBuilder.fromConfig(item, ph).build(), action);
    }

    private void confirmDelete(Player admin, Warp warp) {
        ConfigurationSection s = section("confirm-delete");
        if (s == null) return;
        Gui gui = new Gui(3, s.getString("title", "Delete?")
                .replace("<warp>", warp.name()));
        gui.fill(filler());
        TagResolver[] ph = placeholders(warp);
        gui.set(s.getInt("display-slot", 13), icon(warp, admin, false));

        // HashMap order does not matter here because each action is placed in its own configured
        // slot.
        Map<String, Runnable> actions = new HashMap<>();
        actions.put("confirm", () -> {
            // remove saves at once; the Warp object still holds its name for the message.
            module.storage().remove(warp);
            module.msg(admin, "warp-deleted", Text.ph("warp", warp.name()));
            module.sound(admin, "delete");
            open(admin, 0);
        });
        actions.put("cancel", () -> {
            module.sound(admin, "click");
            // Cancel returns to the editor, not to the browser.
            openEditor(admin, warp);
        });
        actions.forEach((key, action) -> {
            ConfigurationSection item = s.getConfigurationSection(key);
            if (item != null)
                gui.set(item.getInt("slot"), ItemBuilder.fromConfig(item, ph).build(),
                        e -> action.run());
        });
        gui.open(admin);
        module.trackGui(admin);
        module.sound(admin, "open");
    }

    /** Copies a held item as a single icon; block-state items and bundles become a plain item of their type. */
    static ItemStack iconOf(ItemStack hand) {
        // Cloning leaves the held stack untouched; the icon is a single item carrying the held
        // item's meta.
        ItemStack icon = hand.clone();
        icon.setAmount(1);
        // Items with block-state or bundle meta are replaced by a fresh stack of the same type,
        // which drops their contents and all other meta such as name and lore.
        if (icon.getItemMeta() instanceof BlockStateMeta || icon.getItemMeta() instanceof BundleMeta)
            icon = new ItemStack(hand.getType());
        return icon;
    }

}
