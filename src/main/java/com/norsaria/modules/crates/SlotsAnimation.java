/*
 * Runs a three-reel slot machine in a five-row inventory. The constructor builds one item strip
 * per reel with the winner planted at its stop point, then draws the frame, payline markers, lever
 * and reels. Each tick animates the lever first, then advances every reel whose next-move tick has
 * come, slowing it near its stop. Once all reels halt, the stored reveal tick drives a flashing
 * border and closes the inventory after closeDelay.
 */
package com.norsaria.modules.crates;

import com.norsaria.gui.ItemBuilder;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class SlotsAnimation extends GuiAnimation {

    private static final int ROWS = 5;
    private static final int PAYLINE = 2;
    /**
     * REELS are the reel columns. LEVER_TRACK is the top four slots of column 8, and slot 44 below
     * them is always drawn as plain track.
     */
    private static final int[] REELS = {3, 4, 5};
    private static final int[] LEVER_TRACK = {8, 17, 26, 35};
    private final java.util.List<List<ItemStack>> strips = new ArrayList<>();
    /**
     * For each reel, stopAt is the strip position where it halts, pos is its current position, and
     * nextMove is the earliest tick it may advance again.
     */
    private final int[] stopAt = new int[REELS.length];
    private final int[] pos = new int[REELS.length];
    private final int[] nextMove = new int[REELS.length];
    private final boolean[] stopped = new boolean[REELS.length];
    private final int leverTicks;
    private final int slowSteps;
    private final int maxDelay;
    private final ItemStack lever;
    private final ItemStack track;
    private final ItemStack frame;
    private int lastTickSound;
    private int revealAt = -1;

    SlotsAnimation(CratesModule module, Player player, Crate crate, Reward winner) {
        super(module, player, crate, winner, 5);
        int steps = Math.max(8, module.config().getInt("gui.slots.spin-steps", 24));
        int gap = Math.max(2, module.config().getInt("gui.slots.reel-gap", 10));
        boolean matchAll = module.config().getBoolean("gui.slots.match-all", true);
        leverTicks = Math.max(4, module.config().getInt("gui.slots.lever-ticks", 8));
        slowSteps = Math.max(1, module.config().getInt("gui.slots.slow-down-steps", 6));
        maxDelay = Math.max(1, module.config().getInt("gui.slots.slow-down-delay", 4));
        lever = ItemBuilder.fromConfig(section("gui.slots.lever")).build();
        track = ItemBuilder.pane(ItemBuilder.material(
                module.config().getString("gui.slots.lever-track"), Material.GRAY_STAINED_GLASS_PANE));
        frame = ItemBuilder.pane(ItemBuilder.material(
                module.config().getString("gui.slots.frame"), Material.BLACK_STAINED_GLASS_PANE));
        ItemStack rarityPane = ItemBuilder.of(winner.rarity().pane()).name(winner.rarity().name()).build();
        for (int reel = 0; reel < REELS.length; reel++) {
            // Each reel halts gap steps after the previous one. With the defaults 24 and 10 they
            // stop at positions 24, 34 and 44. Each strip gets ROWS extra items so render never
            // reads past its end.
            stopAt[reel] = steps + reel * gap;
            List<ItemStack> strip = new ArrayList<>();
            for (int i = 0; i < stopAt[reel] + ROWS; i++) {
                strip.add(crate.roll().preview());
            }
            // render shows strip[pos + 2] on the payline row, so when pos == stopAt this planted
            // item sits on the payline. Without match-all, only the middle reel shows the winner
            // and the outer reels show its rarity pane.
            strip.set(stopAt[reel] + PAYLINE, matchAll || reel == 1 ? winner.preview() : rarityPane);
            strips.add(strip);
        }
        for (int slot = 0; slot < gui.size(); slot++) {
            int col = slot % 9;
            if (col == 2 || col == 6) {
                set(slot, frame);
            } else if (col != 8) {
                set(slot, randomPane());
            }
        }
        set(20, ItemBuilder.fromConfig(section("gui.slots.payline-left")).build());
        set(24, ItemBuilder.fromConfig(section("gui.slots.payline-right")).build());
        drawLever(0);
        for (int reel = 0; reel < REELS.length; reel++) {
            render(reel);
        }
    }

    @Override
    protected void tick() {
        if (revealAt >= 0) {
            int since = ticks - revealAt;
            if (since % 4 == 0 && since <= 32) {
                flash(((since / 4) % 2) == 0);
            }
            if (since >= closeDelay) {
                player.closeInventory();
            }
            return;
        }
        if (ticks % 5 == 0) {
            shimmer();
        }
        pullLever();
        if (ticks <= leverTicks) {
            return;
        }
        boolean moved = false;
        boolean allStopped = true;
        for (int reel = 0; reel < REELS.length; reel++) {
            if (stopped[reel]) {
                continue;
            }
            allStopped = false;
            if (ticks < nextMove[reel]) {
                continue;
            }
            pos[reel]++;
            render(reel);
            moved = true;
            int remaining = stopAt[reel] - pos[reel];
            if (remaining <= 0) {
                stopped[reel] = true;
                sound("slots-stop", 0.8f + reel * 0.15f);
            } else {
                // Only the last slowSteps positions slow down, with a quadratic extra delay. With
                // slowSteps 6 and maxDelay 4, there is no extra wait at 5 remaining and
                // round(25/36 * 4) = 3 extra ticks at 1 remaining.
                double slow = remaining < slowSteps ? (double) (slowSteps - remaining) / slowSteps : 0;
                nextMove[reel] = ticks + 1 + (int) Math.round(slow * slow * maxDelay);
            }
        }
        // The tick sound plays at most every second tick, and its pitch rises from 0.8 to 1.6 with
        // the last reel's progress.
        if (moved && ticks - lastTickSound >= 2) {
            lastTickSound = ticks;
            float progress = (float) pos[REELS.length - 1] / stopAt[REELS.length - 1];
            sound("slots-tick", 0.8f + progress * 0.8f);
        }
        // allStopped is true only when every reel was already stopped at the start of this tick,
        // so the reveal comes one tick after the last reel halts.
        if (allStopped) {
            revealAt = ticks;
            reveal();
        }
    }

    private void pullLever() {
        int half = leverTicks / 2;
        if (ticks > leverTicks + LEVER_TRACK.length) {
            return;
        }
        int position;
        // The handle runs down the track in the first half and back up one slot per tick after
        // that. With leverTicks 8 it sits at 1, 2, 3, 3 for ticks 1 to 4, then at 2, 1, 0.
        if (ticks <= half) {
            position = Math.min(LEVER_TRACK.length - 1, ticks * LEVER_TRACK.length / Math.max(1, half));
        } else {
            position = Math.max(0, LEVER_TRACK.length - 1 - (ticks - half));
        }
        drawLever(position);
        if (ticks == half) {
            sound("slots-lever");
        }
    }

    private void drawLever(int position) {
        for (int i = 0; i < LEVER_TRACK.length; i++) {
            set(LEVER_TRACK[i], i == position ? lever : track);
        }
        set(44, track);
    }

    private void render(int reel) {
        List<ItemStack> strip = strips.get(reel);
        // Row 0 shows the highest strip index, so raising pos moves items down the reel.
        for (int row = 0; row < ROWS; row++) {
            set(row * 9 + REELS[reel], strip.get(pos[reel] + ROWS - 1 - row));
        }
    }

    private void reveal() {
        sound("gui-win");
        ItemStack dark = ItemBuilder.pane(Material.BLACK_STAINED_GLASS_PANE);
        for (int reel = 0; reel < REELS.length; reel++) {
            for (int row = 0; row < ROWS; row++) {
                if (row != PAYLINE) {
                    set(row * 9 + REELS[reel], dark);
                }
            }
        }
        set(9 * PAYLINE + REELS[1], ItemBuilder.of(winner.preview()).glow().build());
        flash(true);
    }

    private void shimmer() {
        for (int slot = 0; slot < gui.size(); slot++) {
            int col = slot % 9;
            if (col <= 1 || col == 7) {
                set(slot, randomPane());
            }
        }
    }

    private void flash(boolean on) {
        ItemStack pane = ItemBuilder.pane(on ? winner.rarity().pane() : Material.WHITE_STAINED_GLASS_PANE);
        for (int slot = 0; slot < gui.size(); slot++) {
            int col = slot % 9;
            int row = slot / 9;
            // Side columns flash fully. The frame columns skip the payline row, so the markers at
            // slots 20 and 24 stay.
            if (col <= 1 || col == 7) {
                set(slot, pane);
            } else if ((col == 2 || col == 6) && row != PAYLINE) {
                set(slot, pane);
            }
        }
    }
}
