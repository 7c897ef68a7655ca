/*
 * Moves a highlight around an 18-slot ring in a six-row inventory until it lands on the winner,
 * then shows the prize in the centre. The constructor hides the winner at a random ring index and
 * sets the step count so the highlight ends there. Each tick either waits for nextMove or moves
 * the highlight one slot. After the reveal, ticks flash the border and close the inventory after
 * closeDelay.
 */
package com.norsaria.modules.crates;

import com.norsaria.gui.ItemBuilder;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class WheelAnimation extends GuiAnimation {

    /**
     * Ring slots in clockwise order: row 0 columns 2 to 6, down column 7, back along row 5, then
     * up column 1.
     */
    private static final int[] RING = {2, 3, 4, 5, 6, 16, 25, 34, 43, 51, 50, 49, 48, 47, 37, 28, 19, 10};
    private static final int CENTER = 22;
    private static final int[] FRAME = {12, 13, 14, 21, 23, 30, 31, 32};
    private final Reward[] rewards = new Reward[RING.length];
    private final ItemStack[] lit = new ItemStack[RING.length];
    private final int totalSteps;
    private final int startDelay;
    private final int endDelay;
    private final ItemStack background;
    private int step;
    private int index;
    private int nextMove;
    private int revealAt = -1;

    WheelAnimation(CratesModule module, Player player, Crate crate, Reward winner) {
        super(module, player, crate, winner, 6);
        int laps = Math.max(1, module.config().getInt("gui.wheel.laps", 3));
        startDelay = Math.max(1, module.config().getInt("gui.wheel.start-delay", 3));
        endDelay = Math.max(2, module.config().getInt("gui.wheel.end-delay", 10));
        background = ItemBuilder.pane(ItemBuilder.material(
                module.config().getString("gui.wheel.background"), Material.BLACK_STAINED_GLASS_PANE));
        int target = ThreadLocalRandom.current().nextInt(RING.length);
        for (int i = 0; i < RING.length; i++) {
            rewards[i] = i == target ? winner : crate.roll();
        }
        for (int i = 0; i < RING.length; i++) {
            lit[i] = ItemBuilder.of(rewards[i].preview()).glow().build();
        }
        // The highlight starts at index 0 and its index is step % 18, so full laps plus target
        // steps end on the winner. For example, 3 laps with target 5 give 59 steps, and 59 % 18 =
        // 5.
        totalSteps = laps * RING.length + target;
        for (int slot = 0; slot < gui.size(); slot++) {
            set(slot, background);
        }
        shimmer();
        for (int i = 0; i < RING.length; i++) {
            set(RING[i], rewards[i].preview());
        }
        set(CENTER, ItemBuilder.fromConfig(section("gui.wheel.center")).build());
        highlight();
    }

    @Override
    protected void tick() {
        if (revealAt < 0) {
            if (ticks % 5 == 0) {
                shimmer();
            }
            // Between moves only the shimmer runs. A move first restores the unlit item at the old
            // index.
            if (ticks < nextMove) {
                return;
            }
            set(RING[index], rewards[index].preview());
            step++;
            index = step % RING.length;
            highlight();
            // The tick pitch rises from 0.6 to 2.0 over the spin.
            float progress = (float) step / totalSteps;
            sound("wheel-tick", 0.6f + progress * 1.4f);
            nextMove = ticks + delay(progress);
            if (step >= totalSteps) {
                revealAt = ticks;
                reveal();
            }
            return;
        }
        int since = ticks - revealAt;
        if (since % 4 == 0 && since <= 32) {
            flash(((since / 4) % 2) == 0);
        }
        if (since >= closeDelay) {
            player.closeInventory();
        }
    }

    private int delay(float progress) {
        double accel = 0.12;
        // For the first 12% of progress the delay falls from startDelay toward 1 tick, then grows
        // cubically up to endDelay. With 3 and 10, that is 3 ticks at the start, 2 at progress
        // 0.56 and 10 at the end.
        if (progress < accel) {
            return (int) Math.round(startDelay + (1 - startDelay) * (progress / accel));
        }
        double p = (progress - accel) / (1D - accel);
        return 1 + (int) Math.round(p * p * p * (endDelay - 1));
    }

    private void highlight() {
        set(RING[index], lit[index]);
        // The frame around the centre takes the rarity pane of the highlighted reward.
        ItemStack pane = ItemBuilder.pane(rewards[index].rarity().pane());
        for (int slot : FRAME) {
            set(slot, pane);
        }
    }

    private void reveal() {
        set(CENTER, ItemBuilder.of(winner.preview()).glow().build());
        sound("gui-win");
        sound("wheel-pop");
        flash(true);
    }

    private void shimmer() {
        for (int slot = 0; slot < gui.size(); slot++) {
            if (isOuter(slot)) {
                set(slot, randomPane());
            }
        }
    }

    private void flash(boolean on) {
        ItemStack pane = ItemBuilder.pane(on ? winner.rarity().pane() : Material.WHITE_STAINED_GLASS_PANE);
        for (int slot : FRAME) {
            set(slot, pane);
        }
        for (int slot = 0; slot < gui.size(); slot++) {
            if (isOuter(slot)) {
                set(slot, pane);
            }
        }
    }

    private static boolean isOuter(int slot) {
        int row = slot / 9;
        int col = slot % 9;
        if (contains(RING, slot)) {
            return false;
        }
        // Outer slots lie outside both the ring and the block of rows 1 to 4, columns 2 to 6. That
        // leaves columns 0 and 8, plus columns 1 and 7 of rows 0 and 5.
        return !(row >= 1 && row <= 4 && col >= 2 && col <= 6);
    }

    private static boolean contains(int[] slots, int slot) {
        for (int s : slots) {
            if (s == slot) {
                return true;
            }
        }
        return false;
    }
}
