package com.norsaria.modules.crates;

import com.norsaria.gui.PagedGui;
import com.norsaria.text.Text;

import org.bukkit.entity.Player;

/**
 * The reward preview of a crate: every reward's preview icon (with its rarity and chance
 * lore), paged. Looking only, nothing can be taken.
 */
final class PreviewMenu {

    private final CratesModule module;
    private final Player player;
    private final Crate crate;

    PreviewMenu(CratesModule module, Player player, Crate crate) {
        this.module = module;
        this.player = player;
        this.crate = crate;
    }

    void open() {
        // PagedGui parses a plain MiniMessage title, so the crate name goes in as MiniMessage.
        String title = module.config().getString("gui.preview.title", "<crate>")
                .replace("<crate>", Text.mini().serialize(crate.name()));
        new PagedGui<Reward>(player, title, crate.rewards(), Reward::preview, (reward, event) -> { })
                .open();
        Sfx.of(module.config(), "sounds.gui-open").play(player);
    }
}
