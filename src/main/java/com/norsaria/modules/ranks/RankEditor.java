/*
 * Runs an in-game rank editor in which each player edits a draft Rank through chest menus, with
 * one session per player UUID held in a map. open stores the session and calls render, which
 * rebuilds the whole main menu from config and the draft. Each button handler changes the draft
 * and then calls render again, either directly or after a chat prompt, palette pick or sub-menu,
 * so the placeholders and previews are refreshed. render, askText, permissions and inherits do
 * nothing once the session is gone. save removes the session and then hands the draft to the
 * module; cancel and delete also remove the session.
 */
package com.norsaria.modules.ranks;

import com.norsaria.compat.Compat;
import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.gui.PagedGui;
import com.norsaria.text.Text;
import com.norsaria.util.ChatInput;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/** The in-game editor: a {@link Gui} per editing session, with a live preview and a palette sub-menu. */
final class RankEditor {

    /** A palette entry: display name, hex colour, and the material that represents it. */
    private record PaletteColor(String name, String hex, Material material) {}

    /** One editing session — the draft rank plus whether it is a new rank. */
    private static final class Session {
        /**
         * Handlers change this Rank in place; nothing here copies it, and only save passes it to
         * the module.
         */
        final Rank draft;
        /**
         * Controls three things: whether save rejects an id that already exists, whether the
         * delete button is offered, and which saved message is sent.
         */
        final boolean isNew;
        Session(Rank draft, boolean isNew) {
            this.draft = draft;
            this.isNew = isNew;
        }
    }

    private final RanksModule module;
    /**
     * Keyed by player UUID, so a second open replaces the first session. Several methods check for
     * an entry before acting, so removing it makes later prompt answers and sub-menu rebuilds do
     * nothing.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();

    RankEditor(RanksModule module) {
        this.module = module;
    }

    /** Opens the editor for {@code player} on the given draft. */
    void open(Player player, Rank draft, boolean isNew) {
        // The session must be stored before render runs, because render reads it back and returns
        // early without it.
        sessions.put(player.getUniqueId(), new Session(draft, isNew));
        render(player);
        sound(player, "open");
    }

    /** Drops a player's editing session. */
    void forget(Player player) {
        // Only drops the map entry; unlike closeAll, it does not close the player's inventory.
        sessions.remove(player.getUniqueId());
    }

    /** Closes every open editor and drops all sessions. */
    void closeAll() {
        for (UUID uuid : sessions.keySet()) {
            Player online = Bukkit.getPlayer(uuid);
            // Closes only when the player's top inventory belongs to a Gui, so offline players and
            // other inventories are left alone. The check matches any Gui, not just this editor's.
            if (online != null && Compat.topInventory(online).getHolder() instanceof Gui) {
                online.closeInventory();
            }
        }
        // The map is cleared after the loop rather than changed during it, so the keySet being
        // iterated is never modified.
        sessions.clear();
    }

    // ---- main editor -----------------------------------------------------------------------

    private void render(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        Rank r = session.draft;
        // guiCfg may be missing. Each lookup below then falls back to 6 rows, the title "Rank
        // Editor", a black fill and a purple border.
        ConfigurationSection guiCfg = module.config().getConfigurationSection("editor.gui");
        // Placeholders are built once per render. Changes show up only because handlers call
        // render again rather than updating individual items.
        TagResolver[] ph = placeholders(player, r);
        Gui gui = new Gui(
                guiCfg == null ? 6 : guiCfg.getInt("rows", 6),
                guiCfg == null ? "Rank Editor" : guiCfg.getString("title", "Rank Editor"),
                ph);
        gui.fill(ItemBuilder.pane(ItemBuilder.material(guiCfg == null ? null : guiCfg.getString("fill"), Material.BLACK_STAINED_GLASS_PANE)));
        gui.border(ItemBuilder.pane(ItemBuilder.material(guiCfg == null ? null : guiCfg.getString("border"), Material.PURPLE_STAINED_GLASS_PANE)));

        // preview — only plays a click sound
        button(gui, "preview", null, ph, event -> sound(player, "click"));

        // text fields
        button(gui, "display-name", null, ph, event -> askText(player, "ask-display-name", 64,
                value -> r.displayName = value));
        // The prefix limit is read from editor.max-prefix-length (default 20) each time the prompt
        // opens; the display name has a fixed limit of 64.
        button(gui, "prefix-text", null, ph, event -> askText(player, "ask-prefix-text",
                module.config().getInt("editor.max-prefix-length", 20), value -> {
                    // Any casing of "none" clears the text. Other input is deserialized as
                    // MiniMessage and passed through Text.plain before it is stored.
                    r.text = value.equalsIgnoreCase("none") ? "" : Text.plain(Text.mini().deserialize(value));
                    // rebuild follows changes to text, gradient, bold, italic and name mode; chat
                    // colour, weight, permission and inherit changes skip it.
                    r.rebuild();
                }));

        // colours
        button(gui, "gradient-start", paletteMaterial(r.start), ph, event -> palette(player, "start", hex -> {
            // The palette and custom-hex paths both deliver the hex in lowercase.
            r.start = hex;
            r.rebuild();
        }));
        button(gui, "gradient-end", paletteMaterial(r.end), ph, event -> palette(player, "end", hex -> {
            r.end = hex;
            r.rebuild();
        }));

        // toggles
        toggle(gui, "bold", r.bold, ph, event -> {
            // Toggles render again immediately, because no prompt or sub-menu follows that would
            // do it.
            r.bold = !r.bold;
            r.rebuild();
            sound(player, "toggle");
            render(player);
        });
        toggle(gui, "italic", r.italic, ph, event -> {
            r.italic = !r.italic;
            r.rebuild();
            sound(player, "toggle");
            render(player);
        });

        button(gui, "name-mode", null, ph, event -> {
            Rank.NameMode[] modes = Rank.NameMode.values();
            // Steps through NameMode values in declaration order and wraps around. With three
            // modes, ordinal 2 becomes (2 + 1) % 3 = 0.
            r.nameMode = modes[(r.nameMode.ordinal() + 1) % modes.length];
            r.rebuild();
            sound(player, "toggle");
            render(player);
        });

        // The icon uses the palette material for the first hex found in the stored tag. If the tag
        // has no hex, hexOf returns null and the icon is white wool.
        button(gui, "chat-color", paletteMaterial(hexOf(r.chatColor)), ph, event -> palette(player, "chat", hex -> {
            // Stored as a complete colour tag rather than a bare hex, because placeholders puts it
            // directly in front of the preview text.
            r.chatColor = "<color:" + hex + ">";
        }));

        // numbers & lists
        button(gui, "weight", null, ph, event -> {
            int step = event.isShiftClick() ? 10 : 1;
            // Right-click subtracts and any other click adds, and the result is kept within 0 to
            // 9999. For example, a shift-right-click at weight 5 gives max(0, 5 - 10) = 0.
            r.weight = Math.max(0, Math.min(9999, r.weight + (event.isRightClick() ? -step : step)));
            sound(player, "click");
            render(player);
        });
        button(gui, "permissions", null, ph, event -> {
            // Right-click opens the removal sub-menu; any other click prompts for a permission to
            // add.
            if (event.isRightClick()) {
                permissions(player);
            } else {
                askText(player, "ask-permission", 128, perm -> {
                    // Trims the input and removes every space, so "my. perm" becomes "my.perm".
                    // Empty results and duplicates are ignored.
                    String clean = perm.trim().replace(" ", "");
                    if (!clean.isEmpty() && !r.permissions.contains(clean)) {
                        r.permissions.add(clean);
                    }
                });
            }
        });
        button(gui, "inherits", null, ph, event -> inherits(player));

        // actions
        button(gui, "save", null, ph, event -> save(player));
        // Discards the draft without saving anything.
        button(gui, "cancel", null, ph, event -> {
            sessions.remove(player.getUniqueId());
            player.closeInventory();
            module.msg(player, "editor-cancelled");
            sound(player, "close");
        });
        // Delete is offered only for ranks that already exist, and never for the default rank.
        if (!session.isNew && !r.id.equals(module.defaultRankId())) {
            button(gui, "delete", null, ph, event -> {
                // A shift-click acts as confirmation; a plain click only plays the error sound.
                if (!event.isShiftClick()) {
                    sound(player, "error");
                    return;
                }
                // The session is removed before deleting, so nothing reopens the editor. If
                // deleteRank returns false, no message or sound follows.
                sessions.remove(player.getUniqueId());
                player.closeInventory();
                if (module.deleteRank(r.id)) {
                    module.msg(player, "rank-deleted", Text.ph("rank", r.id));
                    sound(player, "delete");
                }
            });
        }
        gui.open(player);
    }

    private TagResolver[] placeholders(Player player, Rank r) {
        // An empty or null nameStyle shows the plain name. Otherwise "<reset>" after the name
        // stops the style from spreading into the separator.
        Component usernameStyled = r.nameStyle == null || r.nameStyle.isEmpty()
                ? Component.text(player.getName())
                : Text.parseNoCaps(r.nameStyle + player.getName() + "<reset>");
        Component dynamicPrefix = Text.parse(r.prefix == null ? "" : r.prefix);

        // The preview is built as prefix, styled name, configured separator, chat colour tag and
        // sample message, in that order.
        Component chatPreview = Component.empty()
                .append(dynamicPrefix)
                .append(usernameStyled)
                .append(Text.parse(module.config().getString("editor.preview-separator", " <dark_gray>» ")))
                .append(Text.parseNoCaps((r.chatColor == null ? "" : r.chatColor)
                        + module.config().getString("editor.preview-message", "Hello there!")));

        Component tabPreview = Component.empty().append(dynamicPrefix).append(usernameStyled);

        // Lists at most four permissions, then a count of the rest. Six permissions show the first
        // four followed by " +2".
        String perms = r.permissions.isEmpty()
                ? "-"
                : String.join(", ", r.permissions.stream().limit(4).toList())
                        + (r.permissions.size() > 4 ? " +" + (r.permissions.size() - 4) : "");

        // These keys are the names the configured item names and lore can reference; the display
        // name is parsed, while the other strings are inserted as given.
        return new TagResolver[] {
                Text.ph("rank", r.id),
                Text.phParsed("display_name", r.displayName == null ? r.id : r.displayName),
                Text.ph("prefix_text", (r.text == null || r.text.isEmpty()) ? "-" : r.text),
                Text.ph("start", r.start),
                Text.ph("end", r.end),
                Text.ph("start_preview", Text.parseNoCaps("<color:" + r.start + ">██████ " + r.start)),
                Text.ph("end_preview", Text.parseNoCaps("<color:" + r.end + ">██████ " + r.end)),
                Text.ph("chat_color_preview", Text.parseNoCaps((r.chatColor == null ? "" : r.chatColor) + "██████")),
                Text.ph("bold", r.bold ? module.raw("on") : module.raw("off")),
                Text.ph("italic", r.italic ? module.raw("on") : module.raw("off")),
                Text.ph("name_mode", module.raw("name-mode-" + r.nameMode.name().toLowerCase(Locale.ROOT))),
                Text.ph("weight", r.weight),
                Text.ph("permissions", perms),
                Text.ph("permission_count", r.permissions.size()),
                Text.ph("inherits", r.inherits.isEmpty() ? "-" : String.join(", ", r.inherits)),
                Text.ph("chat_preview", chatPreview),
                Text.ph("tab_preview", tabPreview),
        };
    }

    // ---- builders & ask flows --------------------------------------------------------------

    private void button(Gui gui, String key, Material override, TagResolver[] ph, Consumer<InventoryClickEvent> onClick) {
        // If an item's config section is missing, the button is skipped entirely, so config alone
        // can hide a control.
        ConfigurationSection section = module.config().getConfigurationSection("editor.gui.items." + key);
        if (section == null) {
            return;
        }
        var item = ItemBuilder.fromConfig(section, ph).build();
        // The override replaces only the configured material; the colour buttons use it to show
        // the palette material.
        if (override != null) {
            item = item.withType(override);
        }
        gui.set(section.getInt("slot"), item, onClick);
    }

    private void toggle(Gui gui, String key, boolean state, TagResolver[] ph, Consumer<InventoryClickEvent> onClick) {
        ConfigurationSection section = module.config().getConfigurationSection("editor.gui.items." + key);
        if (section == null) {
            return;
        }
        // Reads material-on or material-off according to the state, defaulting to lime dye or gray
        // dye.
        Material material = ItemBuilder.material(
                section.getString(state ? "material-on" : "material-off"),
                state ? Material.LIME_DYE : Material.GRAY_DYE);
        // glow is always applied and then switched off again below for the off state, so only
        // enabled toggles shimmer.
        var item = ItemBuilder.fromConfig(section, ph).glow().build().withType(material);
        if (!state) {
            item.editMeta(m -> m.setEnchantmentGlintOverride(false));
        }
        gui.set(section.getInt("slot"), item, onClick);
    }

    /** Asks the player for a line of text, then reopens the editor. */
    private void askText(Player player, String messageKey, int maxLength, Consumer<String> apply) {
        ChatInput.ask(player, module.raw(messageKey), input -> {
            // An answer that arrives after the session was removed is ignored, and the editor is
            // not reopened.
            if (!sessions.containsKey(player.getUniqueId())) {
                return; // editor closed mid-prompt
            }
            // Input that is too long is rejected but still reopens the editor; the second callback
            // re-renders as well.
            if (input.length() > maxLength) {
                module.msg(player, "too-long", Text.ph("max", maxLength));
                sound(player, "error");
            } else {
                apply.accept(input);
                sound(player, "success");
            }
            render(player);
        }, () -> render(player));
    }

    // ---- colour palette --------------------------------------------------------------------

    private void palette(Player player, String target, Consumer<String> apply) {
        ConfigurationSection pal = module.config().getConfigurationSection("editor.palette");
        List<PaletteColor> colors = colors();
        // The palette always has 4 rows, whatever the main editor's row setting.
        Gui gui = new Gui(4, pal == null ? "Pick a colour" : pal.getString("title", "Pick a colour"),
                Text.ph("target", module.raw("palette-target-" + target)));
        gui.fill(ItemBuilder.pane(Material.BLACK_STAINED_GLASS_PANE));
        // At most 18 colours, placed in slots 9 to 26, the second and third rows.
        for (int i = 0; i < colors.size() && i < 18; i++) {
            PaletteColor c = colors.get(i);
            var item = ItemBuilder.of(c.material())
                    .name("<color:" + c.hex() + "><b>" + c.name() + "</b>")
                    .lore(module.config().getStringList("editor.palette.color-lore"),
                            Text.ph("hex", c.hex()),
                            Text.phParsed("swatch", "<color:" + c.hex() + ">██████████"))
                    .build();
            // Picking a colour applies it and returns straight to the main editor.
            gui.set(9 + i, item, event -> {
                apply.accept(c.hex());
                sound(player, "success");
                render(player);
            });
        }

        // custom hex input
        ConfigurationSection custom = module.config().getConfigurationSection("editor.palette.custom");
        if (custom != null) {
            // The custom button defaults to slot 30 and the back button to slot 32.
            gui.set(custom.getInt("slot", 30), ItemBuilder.fromConfig(custom).build(), event ->
                    ChatInput.ask(player, module.raw("ask-hex"), input -> {
                        // A missing "#" is added, so "FF8800" becomes "#FF8800". It is checked
                        // with Rank.isHex and stored in lowercase as "#ff8800".
                        String hex = input.startsWith("#") ? input : "#" + input;
                        if (!Rank.isHex(hex)) {
                            module.msg(player, "invalid-hex", Text.ph("input", input));
                            sound(player, "error");
                        } else {
                            apply.accept(hex.toLowerCase(Locale.ROOT));
                            sound(player, "success");
                        }
                        render(player);
                    }, () -> render(player)));
        }

        ConfigurationSection back = module.config().getConfigurationSection("editor.palette.back");
        if (back != null) {
            gui.set(back.getInt("slot", 32), ItemBuilder.fromConfig(back).build(), event -> {
                sound(player, "click");
                render(player);
            });
        }
        gui.open(player);
        sound(player, "open");
    }

    // ---- permissions sub-menu --------------------------------------------------------------

    private void permissions(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        Rank r = session.draft;
        // "<rank>" in the title is replaced with the id as plain text. Entries starting with "-"
        // show as red dye and all others as paper.
        new PagedGui<String>(player, module.raw("permissions-title").replace("<rank>", r.id),
                new ArrayList<>(r.permissions),
                perm -> ItemBuilder.of(perm.startsWith("-") ? Material.RED_DYE : Material.PAPER)
                        .name("<white>" + Text.mini().escapeTags(perm))
                        .lore(module.config().getStringList("editor.permission-lore"))
                        .build(),
                (perm, event) -> {
                    // Removes the permission from the draft. The menu was built from a copy of the
                    // list, so the whole sub-menu is rebuilt to show the change.
                    r.permissions.remove(perm);
                    sound(player, "delete");
                    permissions(player); // rebuild the sub-menu
                })
                .decorate(gui -> gui.set(45, ItemBuilder.of(Material.ARROW).name(module.raw("back-button")).build(), event -> {
                    // Slot 45 returns to the main editor without changing anything.
                    sound(player, "click");
                    render(player);
                }))
                .open();
        sound(player, "open");
    }

    // ---- inherits sub-menu -----------------------------------------------------------------

    private void inherits(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        Rank r = session.draft;
        // The rank being edited is left out, so it cannot be set to inherit from itself.
        List<Rank> others = module.sortedRanks().stream().filter(o -> !o.id().equals(r.id)).toList();
        new PagedGui<Rank>(player, module.raw("inherits-title").replace("<rank>", r.id), others,
                o -> {
                    boolean on = r.inherits.contains(o.id());
                    return ItemBuilder.of(on ? Material.LIME_DYE : Material.GRAY_DYE)
                            .name(o.displayName())
                            .lore(module.config().getStringList(on ? "editor.inherit-lore-on" : "editor.inherit-lore-off"),
                                    Text.ph("weight", o.weight()), Text.ph("id", o.id()))
                            .meta(m -> m.setEnchantmentGlintOverride(on))
                            .build();
                },
                (o, event) -> {
                    // Acts as a toggle: remove returns false when the id is absent, and only then
                    // is it added.
                    if (!r.inherits.remove(o.id())) {
                        r.inherits.add(o.id());
                    }
                    sound(player, "toggle");
                    inherits(player);
                })
                .decorate(gui -> gui.set(45, ItemBuilder.of(Material.ARROW).name(module.raw("back-button")).build(), event -> {
                    sound(player, "click");
                    render(player);
                }))
                .open();
        sound(player, "open");
    }

    // ---- save ------------------------------------------------------------------------------

    private void save(Player player) {
        // The session is removed first, so both the success path and the rejection path end the
        // editing session.
        Session session = sessions.remove(player.getUniqueId());
        if (session == null) {
            return;
        }
        // A new draft whose id already exists is refused and discarded, so the stored rank is not
        // overwritten.
        if (session.isNew && module.rank(session.draft.id) != null) {
            module.msg(player, "rank-exists", Text.ph("rank", session.draft.id));
            sound(player, "error");
            player.closeInventory();
            return;
        }
        module.saveRank(session.draft);
        player.closeInventory();
        module.msg(player, session.isNew ? "editor-saved-new" : "editor-saved",
                Text.phParsed("rank", session.draft.displayName));
        sound(player, "save");
        Fx.burst(player.getLocation().add(0, 1, 0), Particle.HAPPY_VILLAGER, 20, 0.15);
    }

    // ---- helpers ---------------------------------------------------------------------------

    private List<PaletteColor> colors() {
        List<PaletteColor> out = new ArrayList<>();
        // Entries without a valid hex are skipped. The name defaults to the hex and the material
        // defaults to white wool.
        List<Map<?, ?>> maps = module.config().getMapList("editor.palette.colors");
        for (Map<?, ?> map : maps) {
            Object hex = map.get("hex");
            if (hex == null || !Rank.isHex(hex.toString())) {
                continue;
            }
            Object name = map.get("name");
            Object mat = map.get("material");
            out.add(new PaletteColor(name == null ? hex.toString() : name.toString(),
                    hex.toString().toLowerCase(Locale.ROOT),
                    ItemBuilder.material(mat == null ? null : mat.toString(), Material.WHITE_WOOL)));
        }
        return out;
    }

    /**
     * Rebuilds the colour list from config on each call and compares hex values without regard to
     * case. Unmatched colours use editor.custom-color-material.
     */
    private Material paletteMaterial(String hex) {
        if (hex == null) {
            return Material.WHITE_WOOL;
        }
        for (PaletteColor c : colors()) {
            if (c.hex().equalsIgnoreCase(hex)) {
                return c.material();
            }
        }
        return ItemBuilder.material(module.config().getString("editor.custom-color-material"), Material.WHITE_WOOL);
    }

    /** Pulls the first {@code #rrggbb} out of a chat-colour tag, if any. */
    private static String hexOf(String tag) {
        if (tag == null) {
            return null;
        }
        // Returns the first six-digit hex found, so "<color:#AABBCC>" yields "#AABBCC".
        Matcher m = Pattern.compile("#[0-9a-fA-F]{6}").matcher(tag);
        return m.find() ? m.group() : null;
    }

    private void sound(Player player, String key) {
        // The sound is read from "sounds.editor-" plus the key, falling back to ui.button.click.
        Fx.sound(player, module.config().getString("sounds.editor-" + key, "ui.button.click"), 0.8f, 1.2f);
    }
}
