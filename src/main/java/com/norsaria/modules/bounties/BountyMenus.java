/*
 * Builds the two bounty screens: a paged list of every open bounty in the order `module.sorted()`
 * returns, and a paged details screen for one target showing its contributors merged per setter.
 * Clicking a head in the list opens that target's details. The details back button reopens the
 * list, and the add button asks for an amount in chat and hands it to `module.place`. Each
 * screen's decorate step registers the menu with `module.track`, and configured sounds play on
 * open and click. Layout, titles and item text come from the module config under "gui.".
 */
package com.norsaria.modules.bounties;

import com.norsaria.gui.ItemBuilder;
import com.norsaria.gui.PagedGui;
import com.norsaria.text.SmallCaps;
import com.norsaria.text.Text;
import com.norsaria.util.ChatInput;
import com.norsaria.util.Format;

import java.util.List;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The two-screen bounty browser: the ranked list, and a target's details grid. */
final class BountyMenus {

    private final BountiesModule module;

    BountyMenus(BountiesModule module) {
        this.module = module;
    }

    /**
     * Returns null when the section is absent, so the callers that place optional buttons check
     * for null first.
     */
    private ConfigurationSection gui(String path) {
        return module.config().getConfigurationSection("gui." + path);
    }

    /**
     * The pane material comes from "gui.border", with black stained glass passed to
     * `ItemBuilder.material` as the fallback.
     */
    private ItemStack border() {
        return ItemBuilder.pane(ItemBuilder.material(module.config().getString("gui.border"),
                Material.BLACK_STAINED_GLASS_PANE));
    }

    /** The ranked bounty list: one head per target. */
    void list(Player viewer) {
        List<Bounty> bounties = module.sorted();
        // The grand total is summed once, before the menu is built, and copied into a final local
        // so the decorate lambda can capture it.
        double sum = 0;
        for (Bounty bounty : bounties) sum += bounty.total();
        final double total = sum;

        // Position is the 1-based rank in the sorted list, so the third bounty shows position 3.
        // `indexOf` finds it by identity, because `Bounty` does not override `equals`.
        PagedGui<Bounty> list = new PagedGui<>(viewer,
                module.config().getString("gui.list.title", "Bounties"),
                bounties, bounty -> icon(bounty, bounties.indexOf(bounty) + 1),
                (bounty, event) -> {
                    module.sound(viewer, "click");
                    details(viewer, bounty);
                });
        list.border(border());
        list.decorate(menu -> {
            module.track(menu);
            ConfigurationSection info = gui("list.info");
            if (info != null) {
                // The info item fills count, sum, the configured minimum (default 100) and the tax
                // percent (default 10) into its configured text.
                menu.set(info.getInt("slot", 4), ItemBuilder.fromConfig(info,
                        Text.ph("count", bounties.size()),
                        Text.ph("sum", module.plugin().economy().format(total)),
                        Text.ph("min", module.plugin().economy().format(
                                module.config().getDouble("min-amount", 100))),
                        Text.ph("tax", Format.number(
                                module.config().getDouble("tax.percent", 10)))).build());
            }
        });
        // The menu opens before the sound plays, so the sound accompanies a visible screen.
        list.open();
        module.sound(viewer, "open");
    }

    /** One wanted-poster head, with its top contributors expanded into the lore. */
    private ItemStack icon(Bounty bounty, int position) {
        ConfigurationSection section = gui("list.bounty");
        // The module's per-bounty placeholders are combined with the rank, so the name and the
        // lore can use both.
        TagResolver placeholders = TagResolver.resolver(module.placeholders(bounty),
                Text.ph("position", position));
        ItemBuilder builder = ItemBuilder.fromConfig(section, placeholders);
        // The top-contributor lines are expanded only when the section exists; the contributor
        // count defaults to 3.
        if (section != null) {
            List<String> lore = module.expand(section.getStringList("lore"), bounty,
                    "gui.list.top-line", module.config().getInt("gui.list.top-contributors", 3));
            builder.lore(lore, placeholders);
        }
        builder.head(bounty.targetName());
        return builder.build();
    }

    /** One target's contributors, plus back and add-to-bounty buttons. */
    void details(Player viewer, Bounty bounty) {
        // Contributors are computed once when the screen opens, so amounts added afterwards appear
        // only when it is reopened.
        List<Bounty.Contributor> contributors = bounty.contributors();
        // The configured title is parsed with the bounty placeholders and then serialized back to
        // a MiniMessage string, which is the form `PagedGui` takes.
        String title = Text.mini().serialize(
                Text.parse(module.config().getString("gui.details.title", "<player>"),
                        module.placeholders(bounty)));
        // Clicking a contributor only plays the click sound.
        PagedGui<Bounty.Contributor> details = new PagedGui<>(viewer, title,
                contributors, this::contributorIcon, (contributor, event) -> module.sound(viewer, "click"));
        details.border(border());
        details.decorate(menu -> {
            module.track(menu);
            TagResolver placeholders = module.placeholders(bounty);

            ConfigurationSection target = gui("details.target");
            if (target != null) {
                ItemBuilder builder = ItemBuilder.fromConfig(target, placeholders);
                builder.head(bounty.targetName());
                menu.set(target.getInt("slot", 4), builder.build());
            }

            ConfigurationSection back = gui("details.back");
            if (back != null) {
                menu.set(back.getInt("slot", 45), ItemBuilder.fromConfig(back).build(),
                        event -> {
                            module.sound(viewer, "click");
                            list(viewer);
                        });
            }

            ConfigurationSection add = gui("details.add");
            // The add button is hidden when the viewer is the target, so players cannot raise
            // their own bounty from here; "enabled" defaults to true.
            if (add != null && add.getBoolean("enabled", true)
                    && !bounty.target().equals(viewer.getUniqueId())) {
                menu.set(add.getInt("slot", 53), ItemBuilder.fromConfig(add, placeholders,
                        Text.ph("min", module.plugin().economy().format(
                                module.config().getDouble("min-amount", 100)))).build(),
                        event -> {
                            module.sound(viewer, "click");
                            // The target is looked up by its name at click time, and the later
                            // reply places the bounty against that name.
                            String name = bounty.targetName();
                            // The name is escaped for MiniMessage tags and passed through
                            // `SmallCaps.keep` before it replaces "<player>" in the raw prompt.
                            ChatInput.ask(viewer, module.raw("ask-amount")
                                            .replace("<player>", SmallCaps.keep(
                                                    Text.mini().escapeTags(name))),
                                    input -> {
                                        double amount = Format.parseAmount(input.trim());
                                        // Amounts of zero or below are rejected with the
                                        // invalid-amount message, and the raw input is echoed
                                        // back.
                                        if (amount <= 0) {
                                            module.error(viewer, "invalid-amount", Text.ph("input", input));
                                            return;
                                        }
                                        // The reply can arrive after the module has been disabled,
                                        // so nothing is placed in that case.
                                        if (!module.isEnabled()) return;
                                        module.place(viewer, name, amount);
                                    });
                        });
            }
        });
        details.open();
        module.sound(viewer, "open");
    }

    private ItemStack contributorIcon(Bounty.Contributor contributor) {
        // Each contributor item shows that setter's merged total, formatted by the economy, and
        // their head.
        ItemBuilder builder = ItemBuilder.fromConfig(gui("details.contributor"),
                Text.ph("player", contributor.name()),
                Text.ph("amount", module.plugin().economy().format(contributor.amount())));
        builder.head(contributor.name());
        return builder.build();
    }
}
