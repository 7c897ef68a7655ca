/*
 * Scrolls a strip of rolled rewards through slots 9 to 17, one column per move, with moves spaced
 * further apart as step nears steps. The winner is planted in the strip so that it lands in the
 * pointer column on the final step. reveal() then blacks out the rest of that row, and flash()
 * toggles the top and bottom rows for a while before closing after closeDelay.
 */
package com.norsaria.modules.crates;

import com.norsaria.gui.ItemBuilder;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A strip of rolled rewards scrolls past a pointer, slowing down until the
 * winner stops under it, then the frame flashes in the winner's rarity.
 */
final class RouletteAnimation extends GuiAnimation {

    private static final int CENTER = 13;

    private final int steps;
    private final List<Reward> strip = new ArrayList<>();
    private final String pointerDown;
    private final String pointerUp;

    private int step;
    private int nextMove;
    private int revealAt = -1;

    RouletteAnimation(CratesModule module, Player player, Crate crate, Reward winner) {
        super(module, player, crate, winner, 3);
        steps = Math.max(15, module.config().getInt("gui.roulette.steps", 40));
        pointerDown = module.config().getString("gui.roulette.pointer-down", "<yellow><b>\u25bc</b>");
        pointerUp = module.config().getString("gui.roulette.pointer-up", "<yellow><b>\u25b2</b>");
        // Holding steps + 9 entries keeps the nine visible columns in range; the last view is
        // strip[steps] to strip[steps + 8].
        for (int i = 0; i < steps + 9; i++) strip.add(crate.roll());
        strip.set(steps + 4, winner); // the winner lands exactly under the pointer
        render();
    }

    @Override
    protected void tick() {
        if (revealAt < 0) {
            if (ticks < nextMove) return;
            step++;
            render();
            float progress = (float) step / steps;
            sound("roulette-tick", 0.8F + progress); // rises in pitch as it slows
            // The wait grows with the cube of progress: 1 tick early on, 2 at step 20 of 40 (0.125
            // × 9 rounds to 1), and up to 9 near the end.
            nextMove = ticks + 1 + Math.round(progress * progress * progress * 9);
            if (step >= steps) {
                revealAt = ticks;
                reveal();
            }
            return;
        }
        int since = ticks - revealAt;
        // The reveal tick returns early, so toggling starts off at since 4, turns on at 8, and
        // ends off at 28.
        if (since % 4 == 0 && since <= 28) flash(since / 4 % 2 == 0);
        if (since >= closeDelay) player.closeInventory();
    }

    private void render() {
        for (int col = 0; col < 9; col++) {
            set(9 + col, strip.get(step + col).preview());
            if (col != CENTER % 9) {
                set(col, randomPane());
                set(18 + col, randomPane());
            }
        }
        // Pointer panes take the rarity colour of whichever reward sits in column 4 at that
        // moment.
        Material pointer = strip.get(step + CENTER % 9).rarity().pane();
        set(CENTER % 9, ItemBuilder.of(pointer).name(pointerDown).build());
        set(18 + CENTER % 9, ItemBuilder.of(pointer).name(pointerUp).build());
    }

    private void reveal() {
        ItemStack dark = ItemBuilder.pane(Material.BLACK_STAINED_GLASS_PANE);
        for (int slot = 9; slot < 18; slot++) if (slot != CENTER) set(slot, dark);
        set(CENTER, winner.preview());
        sound("gui-win");
        flash(true);
    }

    private void flash(boolean on) {
        ItemStack pane = ItemBuilder.pane(on ? winner.rarity().pane() : Material.WHITE_STAINED_GLASS_PANE);
        for (int col = 0; col < 9; col++) {
            set(col, pane);
            set(18 + col, pane);
        }
    }
}
