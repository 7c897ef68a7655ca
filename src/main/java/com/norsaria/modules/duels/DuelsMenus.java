/*
 * Builds the inventory menus for duels: choosing a kit for a challenge, choosing a round count,
 * previewing a kit, and browsing kits and arenas. Each menu reads its title, item names, lore,
 * materials and slots from the "gui." section of the module config and falls back to built-in
 * defaults. Placeholders are filled from the kit, arena or target player. Kit selection either
 * sends a duel request straight away or opens the rounds menu, which reopens itself after each +/-
 * click and whose back button returns to kit selection. The preview takes a back callback so it
 * can return to whichever menu opened it, and targets are kept by UUID and looked up again on each
 * click.
 */
package com.norsaria.modules.duels;

import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.gui.PagedGui;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;
import com.norsaria.util.Locations;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/** Duel GUIs. Titles, names and lore are read from the gui section of the config. */
final class DuelsMenus {

    private final DuelsModule module;

    DuelsMenus(DuelsModule module) { this.module = module; }

    /**
     * Both helpers put "gui." in front of the path; gui returns null when the section is absent,
     * so callers that pass it on must cope with a missing section.
     */
    private ConfigurationSection gui(String path) { return module.config().getConfigurationSection("gui." + path); }
    private String str(String path, String fallback) { return module.config().getString("gui." + path, fallback); }

    private ItemStack border() {
        // The border material comes from "gui.border", with purple stained glass pane given as the
        // fallback material.
        return ItemBuilder.pane(ItemBuilder.material(module.config().getString("gui.border", "PURPLE_STAINED_GLASS_PANE"),
                Material.PURPLE_STAINED_GLASS_PANE));
    }

    private String yesNo(boolean value) { return value ? str("yes", "<green>✔") : str("no", "<red>✘"); }

    /**
     * Placeholder set shared by the kit-select items, kit-list items and the preview's rules item.
     * Boolean rules become the configured yes/no markup and go through phParsed so their colours
     * render; plain values use ph. The break rule is the lowercased enum name, and effects show
     * "-" when the kit has none.
     */
    private TagResolver[] kitPh(DuelKit kit, String player) {
        DuelKit.Rules r = kit.rules();
        List<String> modes = kit.modes().stream().map(m -> module.manager().modeName(m)).toList();
        return new TagResolver[]{
                Text.phParsed("kit", kit.displayName()),
                Text.ph("id", kit.id()),
                Text.ph("player", player),
                Text.ph("items", kit.itemCount()),
                Text.ph("modes", String.join(", ", modes)),
                Text.phParsed("build", yesNo(r.build)),
                Text.phParsed("regen", yesNo(r.naturalRegen)),
                Text.phParsed("hunger", yesNo(r.hunger)),
                Text.phParsed("fall", yesNo(r.fallDamage)),
                Text.phParsed("damage", yesNo(r.damage)),
                Text.phParsed("keep", yesNo(r.keepInventory)),
                Text.ph("break", r.breakRule.name().toLowerCase()),
                Text.ph("effects", kit.effects().isEmpty() ? "-" : String.join(", ", DuelKit.effectStrings(kit.effects())))
        };
    }

    /** Pick a kit to duel with. Left-click requests the duel; right-click previews the kit. */
    void selectKit(Player from, Player to) {
        // The options are the kits the challenger may use, with the own-inventory kit appended
        // last when the manager allows it; with no options the player gets an error message and
        // sound and no menu opens.
        List<DuelKit> options = new ArrayList<>();
        for (DuelKit kit : module.data().kits()) {
            if (module.canUseKit(from, kit)) options.add(kit);
        }
        if (module.manager().ownInventoryAllowed()) options.add(module.data().own());
        if (options.isEmpty()) {
            module.msg(from, "no-kits");
            module.play(from, "error");
            return;
        }
        // Only the target's UUID is kept for the click handler, which looks the player up again
        // because they may have left while the menu was open.
        UUID targetId = to.getUniqueId();
        new PagedGui<DuelKit>(from, str("kit-select.title", "Choose a kit"), options,
                kit -> {
                    // Kits with no usable arena are still listed but get the extra no-arena lore;
                    // clicking one is rejected further down.
                    boolean arena = module.data().anyArenaFor(kit);
                    TagResolver[] ph = kitPh(kit, to.getName());
                    ItemBuilder builder;
                    // The own-inventory entry is built entirely from its config section, while a
                    // regular kit shows its own description lines followed by the shared kit-lore
                    // lines.
                    if (kit.own()) {
                        builder = ItemBuilder.fromConfig(gui("kit-select.own-inventory"), ph);
                    } else {
                        List<String> lore = new ArrayList<>();
                        lore.addAll(kit.description());
                        lore.addAll(module.config().getStringList("gui.kit-select.kit-lore"));
                        builder = ItemBuilder.of(kit.icon()).name(str("kit-select.kit-name", "<kit>"), ph).lore(lore, ph).hideFlags();
                    }
                    if (!arena) builder.addLore(module.config().getStringList("gui.kit-select.no-arena-lore"), ph);
                    return builder.build();
                },
                (kit, event) -> {
                    Player target = Bukkit.getPlayer(targetId);
                    if (target == null) {
                        from.closeInventory();
                        Text.send(from, module.plugin().getConfig().getString("messages.player-not-found"), Text.ph("player", to.getName()));
                        return;
                    }
                    // Right-click previews a regular kit, and the preview's back button reopens
                    // this menu for the same target; the own-inventory kit has nothing to preview,
                    // so a right-click on it is handled as a normal selection.
                    if (event.getClick() == ClickType.RIGHT && !kit.own()) {
                        preview(from, kit, () -> selectKit(from, target));
                        return;
                    }
                    if (!module.data().anyArenaFor(kit)) {
                        module.msg(from, "no-arena-for-kit", Text.phParsed("kit", kit.displayName()), Text.ph("modes", kit.modeNames()));
                        module.play(from, "error");
                        return;
                    }
                    module.play(from, "click");
                    // A multi-round set is offered only when more than one round is allowed, and
                    // for the own-inventory kit only if inventories are kept. If that does not
                    // hold, or the rounds menu is disabled, a single-round request is sent at
                    // once.
                    boolean roundsAllowed = module.manager().maxRounds() > 1
                            && (!kit.own() || module.manager().keepInventory());
                    if (roundsAllowed && module.config().getBoolean("gui.rounds.enabled", true)) {
                        selectRounds(from, target, kit, module.manager().defaultRounds());
                    } else {
                        from.closeInventory();
                        module.manager().request(from, target, kit.id(), 1);
                    }
                }
        ).border(border()).open();
        module.play(from, "open");
    }

    /** Pick how many rounds the set is — first to a majority wins. */
    void selectRounds(Player from, Player to, DuelKit kit, int rounds) {
        // The requested count is clamped into 1..max; with max 7, a request of 10 becomes 7 and 0
        // becomes 1. The needed placeholder is the majority: 5 rounds needs 3, and 4 rounds also
        // needs 3.
        int max = module.manager().maxRounds();
        int value = Math.max(1, Math.min(max, rounds));
        TagResolver[] ph = {
                Text.ph("rounds", value),
                Text.ph("needed", value / 2 + 1),
                Text.ph("max", max),
                Text.phParsed("kit", kit.displayName()),
                Text.ph("player", to.getName())
        };
        // A new 3-row menu is built on every change, because the buttons call selectRounds again
        // with the new count instead of editing this one.
        Gui gui = new Gui(3, str("rounds.title", "Rounds"), ph);
        gui.fill(border());
        UUID targetId = to.getUniqueId();

        // Each pair holds a delta and its slot, and each slot can be overridden in config. The
        // keys array runs in the same order and names each button's config section.
        int[][] buttons = {{-5, slot("minus-5", 10)}, {-1, slot("minus-1", 11)}, {1, slot("plus-1", 15)}, {5, slot("plus-5", 16)}};
        String[] keys = {"minus-5", "minus-1", "plus-1", "plus-5"};
        for (int i = 0; i < buttons.length; i++) {
            int delta = buttons[i][0];
            gui.set(buttons[i][1], ItemBuilder.fromConfig(gui("rounds." + keys[i]), ph).build(), event -> {
                // At a bound the clamp leaves the value unchanged: pressing minus-5 at 1 gives 1
                // again, which plays the error sound and does not reopen the menu.
                int next = Math.max(1, Math.min(max, value + delta));
                if (next == value) {
                    module.play(from, "error");
                    return;
                }
                // The pitch rises with the count: 0.8 + next/max, so 3 of 6 rounds plays at 1.3.
                Fx.sound(from, "block.note_block.hat", 0.7f, 0.8f + (float) next / max);
                selectRounds(from, to, kit, next);
            });
        }
        // The display's stack size shows the round count, capped at 64.
        ItemStack display = ItemBuilder.fromConfig(gui("rounds.display"), ph)
                .amount(Math.min(64, value)).build();
        gui.set(slot("display", 13), display);
        // Confirm closes the menu before looking up the target, so the player is left with no menu
        // whether the request is sent or refused.
        gui.set(slot("confirm", 22), ItemBuilder.fromConfig(gui("rounds.confirm"), ph).build(), event -> {
            from.closeInventory();
            Player target = Bukkit.getPlayer(targetId);
            if (target == null) {
                Text.send(from, module.plugin().getConfig().getString("messages.player-not-found"), Text.ph("player", to.getName()));
                return;
            }
            module.manager().request(from, target, kit.id(), value);
        });
        // Back returns to kit selection only while the target is still online; if they are gone it
        // just closes the menu.
        gui.set(slot("back", 18), ItemBuilder.fromConfig(gui("rounds.back"), ph).build(), event -> {
            module.play(from, "click");
            Player target = Bukkit.getPlayer(targetId);
            if (target != null) selectKit(from, target);
            else from.closeInventory();
        });
        gui.open(from);
    }

    /**
     * Slots are read from gui.rounds.<key>.slot, using the hard-coded slot when none is set.
     */
    private int slot(String key, int fallback) {
        return module.config().getInt("gui.rounds." + key + ".slot", fallback);
    }

    /** Lay the kit out the way a player carries it — grid top to bottom, armour on the left, off-hand beside it. */
    void preview(Player player, DuelKit kit, Runnable back) {
        // Contents indices 9–35 fill menu slots 0–26 and the hotbar indices 0–8 fill slots 27–35.
        // Each item is cloned so the menu never holds the kit's own stacks. The length checks let
        // shorter arrays through without errors.
        Gui gui = new Gui(6, str("kit-preview.title", "Kit <kit>"), Text.phParsed("kit", kit.displayName()));
        ItemStack[] items = kit.contents();
        for (int i = 9; i < 36 && i < items.length; i++) {
            if (items[i] != null) gui.set(i - 9, items[i].clone());
        }
        for (int i = 0; i < 9 && i < items.length; i++) {
            if (items[i] != null) gui.set(27 + i, items[i].clone());
        }
        ItemStack pane = ItemBuilder.pane(Material.BLACK_STAINED_GLASS_PANE);
        // The bottom two rows are filled with panes first, so that armour, off-hand, rules and
        // back then overwrite some of them.
        for (int slot = 36; slot < 54; slot++) gui.set(slot, pane);
        // Index 36 goes to slot 48 and 39 to slot 45, so the armour order is reversed from left to
        // right; index 40, the off-hand, goes to slot 50.
        int[] armorSlots = {48, 47, 46, 45};
        for (int i = 0; i < 4 && 36 + i < items.length; i++) {
            if (items[36 + i] != null) gui.set(armorSlots[i], items[36 + i].clone());
        }
        if (items.length > 40 && items[40] != null) gui.set(50, items[40].clone());

        gui.set(52, ItemBuilder.fromConfig(gui("kit-preview.rules"), kitPh(kit, player.getName())).hideFlags().build());
        // With no back callback the button just closes the menu.
        gui.set(53, ItemBuilder.fromConfig(gui("kit-preview.back")).build(), event -> {
            module.play(player, "click");
            if (back != null) back.run();
            else player.closeInventory();
        });
        gui.open(player);
        module.play(player, "open");
    }

    /**
     * Lists every stored kit without the permission filter used by selectKit; each entry is tagged
     * as preset or saved, and clicking opens a preview whose back button returns to this list.
     */
    void kitList(Player player) {
        List<DuelKit> kits = module.data().kits();
        new PagedGui<DuelKit>(player, str("kit-list.title", "Duel kits"), kits,
                kit -> {
                    TagResolver[] ph = kitPh(kit, player.getName());
                    List<String> lore = new ArrayList<>(module.config().getStringList("gui.kit-list.lore"));
                    lore.add(kit.preset() ? str("kit-list.preset", "<dark_gray>Preset (duels.yml)") : str("kit-list.saved", "<dark_gray>Saved kit"));
                    return ItemBuilder.of(kit.icon()).name(str("kit-list.name", "<kit>"), ph).lore(lore, ph).hideFlags().build();
                },
                (kit, event) -> preview(player, kit, () -> kitList(player))
        ).border(border()).open();
        module.play(player, "open");
    }

    void arenaList(Player player) {
        List<Arena> arenas = module.data().arenas();
        new PagedGui<Arena>(player, str("arena-list.title", "Arenas"), arenas,
                arena -> {
                    // The checks run in priority order: disabled beats incomplete, which beats
                    // in-use, which beats ready. The resulting key picks both the status text and
                    // the icon under materials.<state>, and MAP is used when the section is
                    // missing.
                    String state = !arena.enabled() ? "disabled" : !arena.ready() ? "incomplete" : arena.inUse() ? "in-use" : "ready";
                    ConfigurationSection s = gui("arena-list");
                    Cuboid region = arena.region();
                    // Region shows "-" when the arena has no region, and kits shows "any" when the
                    // arena's kit list is empty.
                    TagResolver[] ph = {
                            Text.ph("arena", arena.name()),
                            Text.phParsed("status", str("arena-list.status." + state, state)),
                            Text.phParsed("spawn1", check(arena.spawn1Raw())),
                            Text.phParsed("spawn2", check(arena.spawn2Raw())),
                            Text.phParsed("spectate", check(arena.spectateRaw())),
                            Text.ph("region", region == null ? "-" : region.size()),
                            Text.ph("modes", modes(arena)),
                            Text.ph("kits", arena.kits().isEmpty() ? "any" : String.join(", ", arena.kits()))
                    };
                    Material material = ItemBuilder.material(s == null ? null : s.getString("materials." + state), Material.MAP);
                    // Glint marks an arena with a match running right now.
                    return ItemBuilder.of(material).name(str("arena-list.name", "<white><arena>"), ph)
                            .lore(module.config().getStringList("gui.arena-list.lore"), ph)
                            .meta(meta -> meta.setEnchantmentGlintOverride(arena.inUse()))
                            .build();
                },
                (arena, event) -> {
                    // Right-click toggles the arena; any other click teleports to spawn 1.
                    if (event.getClick().isRightClick()) {
                        // The toggle is saved right away. Disabling cancels what is running in the
                        // arena and enabling lets the queue claim it, then the list is rebuilt to
                        // show the new state.
                        arena.enabled(!arena.enabled());
                        module.data().saveArenas();
                        if (!arena.enabled()) module.manager().cancelArena(arena);
                        else module.manager().processQueue();
                        module.play(player, arena.enabled() ? "toggle-on" : "toggle-off");
                        arenaList(player);
                        return;
                    }
                    // Any other click teleports to spawn 1; a null spawn stops it with an error
                    // message and sound.
                    Location spawn = arena.spawn(1);
                    if (spawn == null) {
                        module.msg(player, "arena-no-spawn", Text.ph("arena", arena.name()));
                        module.play(player, "error");
                        return;
                    }
                    player.closeInventory();
                    module.plugin().teleports().teleport(player, spawn, 0, null);
                }
        ).border(border()).open();
        module.play(player, "open");
    }

    /** Comma-separated keys of the modes this arena supports, or "-" if none. */
    String modes(Arena arena) {
        // Mode keys are listed in DuelMode declaration order.
        List<String> list = new ArrayList<>();
        for (DuelMode mode : DuelMode.values()) {
            if (arena.supports(mode, false)) list.add(mode.key());
        }
        return list.isEmpty() ? "-" : String.join(", ", list);
    }

    /**
     * The <location> tag is replaced as plain text before the message is parsed, so the formatted
     * location ends up inside the configured markup.
     */
    private String check(String raw) {
        return raw == null ? str("arena-list.missing", "<red>✘ not set")
                : str("arena-list.set", "<green>✔ <gray><location>").replace("<location>", prettyRaw(raw));
    }

    /**
     * When the stored location cannot be parsed into a Location, the text before the first ';' is
     * shown as the world name. For example, "arena_world;10;64;10" becomes "arena_world
     * (unloaded)", and a string made only of separators gives "?".
     */
    static String prettyRaw(String raw) {
        Location location = Locations.parse(raw);
        if (location != null) return Locations.pretty(location);
        // Location couldn't be resolved — show the raw world name instead.
        String[] parts = raw.split(";");
        return parts.length > 0 ? parts[0] + " (unloaded)" : "?";
    }

    /** Spawns happy-villager particles around the player. */
    void sparkle(Player player) {
        // Fifteen particles are spawned one block above the player's feet.
        Fx.spawn(player.getLocation().add(0, 1, 0), Particle.HAPPY_VILLAGER, 15, 0.4, 0.0);
    }
}
