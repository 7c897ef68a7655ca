/*
 * Builds the kit selection menu and the per-kit preview menus from the module's "gui" and
 * "preview" config sections. open() draws the filler, the border and an optional close button,
 * then render() places an info item and one icon per kit. Each icon claims the kit on a click and
 * opens its preview on a right-click. Each open main menu is stored per player UUID so that
 * tick(), which the module runs on a timer, can re-render it while the player still has it on
 * screen and drop it otherwise. Status checks and claims go through KitsModule, so the icons show
 * the same result that a claim would give.
 */
package com.norsaria.modules.kits;

import com.norsaria.compat.Compat;
import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class KitsMenu {

    /**
     * Columns 1 to 7 of rows 1 to 3 in a nine-wide grid, so the slots sit inside the border of the
     * default five-row menu. They are used only when "gui.kit-slots" is empty.
     */
    private static final List<Integer> DEFAULT_SLOTS = List.of(
        10, 11, 12, 13, 14, 15, 16,
        19, 20, 21, 22, 23, 24, 25,
        28, 29, 30, 31, 32, 33, 34);

    private final KitsModule module;
    /**
     * Maps each player's UUID to the main menu they have open. Preview menus are never added here,
     * so tick() never refreshes them.
     */
    private final Map<UUID, Gui> open = new HashMap<>();

    KitsMenu(KitsModule module) {
        this.module = module;
    }

    void open(Player player) {
        ConfigurationSection gui = module.config().getConfigurationSection("gui");
        int rows = gui == null ? 5 : gui.getInt("rows", 5);
        Gui menu = new Gui(rows, gui == null ? "Kits" : gui.getString("title", "Kits"));
        menu.fill(ItemBuilder.pane(ItemBuilder.material(gui == null ? null : gui.getString("fill"),
            Material.BLACK_STAINED_GLASS_PANE)));
        menu.border(ItemBuilder.pane(ItemBuilder.material(gui == null ? null : gui.getString("border"),
            Material.PURPLE_STAINED_GLASS_PANE)));

        ConfigurationSection close = module.config().getConfigurationSection("gui.close");
        if (close != null) {
            // The default close slot is the middle of the bottom row: with 5 rows it is 5*9-5 =
            // 40.
            menu.set(close.getInt("slot", rows * 9 - 5),
                ItemBuilder.fromConfig(close).build(),
                event -> {
                    player.closeInventory();
                    sound(player, "close");
                });
        }

        render(player, menu);
        UUID uuid = player.getUniqueId();
        // The two-argument remove drops the entry only while it still maps to this menu. Closing
        // an older menu therefore leaves a newer one for the same player registered.
        menu.onClose(p -> open.remove(uuid, menu));
        open.put(uuid, menu);
        menu.open(player);
        sound(player, "open");
    }

    /**
     * Runs on every tick and after every click, setting the same slots again so icons and the info
     * counts stay current. Kits with a fixed slot reserve it in used, so auto-placed kits skip it.
     */
    private void render(Player player, Gui menu) {
        List<Integer> slots = module.config().getIntegerList("gui.kit-slots");
        if (slots.isEmpty()) slots = DEFAULT_SLOTS;
        Set<Integer> used = new HashSet<>();
        for (Kit kit : module.kits()) if (kit.slot >= 0) used.add(kit.slot);
        int next = 0;

        ConfigurationSection info = module.config().getConfigurationSection("gui.info");
        if (info != null) {
            // Runs the full module check for each kit, including the permission and economy
            // lookups, to count the kits this player could claim now.
            long available = module.kits().stream()
                .filter(kit -> module.check(player, kit) == KitsModule.Result.OK).count();
            menu.set(info.getInt("slot", 4), ItemBuilder.fromConfig(info,
                    Text.ph("available", available), Text.ph("total", module.kits().size())).build());
        }

        for (Kit kit : module.kits()) {
            int slot = kit.slot;
            if (slot < 0) {
                // Kits without a fixed slot take the next free configured slot
                while (next < slots.size() && used.contains(slots.get(next))) next++;
                // Once the configured slots run out, the remaining auto-placed kits are not shown.
                if (next >= slots.size()) continue;
                slot = slots.get(next++);
            }
            // Fixed slots past the end of the menu are skipped rather than placed.
            if (slot >= menu.size()) continue;
            menu.set(slot, icon(player, kit), event -> {
                if (event.isRightClick()) {
                    preview(player, kit);
                    return;
                }
                // A claim with force false runs every check and charges the player. countUsage
                // true makes a failure send its message.
                KitsModule.Result result = module.claim(player, kit, false, true);
                if (result == KitsModule.Result.OK
                        && module.config().getBoolean("gui.close-on-claim", false)) {
                    player.closeInventory();
                } else {
                    // Re-rendering after a failed claim, or when close-on-claim is off, updates
                    // the icon statuses and the available count at once.
                    render(player, menu);
                }
            });
        }
    }

    private ItemStack icon(Player player, Kit kit) {
        KitsModule.Result status = module.check(player, kit);
        // Turns the check result into the key of a "gui.status.<state>" lore list. Results without
        // their own case, such as UNKNOWN and NO_SPACE, use "locked".
        String state = switch (status) {
            case OK -> "available";
            case COOLDOWN -> "cooldown";
            case CLAIMED -> "claimed";
            case NO_MONEY -> "no-money";
            default -> "locked";
        };
        TagResolver[] ph = placeholders(player, kit);
        // Lore order is the kit description, then the shared kit-lore, then the status lines.
        List<String> lore = new ArrayList<>(kit.description);
        lore.addAll(module.config().getStringList("gui.kit-lore"));
        lore.addAll(module.config().getStringList("gui.status." + state));

        ItemStack base = kit.icon();
        // The amount is forced to 1 so the icon never shows a stack count.
        base.setAmount(1);
        // Only LOCKED kits swap their material, and only when "gui.locked-material" resolves to
        // one.
        if (status == KitsModule.Result.LOCKED) {
            Material locked = ItemBuilder.material(module.config().getString("gui.locked-material"), null);
            if (locked != null) base = new ItemStack(locked);
        }
        return ItemBuilder.of(base)
            .name(module.config().getString("gui.kit-name", "<kit>"), ph)
            .lore(lore, ph)
            .hideFlags()
            .meta(meta -> meta.setEnchantmentGlintOverride(status == KitsModule.Result.OK))
            .build();
    }

    /**
     * Placeholders shared by the icons and the preview menu. The cooldown text is the one-time
     * text, the formatted cooldown, or the no-cooldown text, in that priority. The time
     * placeholder is the remaining seconds.
     */
    private TagResolver[] placeholders(Player player, Kit kit) {
        return new TagResolver[] {
            Text.phParsed("kit", kit.displayName),
            Text.ph("id", kit.id),
            Text.ph("items", kit.items.size()),
            Text.ph("cooldown", kit.oneTime ? module.raw("one-time")
                : kit.cooldown > 0 ? Format.time(kit.cooldown) : module.raw("no-cooldown")),
            Text.ph("cost", kit.cost > 0 ? module.plugin().economy().format(kit.cost) : module.raw("free")),
            Text.ph("time", Format.time(module.remaining(player, kit))),
            Text.ph("permission", kit.permission.isEmpty() ? "-" : kit.permission)
        };
    }

    void tick() {
        // Iterates over a copy because entries are removed inside the loop.
        for (Map.Entry<UUID, Gui> entry : new ArrayList<>(open.entrySet())) {
            Player player = Bukkit.getPlayer(entry.getKey());
            // An entry is dropped when the player is offline or when their top inventory's holder
            // is no longer this Gui.
            if (player == null || Compat.topInventory(player).getHolder() != entry.getValue()) {
                open.remove(entry.getKey());
                continue;
            }
            render(player, entry.getValue());
        }
    }

    void preview(Player player, Kit kit) {
        // Computes ceil(items / 9) clamped to 1..5 rows. 12 items give (12+8)/9 = 2 rows, and 0
        // items give 1 row. With more than 45 items only the first 45 are shown.
        int itemRows = Math.max(1, Math.min(5, (kit.items.size() + 8) / 9));
        int rows = itemRows + 1;
        Gui menu = new Gui(rows, module.config().getString("preview.title", "<kit>"),
            Text.phParsed("kit", kit.displayName));
        // bottom is the first slot of the extra button row below the items.
        int bottom = itemRows * 9;
        for (int i = 0; i < kit.items.size() && i < itemRows * 9; i++) {
            // Each item is cloned so the menu never holds the kit's own stacks.
            menu.set(i, kit.items.get(i).clone());
        }
        for (int i = bottom; i < rows * 9; i++) menu.set(i, ItemBuilder.pane(Material.BLACK_STAINED_GLASS_PANE));
        TagResolver[] ph = placeholders(player, kit);

        ConfigurationSection back = module.config().getConfigurationSection("preview.back");
        if (back != null) {
            // Button offsets count from the start of the button row: back defaults to column 3 and
            // claim to column 5.
            menu.set(bottom + back.getInt("offset", 3), ItemBuilder.fromConfig(back, ph).build(),
                event -> {
                    sound(player, "click");
                    open(player);
                });
        }
        ConfigurationSection claim = module.config().getConfigurationSection("preview.claim");
        if (claim != null) {
            KitsModule.Result status = module.check(player, kit);
            List<String> lore = new ArrayList<>(claim.getStringList("lore"));
            lore.addAll(module.config().getStringList("gui.status." + switch (status) {
                case OK -> "available";
                case COOLDOWN -> "cooldown";
                case CLAIMED -> "claimed";
                case NO_MONEY -> "no-money";
                default -> "locked";
            }));
            ItemStack button = ItemBuilder.fromConfig(claim, ph).lore(lore, ph).build();
            menu.set(bottom + claim.getInt("offset", 5), button, event -> {
                // Only a successful claim closes the preview. On failure it stays open without a
                // re-render.
                if (module.claim(player, kit, false, true) == KitsModule.Result.OK) player.closeInventory();
            });
        }
        menu.open(player);
        sound(player, "preview");
    }

    void closeAll() {
        // Iterates over a copy of the keys. Every tracked player who is still online gets their
        // current inventory closed, and the map is then emptied.
        for (UUID uuid : new ArrayList<>(open.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) player.closeInventory();
        }
        open.clear();
    }

    private void sound(Player player, String key) {
        // The sound name comes from "sounds.<key>", falling back to ui.button.click, at volume 0.7
        // and pitch 1.2.
        Fx.sound(player, module.config().getString("sounds." + key, "ui.button.click"), 0.7f, 1.2f);
    }
}
