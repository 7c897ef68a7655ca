package com.norsaria.modules.crates;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * An immutable crate definition: its identity, key item, opening animation and the
 * weighted pool of prizes that can be won.
 */
public final class Crate {

    private final String id;
    private final Component name;
    private final AnimationType animation;
    private final String permission;
    private final List<String> hologram;
    private final double hologramHeight;
    private final boolean showIcon;
    private final Particle particle;
    private final ItemStack keyItem;
    private final ItemStack icon;
    private final List<Reward> rewards;
    private final double totalWeight;

    /**
     * Creates a fully-formed crate.
     *
     * @param id stable crate identifier
     * @param name display name
     * @param animation opening animation to play
     * @param permission permission required to open, or {@code null} for none
     * @param hologram hologram text lines; may be empty
     * @param hologramHeight height of the hologram
     * @param showIcon whether the crate icon is shown
     * @param particle ambient particle effect, or {@code null}
     * @param keyItem the item that opens this crate
     * @param icon the crate's icon item
     * @param rewards the prize pool
     */
    public Crate(String id, Component name, AnimationType animation, String permission,
            List<String> hologram, double hologramHeight, boolean showIcon, Particle particle,
            ItemStack keyItem, ItemStack icon, List<Reward> rewards) {
        this.id = id;
        this.name = name;
        this.animation = animation;
        // A blank permission is stored as null, meaning unrestricted.
        this.permission = permission == null || permission.isBlank() ? null : permission;
        // List.copyOf gives an unmodifiable copy and rejects null elements.
        this.hologram = List.copyOf(hologram);
        this.hologramHeight = hologramHeight;
        this.showIcon = showIcon;
        this.particle = particle;
        this.keyItem = keyItem;
        this.icon = icon;
        this.rewards = List.copyOf(rewards);
        // Weights need not sum to 100; percent() scales against this total.
        this.totalWeight = rewards.stream().mapToDouble(Reward::chance).sum();
    }

    /**
     * Rolls a single prize using its configured weight, so rarer rewards are
     * naturally less likely to be chosen.
     *
     * @return the winning reward
     */
    public Reward roll() {
        // Subtracts weights until the point is used up. Example: weights 70, 25, 5 and point 80
        // leave 10, then −15, so the second reward wins.
        double point = ThreadLocalRandom.current().nextDouble() * totalWeight;
        for (Reward reward : rewards) {
            point -= reward.chance();
            if (point <= 0) {
                return reward;
            }
        }
        // Reached only when rounding leaves a tiny remainder. An empty pool throws here.
        return rewards.get(rewards.size() - 1);
    }

    /**
     * Picks any reward uniformly, for purely cosmetic filler.
     *
     * @return a random reward
     */
    public Reward any() {
        // Ignores weights. Throws on an empty pool.
        return rewards.get(ThreadLocalRandom.current().nextInt(rewards.size()));
    }

    /**
     * Returns the chance this reward is drawn as a percentage, derived from its
     * weight. This is informational display maths, not re-rolling.
     *
     * @param reward the reward to inspect
     * @return its approximate drop percentage
     */
    public double percent(Reward reward) {
        // Example: weight 5 of 100 gives 5.0. A total of zero or less gives 0 instead of dividing.
        return totalWeight <= 0 ? 0.0 : (reward.chance() / totalWeight) * 100.0;
    }

    /**
     * Builds a physical key for this crate, tagged with its crate id.
     *
     * @param flag the persistent-data key to tag with
     * @param amount the desired stack size, clamped to a valid maximum
     * @return the tagged key item
     */
    public ItemStack createKey(NamespacedKey flag, int amount) {
        // Cloned so the stored template is never altered.
        ItemStack key = keyItem.clone();
        // Example: 100 on a 64-stack item gives 64; 0 or less gives 1.
        key.setAmount(Math.max(1, Math.min(amount, key.getMaxStackSize())));
        ItemMeta meta = key.getItemMeta();
        // The crate id under this key identifies which crate the key opens.
        meta.getPersistentDataContainer().set(flag, PersistentDataType.STRING, id);
        key.setItemMeta(meta);
        return key;
    }

    // --- Accessors ---------------------------------------------------------

    /** @return the stable crate identifier */
    public String id() {
        return id;
    }

    /** @return the display name */
    public Component name() {
        return name;
    }

    /** @return the opening animation */
    public AnimationType animation() {
        return animation;
    }

    /** @return the opening permission, or {@code null} when unrestricted */
    public String permission() {
        return permission;
    }

    /** @return the hologram lines, possibly empty */
    public List<String> hologram() {
        return hologram;
    }

    /** @return the hologram height */
    public double hologramHeight() {
        return hologramHeight;
    }

    /** @return whether the crate icon is shown */
    public boolean showIcon() {
        return showIcon;
    }

    /** @return the ambient particle, or {@code null} for none */
    public Particle particle() {
        return particle;
    }

    /** @return the item that opens this crate */
    public ItemStack keyItem() {
        return keyItem;
    }

    /** @return the icon item */
    public ItemStack icon() {
        return icon;
    }

    /** @return the immutable prize pool */
    public List<Reward> rewards() {
        return rewards;
    }
}
