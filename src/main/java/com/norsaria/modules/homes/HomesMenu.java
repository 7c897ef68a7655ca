/*
 * Builds and drives the paged inventory menu for a player's homes. open copies the given homes
 * into a private list, turns each into an icon through icon, and routes clicks to click, which
 * teleports, changes the icon or opens a delete confirmation. That same list is captured by the
 * click handler, so a confirmed delete removes the home from the list the PagedGui was built on.
 * decorate places the info item and, for the owner only, free and locked slots. Each screen opened
 * here is followed by module.trackGui(viewer).
 */
package com.norsaria.modules.homes;

import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.gui.PagedGui;
import com.norsaria.text.SmallCaps;
import com.norsaria.text.Text;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;

/** The paged GUI listing a player's homes with per-home actions and free/locked slots. */
final class HomesMenu {

    private final HomesModule module;

    HomesMenu(HomesModule module) {
        this.module = module;
    }

    private ConfigurationSection gui(String section) {
        return module.config().getConfigurationSection("gui." + section);
    }

    void open(Player viewer, UUID owner, String ownerName, List<Home> homes, int page) {
        boolean own = viewer.getUniqueId().equals(owner);
        String title = module.config().getString(own ? "gui.title" : "gui.title-other", "Homes")
                .replace("<player>", SmallCaps.keep(ownerName));

        // A private copy, so deleting from the GUI does not touch the caller's list.
        List<Home> entries = new ArrayList<>(homes);
        // The click lambda is built before the PagedGui exists, so it reads the instance through
        // this holder; holder.get() is only evaluated when a click is handled, after holder.set
        // below has run.
        AtomicReference<PagedGui<Home>> holder = new AtomicReference<>();
        PagedGui<Home> paged = new PagedGui<>(viewer, title, entries,
                home -> icon(home, own ? "lore" : "lore-other"),
                (home, event) -> click(viewer, owner, ownerName, entries, home, event, holder.get()));
        holder.set(paged);
        paged.border(ItemBuilder.pane(ItemBuilder
                .material(module.config().getString("gui.border"), Material.BLACK_STAINED_GLASS_PANE)));
        // entries.size() is read when the decorator lambda runs, not when it is registered, so it
        // follows later removals from entries.
        paged.decorate(gui -> decorate(gui, viewer, own, entries.size(), ownerName));
        paged.page(page).open();
        module.trackGui(viewer);
    }

    /** Static elements: info item and the owner's free/locked slots. */
    private void decorate(Gui gui, Player viewer, boolean own, int count, String ownerName) {
        ConfigurationSection info = gui(own ? "info" : "info-other");
        if (info == null) {
            return;
        }
        // module.limit takes the viewer, so another player's limit cannot be shown here and a
        // literal "?" is used instead.
        String limit = own ? limitText(module.limit(viewer)) : "?";
        ItemBuilder builder = ItemBuilder.fromConfig(info,
                Text.ph("count", count), Text.ph("limit", limit), Text.ph("player", ownerName));
        // A player head info item shows the owner's head.
        if (!own && ItemBuilder.material(info.getString("material"), Material.STONE) == Material.PLAYER_HEAD) {
            builder.head(ownerName);
        }
        gui.set(info.getInt("slot", 4), builder.build());

        if (own) {
            slots(gui, viewer, count);
        }
    }

    private void slots(Gui gui, Player viewer, int count) {
        if (!module.config().getBoolean("gui.show-slots", true)) {
            return;
        }
        int limit = module.limit(viewer);
        int max = module.maxLimit();
        // Free/locked slots are shown only when they all fit on one page.
        if (max == Integer.MAX_VALUE || max > PagedGui.SLOTS.length) {
            return;
        }
        ConfigurationSection free = gui("free-slot");
        ConfigurationSection locked = gui("locked-slot");

        // Slots start right after the existing homes: with count 2, limit 3 and max 5, index 2
        // becomes a free slot and indices 3 and 4 become locked slots.
        for (int i = count; i < max; i++) {
            int slot = PagedGui.SLOTS[i];
            if (i < limit && free != null) {
                // The suggested name is one-based: with default-name "home" and i = 2 it is
                // "home3".
                String name = module.config().getString("default-name", "home") + (i + 1);
                gui.set(slot, ItemBuilder.fromConfig(free,
                        Text.ph("number", i + 1), Text.ph("name", name)).build(), event -> {
                    viewer.closeInventory();
                    // Creates the home by running the sethome command as the viewer rather than
                    // writing to storage directly.
                    viewer.performCommand("sethome " + name);
                });
            } else if (i >= limit && locked != null) {
                gui.set(slot, ItemBuilder.fromConfig(locked, Text.ph("number", i + 1)).build(), event -> {
                    module.msg(viewer, "locked-slot");
                    Fx.sound(viewer, "block.chest.locked", 1f, 1f);
                });
            }
        }
    }

    String limitText(int limit) {
        // Integer.MAX_VALUE marks an unlimited limit and is shown with the configured "unlimited"
        // text; any other value is printed as a number.
        return limit == Integer.MAX_VALUE ? module.raw("unlimited") : String.valueOf(limit);
    }

    private void click(Player viewer, UUID owner, String ownerName, List<Home> entries, Home home,
                       InventoryClickEvent event, PagedGui<Home> paged) {
        // Ownership gates the actions: an icon change needs ownership, a delete needs ownership or
        // the admin permission, and any other click teleports regardless of owner.
        boolean own = viewer.getUniqueId().equals(owner);
        ClickType click = event.getClick();
        if (click.isShiftClick()) {
            if (!own) {
                module.sound(viewer, "error");
                return; // cosmetic change of another player's home is not allowed
            }
            ItemStack hand = viewer.getInventory().getItemInMainHand();
            if (hand.getType().isAir()) {
                module.msg(viewer, "icon-need-item");
                module.sound(viewer, "error");
                return;
            }
            // save updates the cached map entry and writes the row, so the new icon survives a
            // reload.
            home.icon(iconOf(hand));
            module.storage().save(home);
            module.msg(viewer, "icon-changed",
                    Text.ph("home", home.name()), Text.ph("item", Format.pretty(hand.getType().name())));
            module.sound(viewer, "icon");
            // Reopening redraws the page so the changed icon appears.
            paged.open();
            module.trackGui(viewer);
        } else if (click.isRightClick()) {
            if (!own && !viewer.hasPermission("core.homes.admin")) {
                return;
            }
            module.sound(viewer, "click");
            // The confirmation dialog replaces the list; the delete and removal run only from the
            // confirm button.
            confirmDelete(viewer, home, () -> {
                module.storage().delete(home);
                entries.remove(home);
                module.msg(viewer, own ? "home-deleted" : "home-deleted-other",
                        Text.ph("home", home.name()), Text.ph("player", ownerName));
                module.sound(viewer, "delete");
                // After the last home is deleted the inventory closes instead of reopening an
                // empty list.
                if (entries.isEmpty()) {
                    viewer.closeInventory();
                } else {
                    paged.open();
                    module.trackGui(viewer);
                }
            }, () -> {
                module.sound(viewer, "click");
                paged.open(); // back to the list
                module.trackGui(viewer);
            });
        } else {
            viewer.closeInventory();
            module.teleport(viewer, home);
        }
    }

    /**
     * An icon stack: a single copy of the held item, reset to a plain item of the same type
     * when it carries block state or bundle contents.
     */
    static ItemStack iconOf(ItemStack hand) {
        // Works on a clone so the stack in the player's hand keeps its amount and meta.
        ItemStack icon = hand.clone();
        icon.setAmount(1);
        // A held shulker box (block state) or bundle is replaced by a fresh stack of the same
        // material, so its stored contents are not copied into the icon.
        if (icon.getItemMeta() instanceof BlockStateMeta || icon.getItemMeta() instanceof BundleMeta) {
            icon = new ItemStack(hand.getType());
        }
        return icon;
    }

    ItemStack icon(Home home, String loreKey) {
        ConfigurationSection section = gui("home");
        TagResolver[] ph = placeholders(home);
        // A custom icon is used as is; otherwise the default icon for the home's world.
        ItemBuilder builder = home.icon() != null
                ? ItemBuilder.of(home.icon())
                : ItemBuilder.of(defaultIcon(home));
        if (section != null) {
            builder.name(section.getString("name", "<home>"), ph);
            builder.lore(section.getStringList(loreKey), ph);
            if (section.getBoolean("glow")) {
                builder.glow();
            }
        }
        return builder.hideFlags().build();
    }

    private TagResolver[] placeholders(Home home) {
        // created is in milliseconds, so the age is in whole seconds: a home created 90,500 ms ago
        // gives 90.
        long age = (System.currentTimeMillis() - home.created()) / 1000;
        return new TagResolver[]{
                Text.ph("home", home.name()),
                Text.ph("world", home.world()),
                Text.ph("x", (int) Math.floor(home.x())),
                Text.ph("y", (int) Math.floor(home.y())),
                Text.ph("z", (int) Math.floor(home.z())),
                Text.ph("age", Format.time(age)),
                // Filled only when the home's world is not loaded.
                Text.phParsed("status", home.location() == null
                        ? module.raw("world-unloaded-tag") : "")
        };
    }

    private Material defaultIcon(Home home) {
        // A null location is treated as an unloaded world and looked up under the CUSTOM key.
        World world = home.location() == null ? null : home.location().getWorld();
        String environment = world == null ? "CUSTOM" : world.getEnvironment().name();
        // Lookup order is default-icons.<ENVIRONMENT>, then default-icons.NORMAL, then RED_BED; a
        // NETHER world with no NETHER entry uses the NORMAL value.
        String configured = module.config().getString("default-icons." + environment.toUpperCase(Locale.ROOT),
                module.config().getString("default-icons.NORMAL", "RED_BED"));
        return ItemBuilder.material(configured, Material.RED_BED);
    }

    /** Shows the confirmation dialog for deleting a home before running the callback. */
    void confirmDelete(Player viewer, Home home, Runnable onConfirm, Runnable onCancel) {
        ConfigurationSection section = gui("confirm-delete");
        // Without a confirm-delete section the dialog gets the fallback title and only the filler
        // panes, with no confirm or cancel buttons.
        String title = section == null ? "Delete?"
                : section.getString("title", "Delete?").replace("<home>", home.name());
        Gui gui = new Gui(3, title);
        gui.fill(ItemBuilder.pane(ItemBuilder
                .material(module.config().getString("gui.border"), Material.BLACK_STAINED_GLASS_PANE)));

        TagResolver[] ph = placeholders(home);
        if (section != null) {
            ConfigurationSection confirm = section.getConfigurationSection("confirm");
            ConfigurationSection cancel = section.getConfigurationSection("cancel");
            if (confirm != null) {
                // The default slots 11, 15 and 13 put confirm, cancel and the home display on the
                // middle row of the three-row inventory.
                gui.set(confirm.getInt("slot", 11),
                        ItemBuilder.fromConfig(confirm, ph).build(), event -> onConfirm.run());
            }
            if (cancel != null) {
                gui.set(cancel.getInt("slot", 15),
                        ItemBuilder.fromConfig(cancel, ph).build(), event -> onCancel.run());
            }
            // The display copy uses the separate lore-display lore key, so it can differ from the
            // list's lore.
            gui.set(section.getInt("display-slot", 13), icon(home, "lore-display"));
        }
        gui.open(viewer);
        module.trackGui(viewer);
        module.sound(viewer, "open");
    }
}
