/*
 * Builds the staff backup menus: a paged list of a player's snapshots that can be filtered by
 * cause, a preview of one snapshot with its ender chest, and a confirmation screen for restore and
 * copy actions. Titles, slots, materials and texts come from the module config's "gui" section,
 * with defaults in code. Storage reads finish on futures, and each result is handed to the server
 * main thread through the scheduler before a menu is built. A ListContext travels through the
 * preview and confirm screens so that "back" rebuilds the list with the same player, filter and
 * page. The preview, ender and confirm screens are BackupGui instances, which is what closeAll
 * looks for.
 */
package com.norsaria.modules.backups;

import com.norsaria.compat.Compat;
import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.gui.PagedGui;
import com.norsaria.modules.npcs.Sfx;
import com.norsaria.text.SmallCaps;
import com.norsaria.text.Text;
import com.norsaria.util.Format;
import com.norsaria.util.Locations;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Backup GUIs, laid out from the module config.
 *
 *  <p>Menu callbacks are guarded: every callback re-checks that the staff member is online, still has
 *  the permission, and that the backups module is still enabled. */
final class BackupMenus {

    /** Marker type so background code can find and close open backup GUIs on disable. */
    static final class BackupGui extends Gui {
        BackupGui(int rows, String title, TagResolver... extras) { super(rows, title, extras); }
    }

    /**
     * Everything needed to rebuild the list screen. A null filter means all causes are shown.
     */
    private record ListContext(UUID uuid, String name, Snapshot.Cause filter, int page) {}

    private final BackupsModule module;

    BackupMenus(BackupsModule module) { this.module = module; }

    private ConfigurationSection gui(String path) {
        ConfigurationSection section = module.config().getConfigurationSection("gui." + path);
        // A missing section is created rather than returned as null, so callers can read it and
        // get their in-code defaults.
        return section == null ? module.config().createSection("gui." + path) : section;
    }

    void sound(Player player, String key) {
        // The key is looked up under "sounds.": "click" reads "sounds.click".
        Sfx.of(module.config(), "sounds." + key).play(player);
    }

    /** Close every open backup menu — used when the module disables or reloads. */
    void closeAll() {
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Only inventories whose holder is a BackupGui are closed; other open menus are left
            // alone.
            if (Compat.topInventory(online).getHolder() instanceof BackupGui) online.closeInventory();
        }
    }

    /** Shared guard for every menu callback: still enabled, still online, still holding the perm.
     *  False means the GUI is closed and the caller must stop. */
    private boolean alive(Player staff) {
        // Any failed check closes the inventory before returning false, so the caller only has to
        // return.
        if (!module.isEnabled() || !staff.isOnline() || !staff.hasPermission("core.backups.admin")) {
            staff.closeInventory();
            return false;
        }
        return true;
    }

    // ---- list

    void openList(Player staff, UUID uuid, String name, Snapshot.Cause filter, int page) {
        // The storage future may complete off the main thread, so building and opening the menu is
        // scheduled back onto it with runTask.
        module.storage().list(uuid).thenAccept(all ->
                Bukkit.getScheduler().runTask(module.plugin(), () -> {
                    // Checked again because the staff member may have left, or the module may have
                    // been disabled, while the list was loading.
                    if (!module.isEnabled() || !staff.isOnline()) return;

                    // With a filter, only snapshots of that exact cause are kept. The page counts
                    // below still report the unfiltered total.
                    List<Snapshot.Info> shown = filter == null ? all
                            : all.stream().filter(info -> info.cause() == filter).toList();

                    // The empty message depends on the unfiltered list, and the menu still opens
                    // afterwards.
                    if (all.isEmpty()
                            && module.config().getBoolean("gui.list.message-when-empty", true)) {
                        module.msg(staff, "no-snapshots", Text.ph("player", name));
                    }

                    ListContext context = new ListContext(uuid, name, filter, page);
                    ConfigurationSection cfg = gui("list");
                    String title = cfg.getString("title", "Backups of <player>")
                            .replace("<player>", SmallCaps.keep(name));

                    PagedGui<Snapshot.Info> gui = new PagedGui<>(staff, title, shown,
                            this::icon,
                            (info, event) -> {
                                if (!alive(staff)) return;
                                sound(staff, "click");
                                // The context is passed along so the preview's back button returns
                                // to this page and filter.
                                openPreview(staff, info.id(), context);
                            });
                    gui.border(ItemBuilder.pane(
                            ItemBuilder.material(cfg.getString("border"), Material.BLACK_STAINED_GLASS_PANE)));
                    // The decorator receives both counts: all snapshots, and those left after
                    // filtering.
                    gui.decorate(menu -> decorateList(menu, staff, context, all.size(), shown.size()));
                    gui.page(page).open();
                    sound(staff, "open");
                }));
    }

    private void decorateList(Gui gui, Player staff, ListContext context, int total, int shown) {
        ConfigurationSection cfg = gui("list");
        // With no filter, the label is the configured "filter-all" text; otherwise it is the
        // cause's display name.
        String filterName = context.filter() == null
                ? cfg.getString("filter-all", "All")
                : causeName(context.filter());
        TagResolver resolver = TagResolver.resolver(
                Text.ph("player", context.name()),
                Text.ph("count", total),
                Text.ph("shown", shown),
                Text.phParsed("filter", filterName)); // cause name may contain MiniMessage tags

        if (cfg.isConfigurationSection("info")) {
            ItemBuilder info = ItemBuilder.fromConfig(cfg.getConfigurationSection("info"), resolver);
            // The head texture is only applied when the configured material is PLAYER_HEAD, in any
            // letter case.
            if (cfg.getString("info.material", "").equalsIgnoreCase("PLAYER_HEAD")) info.head(context.name());
            gui.set(cfg.getInt("info.slot", 4), info.build());
        }

        if (cfg.isConfigurationSection("filter")) {
            gui.set(cfg.getInt("filter.slot", 45),
                    ItemBuilder.fromConfig(cfg.getConfigurationSection("filter"), resolver).build(),
                    event -> {
                        if (!alive(staff)) return;
                        sound(staff, "click");
                        // Left click cycles through the causes in enum order. No filter goes to
                        // the first cause, each cause goes to the next, and the last goes back to
                        // no filter. With causes A, B, C, filter B goes to C, and C goes to all.
                        Snapshot.Cause[] causes = Snapshot.Cause.values();
                        Snapshot.Cause next;
                        if (context.filter() == null) next = causes[0];
                        else {
                            int at = context.filter().ordinal() + 1;
                            next = at < causes.length ? causes[at] : null;
                        }
                        // Right click always clears the filter. Any filter change reopens the list
                        // at page 0.
                        if (event.isRightClick()) next = null;
                        openList(staff, context.uuid(), context.name(), next, 0);
                    });
        }

        // The button is only placed while the target is online when the list is built; the click
        // handler checks again.
        Player target = Bukkit.getPlayer(context.uuid());
        if (target != null && cfg.isConfigurationSection("snapshot-now")) {
            gui.set(cfg.getInt("snapshot-now.slot", 53),
                    ItemBuilder.fromConfig(cfg.getConfigurationSection("snapshot-now"), resolver).build(),
                    event -> {
                        if (!alive(staff)) return;
                        Player now = Bukkit.getPlayer(context.uuid());
                        if (now == null) {
                            module.msg(staff, "target-offline", Text.ph("player", context.name()));
                            sound(staff, "error");
                            return;
                        }
                        // The staff member's name is recorded as creator. The callback treats an
                        // id above zero as success.
                        module.snapshot(now, Snapshot.Cause.MANUAL, null, staff.getName(), false)
                                .thenAccept(id -> Bukkit.getScheduler().runTask(module.plugin(), () -> {
                                    if (!staff.isOnline()) return;
                                    module.msg(staff, id > 0 ? "backup-done" : "backup-failed",
                                            Text.ph("player", context.name()));
                                    sound(staff, id > 0 ? "success" : "error");
                                    // On success the list reopens at page 0, keeping the filter.
                                    if (id > 0) openList(staff, context.uuid(), context.name(), context.filter(), 0);
                                }));
                    });
        }
    }

    private ItemStack icon(Snapshot.Info info) {
        ConfigurationSection cfg = gui("list.entry");
        TagResolver resolver = placeholders(info);
        // The icon material comes from the per-cause "gui.causes.<key>.material" entry, with CHEST
        // when it is unset or unknown.
        String causeMat = module.config().getString("gui.causes." + info.cause().key() + ".material");
        Material material = ItemBuilder.material(causeMat, Material.CHEST);

        ItemBuilder builder = ItemBuilder.of(material)
                .name(cfg.getString("name", "<cause> <dark_gray>#<id>"), resolver)
                .lore(cfg.getStringList("lore"), resolver)
                .hideFlags();
        // Glow is only added to snapshots not yet restored, and only when "glow-not-restored" is
        // on.
        if (!info.restored() && cfg.getBoolean("glow-not-restored", false)) builder.glow();
        return builder.build();
    }

    // ---- preview

    private void openPreview(Player staff, long id, ListContext back) {
        // A null result means no snapshot exists with this id; this is reported instead of opening
        // the preview.
        module.storage().load(id).thenAccept(loaded ->
                Bukkit.getScheduler().runTask(module.plugin(), () -> {
                    // Unlike the list, this path uses the full guard, including the permission
                    // check.
                    if (!alive(staff)) return;
                    if (loaded == null) {
                        module.msg(staff, "snapshot-missing", Text.ph("id", id));
                        sound(staff, "error");
                        return;
                    }
                    preview(staff, loaded, back);
                }));
    }

    /** Player inventory slots of helmet, chestplate, leggings and boots. */
    private static final int[] PREVIEW_ARMOR = {39, 38, 37, 36};
    /**
     * Parallel to PREVIEW_ARMOR, index for index; the names also serve as keys for the empty-slot
     * labels.
     */
    private static final String[] ARMOR_NAMES = {"helmet", "chestplate", "leggings", "boots"};

    private void preview(Player staff, BackupStorage.Loaded loaded, ListContext back) {
        Snapshot.Info info = loaded.info();
        Snapshot.Contents contents = loaded.contents();
        ConfigurationSection cfg = gui("preview");
        TagResolver resolver = placeholders(info);

        // Six rows give slots 0–53.
        BackupGui gui = new BackupGui(6, cfg.getString("title", "Snapshot #<id>"), resolver);
        ItemStack border = ItemBuilder.pane(
                ItemBuilder.material(cfg.getString("border"), Material.GRAY_STAINED_GLASS_PANE));
        // The two bottom rows are bordered first; armor, off-hand and buttons then overwrite some
        // of those slots.
        for (int slot = 36; slot < 54; slot++) gui.set(slot, border);

        // Main inventory (9–35) in the top three rows, the hotbar (0–8) in the row below it.
        ItemStack[] items = contents.inventory();
        // Player index 9 lands in GUI slot 0 and index 35 in slot 26. Hotbar index 0 lands in slot
        // 27. The array must reach index 40, because the off-hand is read below.
        for (int index = 9; index < 36; index++) gui.set((index - 9), copy(items[index]));
        for (int index = 0; index < 9; index++) gui.set(27 + index, copy(items[index]));

        // Armor and off-hand follow; missing pieces are shown as a placeholder item.
        for (int index = 0; index < PREVIEW_ARMOR.length; index++) {
            ItemStack piece = items[PREVIEW_ARMOR[index]];
            // GUI slots 36–39 show helmet, chestplate, leggings and boots. For example, player
            // slot 39 (the helmet) goes to GUI slot 36.
            gui.set(36 + index, piece != null ? piece.clone() : emptySlot(ARMOR_NAMES[index]));
        }
        // The off-hand sits at player index 40 and is shown in GUI slot 40.
        ItemStack offhand = items[40];
        gui.set(40, offhand != null ? offhand.clone() : emptySlot("offhand"));

        set(gui, cfg, "xp", resolver, null);
        // The ender button is only offered when the snapshot stored ender contents; otherwise the
        // "no-ender-chest" item is shown.
        if (contents.ender() != null) set(gui, cfg, "ender-chest", resolver, () -> {
            sound(staff, "click");
            ender(staff, loaded, back);
        });
        else set(gui, cfg, "no-ender-chest", resolver, null);

        set(gui, cfg, "info", resolver, null);
        // The broken-items entry only appears when the count is positive, and it adds a <broken>
        // placeholder.
        if (contents.broken() > 0) {
            set(gui, cfg, "broken", TagResolver.resolver(resolver, Text.ph("broken", contents.broken())), null);
        }

        set(gui, cfg, "back", resolver, () -> {
            sound(staff, "click");
            // Reopens the list with the page and filter it was opened from, and reloads it from
            // storage.
            openList(staff, back.uuid(), back.name(), back.filter(), back.page());
        });

        set(gui, cfg, "teleport", resolver, () -> {
            // A null parse result means the location cannot be resolved. The stored world name is
            // reported, or "?" when there is none.
            Location dest = Locations.parse(info.location());
            if (dest == null) {
                module.msg(staff, "world-not-loaded",
                        Text.ph("world", info.world() == null ? "?" : info.world()));
                sound(staff, "error");
                return;
            }
            // The menu is closed before the teleport is requested.
            staff.closeInventory();
            module.plugin().teleports().teleport(staff, dest);
        });

        // "ask" shows two buttons under the keys "restore-overwrite" and "restore-add".
        // "overwrite" or "add" shows one button under "restore". Any other value shows no restore
        // button.
        String mode = module.config().getString("restore.mode", "ask").toLowerCase(Locale.ROOT);
        // Rebuilds the preview from the snapshot already loaded, without another storage read; it
        // is used as the cancel target of the confirmations.
        Runnable reopen = () -> preview(staff, loaded, back);

        if (mode.equals("ask") || mode.equals("overwrite")) {
            set(gui, cfg, mode.equals("ask") ? "restore-overwrite" : "restore", modePh(resolver, Restorer.Mode.OVERWRITE),
                    () -> confirmRestore(staff, loaded, Restorer.Mode.OVERWRITE, reopen));
        }
        if (mode.equals("ask") || mode.equals("add")) {
            set(gui, cfg, mode.equals("ask") ? "restore-add" : "restore", modePh(resolver, Restorer.Mode.ADD),
                    () -> confirmRestore(staff, loaded, Restorer.Mode.ADD, reopen));
        }

        // Copying needs both the config switch and the separate copy permission.
        if (module.config().getBoolean("copy.enabled", true) && staff.hasPermission("core.backups.copy")) {
            set(gui, cfg, "copy", resolver, () -> confirm(staff, "copy", resolver,
                    () -> module.restorer().giveCopy(staff, loaded), reopen));
        }

        gui.open(staff);
        sound(staff, "open");
    }

    /** Adds the translated restore-mode label, shared by the overwrite and add buttons. */
    private TagResolver modePh(TagResolver resolver, Restorer.Mode mode) {
        // The label text is read with module.raw under "mode-overwrite" or "mode-add".
        return TagResolver.resolver(resolver,
                Text.ph("mode", module.raw("mode-" + mode.name().toLowerCase(Locale.ROOT))));
    }

    private void confirmRestore(Player staff, BackupStorage.Loaded loaded, Restorer.Mode mode, Runnable back) {
        Snapshot.Info info = loaded.info();
        if (Bukkit.getPlayer(info.uuid()) == null) { // re-checked: they may have left since the list opened
            module.msg(staff, "target-offline", Text.ph("player", info.name()));
            sound(staff, "error");
            return;
        }
        // When "restore.once" is on (the default), a snapshot flagged as restored cannot be
        // restored again.
        if (info.restored() && module.config().getBoolean("restore.once", true)) {
            module.msg(staff, "already-restored", Text.ph("id", info.id()));
            sound(staff, "error");
            return;
        }
        // The key selects the extra confirmation lore under "actions.overwrite" or "actions.add".
        String key = mode == Restorer.Mode.OVERWRITE ? "overwrite" : "add";
        confirm(staff, key, placeholders(info), () -> module.restorer().restore(staff, loaded, mode), back);
    }

    private void ender(Player staff, BackupStorage.Loaded loaded, ListContext back) {
        ConfigurationSection cfg = gui("ender");
        TagResolver resolver = placeholders(loaded.info());
        BackupGui gui = new BackupGui(4, cfg.getString("title", "Ender chest #<id>"), resolver);
        ItemStack[] items = loaded.contents().ender();
        // Four rows: the first 27 slots hold the ender items. A shorter array leaves the remaining
        // slots empty, and items beyond 27 are not shown.
        for (int index = 0; index < 27 && index < items.length; index++) gui.set(index, copy(items[index]));

        ItemStack border = ItemBuilder.pane(
                ItemBuilder.material(cfg.getString("border"), Material.GRAY_STAINED_GLASS_PANE));
        // The bottom row (27–35) is the border; the back button's configured slot may overwrite
        // part of it.
        for (int slot = 27; slot < 36; slot++) gui.set(slot, border);
        set(gui, cfg, "back", resolver, () -> {
            sound(staff, "click");
            preview(staff, loaded, back);
        });
        gui.open(staff);
        sound(staff, "open");
    }

    private void confirm(Player staff, String action, TagResolver resolver,
                         Runnable onConfirm, Runnable onCancel) {
        ConfigurationSection cfg = gui("confirm");
        // Three rows give slots 0–26. With no section in the config, confirm defaults to slot 11,
        // info to 13 and cancel to 15.
        BackupGui gui = new BackupGui(3, cfg.getString("title", "Are you sure?"), resolver);
        gui.fill(ItemBuilder.pane(
                ItemBuilder.material(cfg.getString("border"), Material.BLACK_STAINED_GLASS_PANE)));

        // The action's extra lore lines are appended to both the confirm button and the info icon.
        List<String> extra = cfg.getStringList("actions." + action);

        ConfigurationSection yesCfg = cfg.getConfigurationSection("confirm");
        ItemBuilder yes = yesCfg == null
                ? ItemBuilder.of(Material.LIME_CONCRETE).name("<green><b>Confirm")
                : ItemBuilder.fromConfig(yesCfg, resolver);
        if (!extra.isEmpty()) yes.addLore(extra, resolver);
        // Double-click protection: the action must not fire twice.
        final boolean[] confirmed = {false};
        gui.set(yesCfg == null ? 11 : yesCfg.getInt("slot", 11), yes.build(),
                event -> {
                    // A one-element array is used because the lambda can only capture effectively
                    // final locals. The flag is set before the action runs.
                    if (confirmed[0] || !alive(staff)) return;
                    confirmed[0] = true;
                    staff.closeInventory();
                    sound(staff, "confirm");
                    onConfirm.run();
                });

        if (cfg.isConfigurationSection("info")) {
            ItemBuilder icon = ItemBuilder.fromConfig(cfg.getConfigurationSection("info"), resolver);
            if (!extra.isEmpty()) icon.addLore(extra, resolver);
            gui.set(cfg.getInt("info.slot", 13), icon.build());
        }

        ConfigurationSection noCfg = cfg.getConfigurationSection("cancel");
        gui.set(noCfg == null ? 15 : noCfg.getInt("slot", 15),
                noCfg == null ? ItemBuilder.of(Material.RED_CONCRETE).name("<red><b>Cancel").build()
                        : ItemBuilder.fromConfig(noCfg, resolver).build(),
                event -> {
                    sound(staff, "click");
                    // With no cancel target, or when the guard fails, the menu just closes.
                    if (onCancel != null && alive(staff)) onCancel.run();
                    else staff.closeInventory();
                });

        gui.open(staff);
        sound(staff, "open");
    }

    private void set(Gui gui, ConfigurationSection cfg, String key, TagResolver resolver, Runnable action) {
        ConfigurationSection section = cfg.getConfigurationSection(key);
        // A missing section, or one with "enabled: false", places nothing.
        if (section == null || !section.getBoolean("enabled", true)) return;

        ItemStack item = ItemBuilder.fromConfig(section, resolver).hideFlags().build();
        // The default of -1 means an entry without a "slot" is skipped by the range check below.
        int slot = section.getInt("slot", -1);
        if (slot < 0 || slot >= gui.size()) return; // an out-of-range slot must not throw mid-build

        // Without an action, the item is placed with no click handler.
        if (action == null) gui.set(slot, item);
        else gui.set(slot, item, event -> action.run());
    }

    private ItemStack emptySlot(String slotName) {
        ConfigurationSection cfg = gui("preview.empty-slot");
        // The slot label comes from "gui.preview.slot-names.<name>", falling back to a prettified
        // form of the name itself.
        String slot = module.config().getString("gui.preview.slot-names." + slotName, Format.pretty(slotName));
        return ItemBuilder.fromConfig(cfg, Text.ph("slot", slot)).hideFlags().build();
    }

    /**
     * Clones keep GUI items separate from the loaded snapshot's objects. Empty slots stay null.
     */
    private static ItemStack copy(ItemStack item) { return item == null ? null : item.clone(); }

    // ---- placeholders

    private String causeName(Snapshot.Cause cause) {
        // Without a configured name, the enum constant name is prettified.
        return module.config().getString("gui.causes." + cause.key() + ".name", Format.pretty(cause.name()));
    }

    private TagResolver placeholders(Snapshot.Info info) {
        // One timestamp is shared by both "ago" values so they agree.
        long now = System.currentTimeMillis();
        String status = info.restored()
                ? module.config().getString("gui.status.restored", "<yellow>Restored by <by> <ago> ago")
                : module.config().getString("gui.status.not-restored", "<green>Not restored yet");
        // The status line is parsed into a component with its own <by> and <ago> first, so config
        // tags in it render inside the <status> placeholder.
        Component statusComponent = Text.parse(status,
                Text.ph("by", info.restoredBy() == null ? "?" : info.restoredBy()),
                Text.ph("ago", Format.time((now - info.restoredAt()) / 1000)));

        String detail = info.detail() == null || info.detail().isEmpty()
                ? module.config().getString("gui.no-detail", "-")
                : info.detail();

        return TagResolver.resolver(
                Text.ph("id", info.id()),
                Text.ph("player", info.name() == null ? "?" : info.name()),
                // The cause name may come from config and hold MiniMessage tags.
                Text.phParsed("cause", causeName(info.cause())),
                Text.ph("date", dateFormat().format(Instant.ofEpochMilli(info.created()))),
                Text.ph("ago", Format.time(Math.max(0, now - info.created()) / 1000)),
                Text.ph("world", info.world() == null ? "?" : info.world()),
                Text.ph("location", prettyLocation(info.location())),
                Text.ph("detail", detail),
                Text.ph("items", info.itemCount()),
                Text.ph("level", info.xpLevel()),
                Text.ph("xp", info.xpTotal()),
                Text.ph("ender", module.raw(info.hasEnder() ? "yes" : "no")),
                Text.ph("by", info.createdBy() == null
                        ? module.config().getString("gui.automatic", "automatic") : info.createdBy()),
                Text.ph("status", statusComponent));
    }

    /** "world;x;y;z" as whole coordinates instead of raw doubles. */
    private static String prettyLocation(String stored) {
        if (stored == null) return "?";
        // Example: "world;10.7;-3.2;5" becomes "world, 10, -4, 5", since floor rounds negatives
        // down.
        String[] parts = stored.split(";");
        // Fewer than four parts, or an unparsable number, returns the stored text unchanged.
        if (parts.length < 4) return stored;
        try {
            return parts[0] + ", " + (int) Math.floor(Double.parseDouble(parts[1])) + ", "
                    + (int) Math.floor(Double.parseDouble(parts[2])) + ", "
                    + (int) Math.floor(Double.parseDouble(parts[3]));
        } catch (NumberFormatException e) {
            return stored;
        }
    }

    /**
     * Built on each call from the current config, so reloads apply. An empty timezone means the
     * system default.
     */
    private DateTimeFormatter dateFormat() {
        String pattern = module.config().getString("gui.date-format", "dd/MM/yyyy HH:mm");
        String zone = module.config().getString("gui.timezone", "");
        ZoneId zoneId;
        try {
            zoneId = zone == null || zone.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(zone);
        } catch (Exception e) {
            zoneId = ZoneId.systemDefault(); // a bad timezone must not throw per menu click
        }
        try {
            // English locale fixes month and day names. A bad pattern falls back to the default
            // pattern in the same zone.
            return DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH).withZone(zoneId);
        } catch (IllegalArgumentException e) {
            return DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.ENGLISH).withZone(zoneId);
        }
    }
}
