package com.norsaria.modules.crates;

import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * Opening logic shared by every entry point — commands, crate blocks and NPCs.
 * Animations register here so a player can only run one opening at a time.
 */
final class CrateService {

    private final CratesModule module;
    private final NamespacedKey keyTag;

    private final Map<UUID, Opening> openings = new HashMap<>();
    private final Map<BlockKey, WorldOpening> busy = new HashMap<>();

    /**
     * The key tag is built once here and reused, so every key item the service creates or
     * recognises carries this same tag.
     */
    CrateService(CratesModule module) {
        this.module = module;
        this.keyTag = module.plugin().key("crate_key");
    }

    private FileConfiguration config() {
        return module.config();
    }

    // ----------------------------------------------------------------- starting openings

    /** World entry point (blocks and NPCs): spend a key, then animate at the anchor. */
    boolean openWithKey(Player player, Crate crate, Anchor anchor, Location knockbackFrom) {
        if (!canStart(player, crate, anchor)) return false;
        // Only spend the key after every guard has passed, so a refused open never costs one.
        if (!consumeKeys(player, crate, 1)) {
            noKey(player, crate, knockbackFrom);
            return false;
        }
        start(player, crate, anchor);
        return true;
    }

    /** Opens up to the configured maximum of crates at once, with no animation. */
    void massOpen(Player player, Crate crate, Location knockbackFrom) {
        if (!canStart(player, crate, null)) return;

        // A configured max below 1 is raised to 1, so a zero or negative setting still opens one
        // crate.
        int max = Math.max(1, config().getInt("settings.mass-open.max", 10));
        // Capped by the max, e.g. max 10 with 4 physical and 20 virtual keys opens 10.
        int available = Math.min(max, countPhysical(player, crate)
                + module.keys().get(player.getUniqueId(), crate.id()));

        if (available <= 0) {
            noKey(player, crate, knockbackFrom);
            return;
        }
        // The total was just counted, so this spends exactly the keys being opened.
        if (!consumeKeys(player, crate, available)) return;

        // Mass opening skips the per-reward "won" message and reports the total once below.
        for (int i = 0; i < available; i++) give(player, crate, crate.roll(), false);

        module.msg(player, "mass-opened", Text.ph("amount", available), Text.ph("crate", crate.name()));
        Sfx.of(config(), "sounds.mass-open").play(player);
        Fx.burst(player.getLocation().add(0, 1, 0), Particle.TOTEM_OF_UNDYING, 30, 0.35);
    }

    /** Rolls the reward and starts the crate's animation, or gives it at once for INSTANT. */
    void start(Player player, Crate crate, Anchor anchor) {
        Reward winner = crate.roll();
        AnimationType type = crate.animation();

        // A world animation needs a stage; anywhere without one (or when too many are already
        // running) it quietly degrades to its configured 2D fallback instead of doing nothing.
        if (type.isWorld()
                && (anchor == null || busy.size() >= config().getInt("world-animation.max-concurrent", 12))) {
            type = fallback(type);
        }

        Opening created = switch (type) {
            case INSTANT -> null;
            case ROULETTE -> new RouletteAnimation(module, player, crate, winner);
            case MYSTERY -> new MysteryAnimation(module, player, crate, winner);
            case WHEEL -> new WheelAnimation(module, player, crate, winner);
            case SLOTS -> new SlotsAnimation(module, player, crate, winner);
            case CASCADE -> new CascadeAnimation(module, player, crate, winner);
            case WORLD -> new WorldAnimation(module, player, crate, winner, anchor);
            case METEOR -> new MeteorAnimation(module, player, crate, winner, anchor);
            case VORTEX -> new VortexAnimation(module, player, crate, winner, anchor);
            case ALTAR -> new AltarAnimation(module, player, crate, winner, anchor);
        };

        // A null opening only happens for INSTANT, which gives the prize on the spot.
        if (created == null) {
            give(player, crate, winner, true);
            return;
        }

        // Register before starting, so done() called from within start can find and remove this
        // opening.
        openings.put(player.getUniqueId(), created);
        if (created instanceof WorldOpening world) {
            // The anchor is non-null here because world types without one were switched to a 2D
            // fallback above.
            busy.put(anchor.key(), world);
            world.start();
        } else if (created instanceof GuiAnimation gui) {
            gui.start();
        }
    }

    /** The 2D stand-in for a scene that could not run: the crate's own, then the module's, then roulette. */
    private AnimationType fallback(AnimationType type) {
        // WORLD reads no per-type key; the others read e.g. world-animation.meteor.fallback.
        String own = type == AnimationType.WORLD ? null
                : config().getString("world-animation." + type.name().toLowerCase(Locale.ROOT) + ".fallback");
        AnimationType fallback = AnimationType.parse(own, null);
        // An own fallback that is unset or is itself a world scene defers to the shared setting.
        if (fallback == null || fallback.isWorld()) {
            String shared = config().getString("world-animation.fallback");
            fallback = AnimationType.parse(shared, AnimationType.ROULETTE);
        }
        // The shared setting may also name a world scene, so a world type is never returned and no
        // world scene starts without a stage.
        return fallback.isWorld() ? AnimationType.ROULETTE : fallback;
    }

    // ------------------------------------------------------------------------- guards

    /** Cheap checks first — none of these should cost a key or play a full animation. */
    boolean canStart(Player player, Crate crate, Anchor anchor) {
        // Checked first so a player can never hold two openings; the openings map keeps one per
        // player.
        if (isOpening(player)) {
            module.msg(player, "already-opening");
            Sfx.of(config(), "sounds.error").play(player);
            return false;
        }
        if (crate.permission() != null && !player.hasPermission(crate.permission())) {
            module.msg(player, "crate-no-permission", Text.ph("crate", crate.name()));
            Sfx.of(config(), "sounds.error").play(player);
            return false;
        }
        if (crate.rewards().isEmpty()) {
            module.msg(player, "crate-empty", Text.ph("crate", crate.name()));
            return false;
        }
        // Only world scenes claim the anchor; a 2D crate can open at a block whose scene is still
        // running.
        if (anchor != null && crate.animation().isWorld() && busy.containsKey(anchor.key())) {
            module.msg(player, "crate-busy", Text.ph("crate", crate.name()));
            Sfx.of(config(), "sounds.error").play(player);
            return false;
        }
        // firstEmpty() is -1 when no storage slot is free.
        if (config().getBoolean("settings.require-free-slot", true) && player.getInventory().firstEmpty() == -1) {
            module.msg(player, "inventory-full");
            Sfx.of(config(), "sounds.error").play(player);
            return false;
        }
        return true;
    }

    boolean isOpening(Player player) {
        return openings.containsKey(player.getUniqueId());
    }

    boolean isBusy(BlockKey key) {
        return busy.containsKey(key);
    }

    void done(Opening opening) {
        // The two-argument remove only clears the entry if it still maps to this opening, so a
        // late finish cannot evict a newer one.
        openings.remove(opening.player().getUniqueId(), opening);
        if (opening instanceof WorldOpening world) {
            busy.remove(world.anchor().key(), world);
        }
    }

    /** Ends the player's running opening early, paying out its reward. */
    void finish(Player player) {
        Opening opening = openings.get(player.getUniqueId());
        if (opening != null) opening.finish();
    }

    void finishAll() {
        // Iterate a copy: finish() calls done(), which removes from openings while looping.
        for (Opening opening : new ArrayList<>(openings.values())) {
            opening.finish();
            // finish() has already run, so if the menu's close handler fires it returns at once
            // without paying twice.
            if (opening instanceof GuiAnimation && opening.player().isOnline()) {
                opening.player().closeInventory();
            }
        }
        // Cleared outright in case some opening did not remove itself in finish().
        openings.clear();
        busy.clear();
    }

    private void noKey(Player player, Crate crate, Location from) {
        module.msg(player, "no-key", Text.ph("crate", crate.name()));
        Sfx.of(config(), "sounds.no-key").play(player);
        // No push across worlds, because the two positions cannot be compared.
        if (from == null || !config().getBoolean("settings.knockback-without-key", true)
                || from.getWorld() != player.getWorld()) {
            return;
        }
        Vector push = player.getLocation().toVector().subtract(from.toVector()).setY(0);
        // Skip when the horizontal distance is under 0.1 blocks (0.01 squared), where normalising
        // would give a wild or undefined direction.
        if (push.lengthSquared() > 0.01) {
            double power = config().getDouble("settings.knockback-power", 0.7);
            // The horizontal speed equals the power, e.g. 0.7, with a fixed upward lift of 0.35.
            player.setVelocity(push.normalize().multiply(power).setY(0.35));
        }
    }

    // ---------------------------------------------------------------------------- keys

    /** The PDC tag that turns an item into a crate key. */
    NamespacedKey keyTag() {
        return keyTag;
    }

    /** The crate id an item belongs to, or null if it is not a crate key. */
    String keyCrateId(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        return meta.getPersistentDataContainer().get(keyTag, PersistentDataType.STRING);
    }

    /** Physical keys for one crate sitting in the player's inventory. */
    int countPhysical(Player player, Crate crate) {
        int total = 0;
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (crate.id().equals(keyCrateId(item))) total += item.getAmount();
        }
        return total;
    }

    /** Everything the player owns for a crate — physical keys plus the virtual balance. */
    int totalKeys(Player player, Crate crate) {
        return countPhysical(player, crate) + module.keys().get(player.getUniqueId(), crate.id());
    }

    /**
     * Physical keys are spent first; the virtual balance only covers what is left.
     */
    boolean consumeKeys(Player player, Crate crate, int amount) {
        int have = module.keys().get(player.getUniqueId(), crate.id());
        // Checked before touching the inventory, so a failed call removes nothing.
        if (countPhysical(player, crate) + have < amount) return false;

        PlayerInventory inventory = player.getInventory();
        int left = amount;
        // Main hand first, then the rest of the storage contents.
        List<Integer> order = new ArrayList<>();
        order.add(inventory.getHeldItemSlot());
        for (int slot = 0; slot < inventory.getStorageContents().length; slot++) {
            if (slot != inventory.getHeldItemSlot()) order.add(slot);
        }
        for (int slot : order) {
            if (left <= 0) break;
            ItemStack item = inventory.getItem(slot);
            if (!crate.id().equals(keyCrateId(item))) continue;
            int take = Math.min(item.getAmount(), left);
            item.setAmount(item.getAmount() - take);
            // A stack brought to zero is cleared rather than left as a zero-amount item.
            inventory.setItem(slot, item.getAmount() <= 0 ? null : item);
            left -= take;
        }
        // Only what the inventory could not cover comes off the virtual balance.
        if (left > 0) module.keys().take(player.getUniqueId(), crate.id(), left);
        return true;
    }

    /** Removes up to {@code amount} physical keys; returns how many actually went. */
    int takePhysical(Player player, Crate crate, int amount) {
        PlayerInventory inventory = player.getInventory();
        int left = amount;
        // Unlike consumeKeys there is no main-hand priority and the virtual balance is never
        // touched.
        for (int slot = 0; slot < inventory.getStorageContents().length && left > 0; slot++) {
            ItemStack item = inventory.getItem(slot);
            if (!crate.id().equals(keyCrateId(item))) continue;
            int take = Math.min(item.getAmount(), left);
            item.setAmount(item.getAmount() - take);
            inventory.setItem(slot, item.getAmount() <= 0 ? null : item);
            left -= take;
        }
        // A zero or negative amount takes nothing and returns amount - left, which is 0.
        return amount - left;
    }

    /** Hands out keys as items, in as many stacks as needed. */
    void givePhysicalKeys(Player player, Crate crate, int amount) {
        while (amount > 0) {
            ItemStack key = crate.createKey(keyTag, amount);
            // Subtracting the stack's real amount lets createKey size each stack.
            amount -= key.getAmount();
            giveItem(player, key);
        }
    }

    // ------------------------------------------------------------------------- rewards

    void give(Player player, Crate crate, Reward reward, boolean announce) {
        give(player, crate, reward, announce, true);
    }

    /** {@code celebrate} false skips the firework and the rarity sound. */
    void give(Player player, Crate crate, Reward reward, boolean announce, boolean celebrate) {
        // Copies are handed out so the reward's own stacks are never placed in or changed by the
        // inventory.
        if (reward.giveDisplay()) giveItem(player, reward.display().clone());
        reward.items().forEach(item -> giveItem(player, item.clone()));

        for (String command : reward.commands()) {
            String resolved = command.replace("{player}", player.getName());
            // Bukkit.dispatchCommand takes the command without its leading slash.
            if (resolved.startsWith("/")) resolved = resolved.substring(1);
            // Commands run as the console, not as the winner.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved);
        }

        var ph = new TagResolver[]{
                Text.ph("reward", reward.name()),
                Text.ph("rarity", reward.rarity().name()),
                Text.ph("crate", crate.name()),
                Text.ph("player", player.getName())
        };
        if (announce) module.msg(player, "won", ph);

        // The broadcast goes out even when announce is false, so mass opens still announce rare
        // wins.
        if (reward.rarity().broadcast()) {
            String raw = module.raw("broadcast");
            for (Player online : Bukkit.getOnlinePlayers()) {
                Text.send(online, raw, ph);
            }
            Text.send(Bukkit.getConsoleSender(), raw, ph);
            Sfx.of(config(), "sounds.broadcast").play(player.getLocation());
        }

        if (!celebrate) return;

        // Skipped for a player who went offline mid-opening; the items above were still given.
        if (reward.rarity().firework() && player.isOnline()) {
            firework(player.getLocation().add(0, 1.5, 0), reward.rarity().color());
        }
        reward.rarity().sound().play(player);
    }

    /** Fills the inventory and drops whatever did not fit at the player's feet. */
    static void giveItem(Player player, ItemStack item) {
        // addItem returns the stacks that did not fit; each is dropped at the player's location.
        player.getInventory().addItem(item).values()
                .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
    }

    /** A tagged, non-persistent firework that bursts almost at once. */
    void firework(Location location, Color color) {
        // None while the plug-in stops: its detonation task could not be scheduled.
        if (location.getWorld() == null || !module.plugin().isEnabled()
                || !config().getBoolean("settings.fireworks", true)) return;

        // Configured inside the spawn callback so the firework enters the world already set up.
        Firework firework = location.getWorld().spawn(location, Firework.class, fw -> {
            FireworkMeta meta = fw.getFireworkMeta();
            meta.addEffect(FireworkEffect.builder()
                    .with(FireworkEffect.Type.BALL_LARGE)
                    .withColor(color).withFade(Color.WHITE)
                    .flicker(true).trail(true).build());
            // Power 0 is the shortest flight, and it is detonated even sooner below.
            meta.setPower(0);
            fw.setFireworkMeta(meta);
            // Not persistent, so a firework caught in an unloading chunk is not saved with it.
            fw.setPersistent(false);
            // The module's entity tag marks this firework as a crate entity.
            fw.getPersistentDataContainer().set(module.entityTag(), PersistentDataType.BYTE, (byte) 1);
        });
        // Detonate early so nothing waits around for the flight timer.
        Bukkit.getScheduler().runTaskLater(module.plugin(), () -> {
            // The firework may already have exploded or been removed in the 2 ticks.
            if (firework.isValid()) firework.detonate();
        }, 2L);
    }

    // -------------------------------------------------------------------------- types

    /** A running crate opening, GUI or in-world. */
    interface Opening {
        Player player();
        /** Ends the opening now and gives the reward. */
        void finish();
    }

    /** In-world animations have something anchored to a block or the feet of an NPC. */
    interface WorldOpening extends Opening {
        Anchor anchor();
        /** Builds and schedules the renderer. Called after registration. */
        void start();
    }

    /**
     * Where a world animation plays. A block supplies {@link #lid} plus hide/show callbacks;
     * an NPC supplies just the feet.
     */
    record Anchor(Location base, Block lid, BlockKey key,
                  double radius, double startHeight, double endHeight, double revealHeight,
                  Runnable onStart, Runnable onEnd) {}

}
