package com.norsaria.modules.crates;

import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Scaffolding for the 2D GUI animations: own the menu, tick it, and — above all — always
 * pay out in {@link #finish()}. Closing the menu also goes through finish().
 */
abstract class GuiAnimation implements CrateService.Opening {

    protected final CratesModule module;
    protected final Player player;
    protected final Crate crate;
    protected final Reward winner;
    protected final Gui gui;

    /** Ticks to hold the result on screen before closing. */
    protected final int closeDelay;
    protected final List<ItemStack> shimmer = new ArrayList<>();
    protected int ticks;
    private BukkitTask task;
    private boolean finished;

    protected GuiAnimation(CratesModule module, Player player, Crate crate, Reward winner, int rows) {
        this.module = module;
        this.player = player;
        this.crate = crate;
        this.winner = winner;
        this.gui = new Gui(rows, crate.name());
        // Held for at least 10 ticks (half a second) whatever the config says.
        this.closeDelay = Math.max(10, module.config().getInt("gui.close-delay-ticks", 50));
        for (String name : module.config().getStringList("gui.shimmer-panes")) {
            shimmer.add(ItemBuilder.pane(ItemBuilder.material(name, Material.PURPLE_STAINED_GLASS_PANE)));
        }
        // Never left empty, because randomPane's nextInt(0) would throw.
        if (shimmer.isEmpty()) shimmer.add(ItemBuilder.pane(Material.PURPLE_STAINED_GLASS_PANE));
    }

    /** Opens the menu and starts ticking the animation; closing the menu pays out. */
    void start() {
        // The close handler is set before opening, so closing at any point pays out.
        gui.onClose(p -> finish());
        gui.open(player);
        Sfx.of(module.config(), "sounds.gui-open").play(player);
        // The first tick runs one tick after start, then every tick.
        task = Bukkit.getScheduler().runTaskTimer(module.plugin(), this::run, 1L, 1L);
    }

    private void run() {
        // Also stops the timer if it fires after finish() ran.
        if (finished) { task.cancel(); return; }
        // A player who left is finished and paid rather than left with a timer still running.
        if (!player.isOnline()) { finish(); return; }
        // Incremented first, so tick() sees 1 on its first call.
        ticks++;
        tick();
    }

    /** Called every tick while the animation runs. */
    protected abstract void tick();

    @Override
    public Player player() {
        return player;
    }

    /** Guarded: a reward must be paid exactly once, whoever calls first. */
    @Override
    public void finish() {
        if (finished) return;
        // Set before anything else, so a call made while this runs (such as the menu closing)
        // returns at once.
        finished = true;
        if (task != null) task.cancel();
        // Unregistered before paying out, so the player can start a new opening as soon as the
        // reward lands.
        module.service().done(this);
        module.service().give(player, crate, winner, true);
    }

    protected ItemStack randomPane() {
        return shimmer.get(ThreadLocalRandom.current().nextInt(shimmer.size()));
    }

    protected void set(int slot, ItemStack item) {
        gui.getInventory().setItem(slot, item);
    }

    protected ConfigurationSection section(String child) {
        return module.config().getConfigurationSection(child);
    }

    protected void sound(String key) {
        Sfx.of(module.config(), "sounds." + key).play(player);
    }

    protected void sound(String key, float pitch) {
        Sfx.of(module.config(), "sounds." + key).play(player, pitch);
    }
}
