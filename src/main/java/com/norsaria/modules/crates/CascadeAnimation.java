/*
 * Runs a falling-block reveal in a six-row chest GUI, advanced one tick at a time by tick()
 * through four phases. During RAIN, spawnDrops adds rolled rewards at the top of open columns, and
 * moveDrops lets them fall and settle as tinted panes, with the shared heights array and drops
 * list tracking each column. Once rain time has passed and every drop has settled, the winner
 * falls down the centre column to row 2. reveal() then starts FILL, which paints rarity panes
 * outward ring by ring, and SPARKLE flickers items near the winner until the inventory closes.
 */
package com.norsaria.modules.crates;

import com.norsaria.gui.ItemBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Items fall through columns from the top of a 6x9 GUI, filling the inventory
 * from the bottom up. The winner then falls to the centre, a rarity-coloured wave
 * spreads outward from it, and sparkles follow.
 */
final class CascadeAnimation extends GuiAnimation {

    private enum Phase {
        RAIN,
        WINNER,
        FILL,
        SPARKLE
    }

    /**
     * A falling item. row starts at 0, the top row, and nextMove is the tick on which it may step
     * down again.
     */
    private static final class Drop {
        final int col;
        final Reward reward;
        final boolean winner;
        int row;
        int nextMove;

        Drop(int col, Reward reward, boolean winner, int startTick) {
            this.col = col;
            this.reward = reward;
            this.winner = winner;
            this.nextMove = startTick;
        }
    }

    private static final int ROWS = 6;
    private static final int COLS = 9;
    private static final int CENTER_COL = 4;
    private static final int CENTER_ROW = 2;
    /**
     * Slot 22, which is row 2 and column 4, where the winner comes to rest.
     */
    private static final int CENTER = CENTER_ROW * COLS + CENTER_COL;

    private final int rainTicks;
    private final int fallSpeed;
    private final int winnerSpeed;
    private final int maxDrops;
    private final double chanceStart;
    private final double chanceEnd;

    private final ItemStack background;
    private final List<ItemStack> sparkles = new ArrayList<>();

    /** Settled blocks placed into each column so far. */
    private final int[] heights = new int[COLS];
    private final List<Drop> drops = new ArrayList<>();
    /**
     * Slots now showing a sparkle item, restored to the rarity pane on the next sparkle pass.
     */
    private final List<Integer> sparkling = new ArrayList<>();

    private Phase phase = Phase.RAIN;
    private int phaseStart;
    /**
     * Tick of the last landing sound, so drops settling on nearby ticks play it at most once every
     * two ticks.
     */
    private int lastLandSound;

    CascadeAnimation(CratesModule module, Player player, Crate crate, Reward winner) {
        super(module, player, crate, winner, ROWS);
        // Config values are clamped to at least 20 rain ticks, at least one tick per fall step and
        // at least one drop in flight.
        this.rainTicks = Math.max(20, module.config().getInt("gui.cascade.rain-ticks", 70));
        this.fallSpeed = Math.max(1, module.config().getInt("gui.cascade.fall-speed", 2));
        this.winnerSpeed = Math.max(1, module.config().getInt("gui.cascade.winner-fall-speed", 4));
        this.maxDrops = Math.max(1, module.config().getInt("gui.cascade.max-drops", 7));
        this.chanceStart = module.config().getDouble("gui.cascade.spawn-chance-start", 0.25);
        this.chanceEnd = module.config().getDouble("gui.cascade.spawn-chance-end", 0.90);
        this.background = ItemBuilder.pane(ItemBuilder.material(
                module.config().getString("gui.cascade.background"), Material.BLACK_STAINED_GLASS_PANE));
        for (String name : module.config().getStringList("gui.cascade.sparkle-items")) {
            sparkles.add(ItemBuilder.pane(ItemBuilder.material(name, Material.WHITE_STAINED_GLASS_PANE)));
        }
        // Guarantees at least one sparkle item, so sparkle() never calls nextInt with zero.
        if (sparkles.isEmpty()) {
            sparkles.add(ItemBuilder.pane(Material.WHITE_STAINED_GLASS_PANE));
        }

        for (int slot = 0; slot < gui.size(); slot++) {
            set(slot, background);
        }
    }

    @Override
    protected void tick() {
        int since = ticks - phaseStart;
        switch (phase) {
            case RAIN -> {
                // Spawning stops after rainTicks, but drops already falling keep moving. The
                // winner is queued only once the list is empty, so every filler block has settled
                // first.
                if (ticks <= rainTicks) {
                    spawnDrops();
                }
                moveDrops();
                if (ticks > rainTicks && drops.isEmpty()) {
                    // The winner appears in row 0 of the centre column and falls at winnerSpeed.
                    // canSpawn kept rows 0 to 2 of that column clear for it.
                    drops.add(new Drop(CENTER_COL, winner, true, ticks + winnerSpeed));
                    set(CENTER_COL, winner.preview());
                    sound("cascade-winner");
                    phase = Phase.WINNER;
                    phaseStart = ticks;
                }
            }
            case WINNER -> moveDrops();
            case FILL -> {
                // The wave grows by one ring every two ticks. The farthest cells, in columns 0 and
                // 8, sit at distance 4, so at since 10 the radius reaches 5 and the phase ends.
                // Radius 0 matches only the centre, which is skipped.
                int radius = since / 2;
                ItemStack pane = ItemBuilder.pane(winner.rarity().pane());
                for (int slot = 0; slot < gui.size(); slot++) {
                    if (slot == CENTER) {
                        continue;
                    }
                    if (distance(slot) == radius) {
                        set(slot, pane);
                    }
                }
                if (since % 2 == 0) {
                    sound("cascade-wave", 0.8f + radius * 0.15f);
                }
                if (radius > 4) {
                    phase = Phase.SPARKLE;
                    phaseStart = ticks;
                }
            }
            case SPARKLE -> {
                if (since % 3 == 0) {
                    sparkle();
                }
                if (since >= closeDelay) {
                    player.closeInventory();
                }
            }
        }
    }

    /** Occasionally drops a random prize into a column that still has room. */
    private void spawnDrops() {
        if (drops.size() >= maxDrops) {
            return;
        }
        // Spawn chance rises linearly over the rain. With the defaults at tick 35 of 70 it is 0.25
        // + 0.65 × 0.5 = 0.575. At most one drop spawns per tick.
        double chance = chanceStart + (chanceEnd - chanceStart)
                * ((double) ticks / rainTicks);
        ThreadLocalRandom random = ThreadLocalRandom.current();
        if (random.nextDouble() > chance) {
            return;
        }

        List<Integer> free = new ArrayList<>();
        for (int col = 0; col < COLS; col++) {
            if (canSpawn(col)) {
                free.add(col);
            }
        }
        if (free.isEmpty()) {
            return;
        }

        int col = free.get(random.nextInt(free.size()));
        Reward reward = crate.roll();
        drops.add(new Drop(col, reward, false, ticks + fallSpeed));
        set(col, reward.preview());
    }

    /** A column can take a drop unless it is full or a drop near its top still blocks it. */
    private boolean canSpawn(int col) {
        // A landing row below 1 means five settled blocks, since row 0 is kept free as the spawn
        // cell.
        if (landingRow(col) < 1) {
            return false;
        }
        // pending counts drops still falling in this column, which will add to its height. In the
        // centre column, 2 settled plus 1 falling gives 3, so nothing more spawns there.
        int pending = 0;
        for (Drop drop : drops) {
            if (drop.col != col) {
                continue;
            }
            // A drop still in row 0 or 1 would overlap the new one or sit right under it.
            if (drop.row <= 1) {
                return false;
            }
            pending++;
        }
        // The centre column must stay below the row the winner lands on.
        return col != CENTER_COL || heights[col] + pending < 3;
    }

    /** Advances falling drops, bottom-most first, settling each once it hits an obstacle. */
    private void moveDrops() {
        boolean landed = false;
        // Lowest drops move first, so a drop below leaves its cell before the one above checks it,
        // and a stacked pair can fall together in one tick.
        drops.sort((a, b) -> Integer.compare(b.row, a.row));

        Iterator<Drop> it = drops.iterator();
        while (it.hasNext()) {
            Drop drop = it.next();
            if (ticks < drop.nextMove) {
                continue;
            }
            // occupied() only checks other falling drops. Settled blocks are handled through the
            // target row, which rises as heights grows.
            int target = drop.winner ? CENTER_ROW : landingRow(drop.col);

            // A blocked drop keeps its nextMove and retries on every tick until the cell below
            // frees up.
            if (drop.row < target && !occupied(drop.col, drop.row + 1, drop)) {
                set(slot(drop.row, drop.col), background);
                drop.row++;
                set(slot(drop.row, drop.col), drop.reward.preview());
                drop.nextMove = ticks + (drop.winner ? winnerSpeed : fallSpeed);
            } else if (drop.row >= target) {
                it.remove();
                // The winner is the only drop in the WINNER phase, so returning early skips no
                // other drops.
                if (drop.winner) {
                    reveal();
                    return;
                }
                // Settled block: replace the item with a tinted pane so the tier reads at a glance.
                set(slot(drop.row, drop.col), ItemBuilder.pane(drop.reward.rarity().pane()));
                heights[drop.col]++;
                landed = true;
            }
        }
        if (landed && ticks - lastLandSound >= 2) {
            lastLandSound = ticks;
            // The pitch is random between 0.7 and 1.5.
            sound("cascade-land", 0.7f + ThreadLocalRandom.current().nextFloat() * 0.8f);
        }
    }

    private boolean occupied(int col, int row, Drop self) {
        for (Drop drop : drops) {
            if (drop != self && drop.col == col && drop.row == row) {
                return true;
            }
        }
        return false;
    }

    private int landingRow(int col) {
        // Row 5 is the bottom, and each settled block lifts the landing row by one, so heights 2
        // gives row 3.
        return (ROWS - 1) - heights[col];
    }

    /** The winner rests in the centre, and the fill wave starts from it. */
    private void reveal() {
        set(CENTER, ItemBuilder.of(winner.preview()).glow().build());
        sound("gui-win");
        phase = Phase.FILL;
        phaseStart = ticks;
    }

    /** A handful of random sparkles around the winner every few ticks. */
    private void sparkle() {
        ItemStack pane = ItemBuilder.pane(winner.rarity().pane());
        // Last pass's sparkles revert to the rarity pane the FILL wave left there.
        for (int slot : sparkling) {
            set(slot, pane);
        }
        sparkling.clear();

        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < 5; i++) {
            int slot = random.nextInt(gui.size());
            // Only slots within distance 2 sparkle, a 5x5 block around the centre. Rejected picks
            // are not retried, so a pass shows up to five sparkles and may repeat a slot.
            if (slot == CENTER || distance(slot) > 2) {
                continue;
            }
            set(slot, sparkles.get(random.nextInt(sparkles.size())));
            sparkling.add(slot);
        }
        if (!sparkling.isEmpty()) {
            sound("cascade-sparkle", 1.2f + random.nextFloat() * 0.8f);
        }
    }

    /** Chebyshev distance from the centre cell. */
    private static int distance(int slot) {
        // Slot 0 is row 0 and column 0, giving max(2, 4) = 4.
        return Math.max(Math.abs(slot / COLS - CENTER_ROW), Math.abs(slot % COLS - CENTER_COL));
    }

    private static int slot(int row, int col) {
        return row * COLS + col;
    }
}
