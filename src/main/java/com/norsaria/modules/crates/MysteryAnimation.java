/*
 * Runs a pick-a-card GUI as a state machine: every card slot gets a click handler that acts only
 * during PICK, and tick() moves through PICK, FLIP, REVEAL_OTHERS and DONE, using since, the ticks
 * counted from phaseStart. A pick fixes the chosen slot and queues the other eight cards in CARDS
 * order. The flip cycles random previews on the chosen card before showing the winner. The other
 * cards then turn over one by one with fresh rolls, and the inventory closes after closeDelay.
 */
package com.norsaria.modules.crates;

import com.norsaria.gui.ItemBuilder;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The player picks one card out of nine; it flips to their prize while the rest
 * reveal random rolls. If the player never picks, the middle card is picked
 * automatically.
 */
final class MysteryAnimation extends GuiAnimation {

    /**
     * A three-by-three block in the middle of nine-wide rows; 22 is its centre and the auto-pick
     * slot.
     */
    private static final int[] CARDS = {12, 13, 14, 21, 22, 23, 30, 31, 32};
    private static final int FLIP_TICKS = 24;

    private enum Phase {PICK, FLIP, REVEAL_OTHERS, DONE}

    private final int autoPickTicks;
    private final List<String> notPickedLore;

    private final List<Integer> others = new ArrayList<>();
    private Phase phase = Phase.PICK;
    private int picked = -1;
    private int phaseStart;

    MysteryAnimation(CratesModule module, Player player, Crate crate, Reward winner) {
        super(module, player, crate, winner, 5);
        // Seconds become ticks at 20 each, never fewer than 40, and are compared with ticks
        // directly rather than with since.
        autoPickTicks = Math.max(40, module.config().getInt("gui.mystery.auto-pick-seconds", 20) * 20);
        notPickedLore = module.config().getStringList("gui.mystery.not-picked-lore");
        shimmerBorder();
        ItemStack card = ItemBuilder.fromConfig(section("gui.mystery.card")).build();
        for (int slot : CARDS) {
            gui.set(slot, card, event -> {
                if (phase == Phase.PICK) pick(event.getSlot());
            });
        }
    }

    private void pick(int slot) {
        picked = slot;
        phase = Phase.FLIP;
        phaseStart = ticks;
        for (int card : CARDS) if (card != slot) others.add(card);
        sound("mystery-pick");
    }

    @Override
    protected void tick() {
        if (phase != Phase.DONE && ticks % 5 == 0) shimmerBorder();
        int since = ticks - phaseStart;
        switch (phase) {
            case PICK -> {
                if (ticks >= autoPickTicks) pick(22);
            }
            case FLIP -> {
                if (since < FLIP_TICKS) {
                    // On every other tick for 24 ticks the card shows a random preview, with pitch
                    // climbing from 0.6 to about 1.5.
                    if (since % 2 == 0) {
                        set(picked, crate.any().preview());
                        sound("mystery-flip", 0.6F + (float) since / FLIP_TICKS);
                    }
                } else {
                    set(picked, winner.preview());
                    sound("gui-win");
                    phase = Phase.REVEAL_OTHERS;
                    phaseStart = ticks + 1;
                }
            }
            case REVEAL_OTHERS -> {
                if (since % 3 != 0) return;
                // One reveal every third tick: the eight others show at since 0 to 21, and idx 8
                // at since 24 ends the phase.
                int idx = since / 3;
                if (idx < others.size()) {
                    set(others.get(idx), ItemBuilder.of(crate.roll().preview()).addLore(notPickedLore).build());
                    sound("mystery-reveal");
                } else {
                    ItemStack pane = ItemBuilder.pane(winner.rarity().pane());
                    for (int i = 0; i < gui.size(); i++) {
                        // Only non-card slots get the rarity pane, so every revealed card stays
                        // visible.
                        if (!isCard(i)) set(i, pane);
                    }
                    phase = Phase.DONE;
                    phaseStart = ticks;
                }
            }
            case DONE -> {
                if (since >= closeDelay) player.closeInventory();
            }
        }
    }

    private void shimmerBorder() {
        for (int i = 0; i < gui.size(); i++) {
            if (!isCard(i)) set(i, randomPane());
        }
    }

    private static boolean isCard(int slot) {
        for (int card : CARDS) if (card == slot) return true;
        return false;
    }
}
