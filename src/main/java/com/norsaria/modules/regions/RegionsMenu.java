/*
 * Builds chest menus that let a player browse regions page by page and edit one region's flags.
 * Each slot's click handler changes state through the module and then rebuilds the menu. openList
 * and openFlags follow the same steps: work out the content slots, clamp the page, fill the
 * border, place icons, add the shared paging controls, then record the open inventory so closeAll
 * can close these menus. Text flags detour through chat input and reopen the flag page afterwards,
 * but only while the module is enabled.
 */
package com.norsaria.modules.regions;

import com.norsaria.compat.Compat;
import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;
import com.norsaria.util.ChatInput;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Paged region browser and flag editor. */
final class RegionsMenu {
    /**
     * Six rows: the bottom row (slots 45 to 53) holds the controls, which is why content slots are
     * limited to 0 to 44.
     */
    private static final int ROWS = 6;
    private final RegionsModule module;
    /**
     * Holds the last inventory shown to each player; entries are overwritten on every show and
     * cleared only by closeAll, so an entry may point at a menu the player already left.
     */
    private final Map<UUID, Inventory> open = new HashMap<>();

    RegionsMenu(RegionsModule module) {
        this.module = module;
    }

    /**
     * Returns null when the path is missing, so every caller checks for null before placing an
     * optional item.
     */
    private ConfigurationSection section(String path) {
        return module.config().getConfigurationSection("gui." + path);
    }

    private ItemStack filler() {
        return ItemBuilder.pane(ItemBuilder.material(module.config().getString("gui.border"), Material.BLACK_STAINED_GLASS_PANE));
    }

    /**
     * Configured slots are kept only if they fall in 0 to 44, so they never collide with the
     * control row, and duplicates are dropped in first-seen order. If none survive, the inner grid
     * is used: rows 1 to 4 and columns 1 to 7, so row 1 gives slots 10 to 16, for 28 slots running
     * from 10 to 43.
     */
    private List<Integer> contentSlots() {
        List<Integer> configured = module.config().getIntegerList("gui.content-slots").stream()
                .filter(slot -> slot >= 0 && slot < 45)
                .distinct()
                .toList();
        if (!configured.isEmpty()) return configured;
        List<Integer> slots = new ArrayList<>();
        for (int row = 1; row < 5; row++) {
            for (int col = 1; col < 8; col++) slots.add(row * 9 + col);
        }
        return slots;
    }

    /**
     * The inventory is recorded after opening, so the map holds the inventory that was actually
     * shown.
     */
    private void show(Player player, Gui gui) {
        gui.open(player);
        open.put(player.getUniqueId(), gui.getInventory());
    }

    /**
     * A player's view is closed only if their top inventory is still the recorded one (an identity
     * compare), so a player now in another inventory is left alone; offline players are skipped.
     */
    void closeAll() {
        for (Map.Entry<UUID, Inventory> entry : open.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null && Compat.topInventory(player) == entry.getValue()) player.closeInventory();
        }
        open.clear();
    }

    /**
     * Any lore line containing <flags> is replaced whole by the flag lines, and other text on that
     * line is dropped; other lines are parsed with the placeholders. Without a section or flag
     * lines, the lore set by fromConfig stays.
     */
    private ItemStack item(ConfigurationSection section, List<Component> flagLines, TagResolver... ph) {
        ItemBuilder builder = ItemBuilder.fromConfig(section, ph);
        if (section != null && flagLines != null) {
            List<Component> lore = new ArrayList<>();
            for (String line : section.getStringList("lore")) {
                if (line.contains("<flags>")) lore.addAll(flagLines);
                else lore.add(Text.parse(line, ph));
            }
            builder.loreComponents(lore);
        }
        return builder.build();
    }

    /**
     * The configured slot is an offset added to 45, the first bottom-row slot. Previous appears
     * only after the first page and next only before the last, so a single page shows just close;
     * page numbers shown are 1-based, and paging rebuilds the whole menu through reopen.
     */
    private void controls(Gui gui, Player player, int page, int pages, IntConsumer reopen) {
        int base = 45;
        TagResolver[] ph = {Text.ph("page", page + 1), Text.ph("pages", pages)};
        ConfigurationSection previous = section("previous");
        if (page > 0 && previous != null) gui.set(base + previous.getInt("slot", 3), ItemBuilder.fromConfig(previous, ph).build(), e -> { module.sound(player, "page"); reopen.accept(page - 1); });
        ConfigurationSection next = section("next");
        if (page < pages - 1 && next != null) gui.set(base + next.getInt("slot", 5), ItemBuilder.fromConfig(next, ph).build(), e -> { module.sound(player, "page"); reopen.accept(page + 1); });
        ConfigurationSection close = section("close");
        if (close != null) gui.set(base + close.getInt("slot", 4), ItemBuilder.fromConfig(close).build(), e -> { module.sound(player, "click"); player.closeInventory(); });
    }

    private List<Region> listEntries() {
        List<Region> entries = new ArrayList<>(module.manager().all());
        // Highest priority first, with ties ordered by key.
        entries.sort(Comparator.<Region>comparingInt(Region::priority).reversed().thenComparing(Region::key));
        // Global regions go after all normal regions, ordered by world name, unless show-globals
        // is false.
        if (module.config().getBoolean("gui.list.show-globals", true)) {
            List<Region> globals = new ArrayList<>(module.manager().globals());
            globals.sort(Comparator.comparing(Region::worldName));
            entries.addAll(globals);
        }
        return entries;
    }

    void openList(Player player, int requestedPage) {
        List<Region> entries = listEntries();
        List<Integer> slots = contentSlots();
        // Ceiling division with a floor of one page: 29 entries over 28 slots give (29+27)/28 = 2
        // pages, and 0 entries still give 1.
        int pages = Math.max(1, (entries.size() + slots.size() - 1) / slots.size());
        // An out-of-range request is clamped: asking for page 5 of 2 shows index 1, and a negative
        // request shows index 0.
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        // The count covers only non-global regions, not the list length with globals included.
        TagResolver[] titlePh = {Text.ph("page", page + 1), Text.ph("pages", pages), Text.ph("count", module.manager().all().size())};
        Gui gui = new Gui(ROWS, module.config().getString("gui.list.title", "Regions"), titlePh);
        gui.fill(filler());
        // The content slots are cleared after the border fill, so unused positions on the last
        // page stay empty instead of showing filler.
        for (int slot : slots) gui.clear(slot);

        // Entry start+i goes into slot i; the loop stops when either the slots or the entries run
        // out.
        int start = page * slots.size();
        for (int i = 0; i < slots.size() && start + i < entries.size(); i++) {
            Region region = entries.get(start + i);
            gui.set(slots.get(i), regionIcon(region), event -> clickRegion(player, region, event.getClick()));
        }
        // The empty-list item defaults to slot 22, which lies inside the default content grid.
        if (entries.isEmpty()) { ConfigurationSection empty = section("list.empty"); if (empty != null) gui.set(empty.getInt("slot", 22), ItemBuilder.fromConfig(empty).build()); }
        ConfigurationSection info = section("list.info");
        if (info != null) gui.set(info.getInt("slot", 4), ItemBuilder.fromConfig(info, titlePh).build());
        controls(gui, player, page, pages, p -> openList(player, p));
        show(player, gui);
    }

    private ItemStack regionIcon(Region region) {
        ConfigurationSection section = section(region.isGlobal() ? "list.global" : "list.region");
        return item(section, flagLines(region), placeholders(region));
    }

    /**
     * Globals have no bounds or priority, so those placeholders show "-" or "∞". The volume gets
     * grouping separators in the default locale, for example 1234567 becomes "1,234,567".
     */
    TagResolver[] placeholders(Region region) {
        return new TagResolver[]{Text.ph("region", module.label(region)), Text.ph("name", region.name()), Text.ph("world", region.worldName()),
                Text.ph("priority", region.isGlobal() ? "-" : String.valueOf(region.priority())),
                Text.ph("size", region.isGlobal() ? "∞" : String.format("%,d", region.volume())),
                Text.ph("dimensions", region.isGlobal() ? "∞" : region.dimensions()),
                Text.ph("min", region.isGlobal() ? "-" : region.minX() + ", " + region.minY() + ", " + region.minZ()),
                Text.ph("max", region.isGlobal() ? "-" : region.maxX() + ", " + region.maxY() + ", " + region.maxZ()),
                Text.ph("flag-count", region.flags().size())};
    }

    private List<Component> flagLines(Region region) {
        List<Component> lines = new ArrayList<>();
        // A region with no flags gets one "no flags" line instead of an empty list.
        if (region.flags().isEmpty()) { lines.add(Text.parse(module.config().getString("gui.list.no-flags", "<dark_gray>No flags set"))); return lines; }
        int max = Math.max(1, module.config().getInt("gui.list.max-flag-lines", 12));
        String format = module.config().getString("gui.list.flag-line", "<dark_gray>• <gray><flag>: <value>");
        int shown = 0;
        for (RegionFlag flag : region.flags().keySet()) {
            // The check uses the count before the increment, so exactly max lines are shown before
            // the summary: with 15 flags and a max of 12, twelve lines are followed by "... and 3
            // more". The summary appears only when flags remain beyond max.
            if (shown++ >= max) { lines.add(Text.parse(module.config().getString("gui.list.more-flags", "<dark_gray>... and <amount> more"), Text.ph("amount", Integer.valueOf(region.flags().size() - max)))); break; }
            lines.add(Text.parse(format, Text.ph("flag", flag.key()), Text.ph("value", module.valueDisplay(region, flag))));
        }
        return lines;
    }

    /**
     * Shift-click opens the flag editor without closing the menu. Any other click closes it, then
     * a right-click teleports the player and other clicks send the region info in chat.
     */
    private void clickRegion(Player player, Region region, ClickType click) {
        if (click.isShiftClick()) { module.sound(player, "open"); openFlags(player, region, 0); return; }
        player.closeInventory();
        if (click.isRightClick()) module.teleport(player, region);
        else { module.sound(player, "click"); module.sendInfo(player, region); }
    }

    void openFlags(Player player, Region region, int requestedPage) {
        // A stale region object is refused: a non-global region must still be the identical
        // instance registered under its name, so one removed or replaced since the list was built
        // gets not-found. Globals skip this check.
        if (!region.isGlobal() && module.manager().get(region.name()) != region) {
            module.msg(player, "not-found", Text.ph("region", region.name()));
            player.closeInventory();
            return;
        }
        // The pages cover every flag constant, whether or not the region has it set.
        RegionFlag[] flags = RegionFlag.values();
        List<Integer> slots = contentSlots();
        int pages = Math.max(1, (flags.length + slots.size() - 1) / slots.size());
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        TagResolver[] ph = placeholders(region);
        // The title gets all region placeholders plus the page numbers.
        List<TagResolver> titlePh = new ArrayList<>(List.of(ph));
        titlePh.add(Text.ph("page", Integer.valueOf(page + 1)));
        titlePh.add(Text.ph("pages", Integer.valueOf(pages)));
        Gui gui = new Gui(ROWS, module.config().getString("gui.flags.title", "Flags"), titlePh.toArray(new TagResolver[0]));
        gui.fill(filler());
        for (int slot : slots) gui.clear(slot);

        int start = page * slots.size();
        for (int i = 0; i < slots.size() && start + i < flags.length; i++) {
            RegionFlag flag = flags[start + i];
            // The page is captured so that an edit reopens the same page.
            gui.set(slots.get(i), flagIcon(region, flag), event -> clickFlag(player, region, flag, event.getClick(), page));
        }

        ConfigurationSection info = section("flags.info");
        if (info != null) gui.set(info.getInt("slot", 4), item(info, flagLines(region), ph));
        ConfigurationSection back = section("flags.back");
        // Back always returns to the first list page, not the page the player came from.
        if (back != null) gui.set(45 + back.getInt("slot", 0), ItemBuilder.fromConfig(back).build(), e -> { module.sound(player, "click"); openList(player, 0); });
        controls(gui, player, page, pages, p -> openFlags(player, region, p));
        show(player, gui);
    }

    private ItemStack flagIcon(Region region, RegionFlag flag) {
        String value = region.flag(flag);
        // The state picks the config section: text flags use text-set or text-unset, and a boolean
        // value other than "allow" counts as deny.
        String state = flag.isText() ? (value == null ? "text-unset" : "text-set") : (value == null ? "unset" : value.equals("allow") ? "allow" : "deny");
        ConfigurationSection section = section("flags." + state);
        String description = module.config().getString("gui.flag-descriptions." + flag.key(), "");
        TagResolver[] ph = {Text.ph("flag", flag.key()), Text.ph("value", module.valueDisplay(region, flag)),
                Text.ph("description", Text.parse(description)),
                Text.ph("fallback", Text.parse(module.config().getString(flag.fallback() ? "format.allow" : "format.deny", "")))};
        ItemBuilder builder = ItemBuilder.fromConfig(section, ph);

        // Text flags always use their own material. Boolean flags use one
        // consistent allow/deny state card by default; optionally they can
        // show a per-flag icon that keeps its glow to indicate overrides.
        boolean flagIcons = flag.isText()
                || module.config().getString("gui.flags.icon-mode", "state").equalsIgnoreCase("flag");
        if (flagIcons) {
            // When the configured material is missing or unusable, the flag's default icon is
            // used.
            Material icon = ItemBuilder.material(module.config().getString("gui.flag-icons." + flag.key()), flag.defaultIcon());
            ItemStack base = builder.build();
            // withType swaps only the material and keeps the name and lore built from the state
            // section; glow is added only when the flag has a value.
            ItemStack withIcon = base.withType(icon);
            builder = ItemBuilder.of(withIcon);
            if (value != null) builder.glow();
        }
        // Item flags are hidden in both icon modes.
        return builder.hideFlags().build();
    }

    private void clickFlag(Player player, Region region, RegionFlag flag, ClickType click, int page) {
        // Right-click clears the flag; if it is already unset, only a click sound plays and the
        // menu is not rebuilt.
        if (click.isRightClick()) {
            if (region.flag(flag) == null) { module.sound(player, "click"); return; }
            module.setFlag(region, flag, null);
            module.sound(player, "toggle");
            openFlags(player, region, page);
            return;
        }
        if (flag.isText()) {
            player.closeInventory();
            module.sound(player, "click");
            // The menu closes so chat input can be typed. validateText returns a message key on
            // failure, and that key is sent with the input. Both the answer and the cancel
            // callback reopen the same page only while the module is enabled.
            ChatInput.ask(player, module.raw("enter-text"), input -> {
                String error = module.validateText(flag, input);
                if (error != null) { module.msg(player, error, Text.ph("value", input)); module.sound(player, "error"); }
                else { module.setFlag(region, flag, input); module.msg(player, "flag-set", Text.ph("flag", flag.key()), Text.ph("region", module.label(region)), Text.ph("value", module.valueDisplay(region, flag))); module.sound(player, "success"); }
                if (module.isEnabled()) openFlags(player, region, page);
            }, () -> { if (module.isEnabled()) openFlags(player, region, page); });
            return;
        }
        String current = region.flag(flag);
        // Left-click cycles unset to allow to deny to unset; any stored value other than "allow"
        // goes back to unset.
        String next = current == null ? "allow" : current.equals("allow") ? "deny" : null;
        module.setFlag(region, flag, next);
        module.sound(player, "toggle");
        // Rebuilding the page shows the new state card for the flag.
        openFlags(player, region, page);
    }
}
