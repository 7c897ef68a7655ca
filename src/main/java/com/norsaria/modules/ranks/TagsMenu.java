/*
 * Builds a paged inventory of every configured chat tag for one player, marking each one as
 * selected, unlocked or locked by permission. Clicking an unlocked tag selects it, or clears it
 * when it is already selected, and then rebuilds the menu on the page holding that tag. Clicking a
 * locked tag only sends a message and an error sound. The tag list and current selection are
 * captured when the menu opens, so each change reopens it to show the new state.
 */
package com.norsaria.modules.ranks;

import com.norsaria.gui.ItemBuilder;
import com.norsaria.gui.PagedGui;
import com.norsaria.modules.scoreboard.Placeholders;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class TagsMenu {

    private final RanksModule module;

    TagsMenu(RanksModule module) {
        this.module = module;
    }

    void open(Player player, int page) {
        List<RanksModule.ChatTag> tags = module.tags();
        RanksModule.ChatTag selected = module.selectedTag(player);
        // Every part of the tags.gui section is optional; a missing section gives the title
        // "Tags", the default border and no info or clear items.
        ConfigurationSection g = module.config().getConfigurationSection("tags.gui");
        String title = g == null ? "Tags" : g.getString("title", "Tags");

        PagedGui<RanksModule.ChatTag> gui = new PagedGui<>(player, title, tags,
                tag -> icon(player, tag, selected),
                (tag, event) -> {
                    if (!player.hasPermission(tag.permission())) {
                        module.msg(player, "tag-locked", Text.phParsed("tag", tag.display()));
                        Fx.sound(player, module.config().getString("sounds.error", "entity.villager.no"), 1f, 1f);
                        return;
                    }
                    // Compared against the selection captured when this menu was built; reopening
                    // after each click keeps that snapshot current.
                    boolean deselect = selected != null && selected.id().equals(tag.id());
                    module.selectTag(player, deselect ? null : tag);
                    if (deselect) {
                        module.msg(player, "tag-removed");
                    } else {
                        module.msg(player, "tag-selected", Text.phParsed("tag", tag.display()));
                    }
                    Fx.sound(player, module.config().getString(
                            deselect ? "sounds.tag-remove" : "sounds.tag-select",
                            "entity.experience_orb.pickup"), 0.8f, 1.3f);
                    open(player, currentPage(tags, tag));
                });

        gui.border(ItemBuilder.pane(ItemBuilder.material(g == null ? null : g.getString("border"),
                Material.PURPLE_STAINED_GLASS_PANE)));
        gui.decorate(inv -> {
            ConfigurationSection info = g == null ? null : g.getConfigurationSection("info");
            if (info != null) {
                // The info item defaults to slot 4 and gets the current tag name, the count of
                // tags the player may use, and the total count.
                inv.set(info.getInt("slot", 4), ItemBuilder.fromConfig(info,
                        Text.phParsed("current", selected == null
                                ? module.raw("no-tag") : selected.display()),
                        Text.ph("unlocked", tags.stream()
                                .filter(t -> player.hasPermission(t.permission())).count()),
                        Text.ph("total", tags.size())).build());
            }
            ConfigurationSection clear = g == null ? null : g.getConfigurationSection("clear");
            // The clear button appears only while a tag is selected, defaults to slot 45 and
            // reopens on page 0.
            if (clear != null && selected != null) {
                inv.set(clear.getInt("slot", 45), ItemBuilder.fromConfig(clear).build(), e -> {
                    module.selectTag(player, null);
                    module.msg(player, "tag-removed");
                    Fx.sound(player, module.config().getString("sounds.tag-remove", "ui.button.click"), 0.8f, 0.9f);
                    open(player, 0);
                });
            }
        });
        gui.page(page).open();
        Fx.sound(player, module.config().getString("sounds.menu-open", "block.chest.open"), 0.6f, 1.3f);
    }

    private int currentPage(List<RanksModule.ChatTag> tags, RanksModule.ChatTag tag) {
        // The tag's index divided by the slots per page: with 28 slots, index 30 is on page 1. A
        // tag missing from the list gives -1, which is clamped to page 0.
        return Math.max(0, tags.indexOf(tag)) / PagedGui.SLOTS.length;
    }

    private ItemStack icon(Player player, RanksModule.ChatTag tag, RanksModule.ChatTag selected) {
        boolean unlocked = player.hasPermission(tag.permission());
        boolean active = selected != null && selected.id().equals(tag.id());
        // Selected takes precedence, so a selected tag the player can no longer use shows the
        // selected lore with the locked material. The state picks the "lore-<state>" list, which
        // is appended after the tag's description.
        String state = active ? "selected" : unlocked ? "unlocked" : "locked";
        List<String> lore = new ArrayList<>(tag.description());
        lore.addAll(module.config().getStringList("tags.gui.lore-" + state));
        Material material = unlocked ? tag.material()
                : ItemBuilder.material(module.config().getString("tags.gui.locked-material"), Material.GRAY_DYE);
        return ItemBuilder.of(material)
                .name(module.config().getString("tags.gui.name", "<tag>"),
                        Text.phParsed("tag", tag.display()))
                .lore(lore,
                        Text.phParsed("tag", tag.display()),
                        Text.ph("permission", tag.permission()),
                        Text.ph("preview", Placeholders.styledName(player)
                                .append(Text.parse(module.tagFormat()
                                        .replace("<tag>", tag.display())))))
                .meta(meta -> meta.setEnchantmentGlintOverride(active))
                .build();
    }
}
