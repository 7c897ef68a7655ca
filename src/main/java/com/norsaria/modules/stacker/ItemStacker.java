package com.norsaria.modules.stacker;

import com.norsaria.compat.Compat;
import com.norsaria.text.Text;
import com.norsaria.util.Format;

import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Stacks nearby dropped {@link Item}s of the same item and owner into one entity. The count beyond the
 * visible {@link ItemStack#getAmount()} is kept as hidden overflow in a {@link PersistentDataType#INTEGER}
 * PDC key on the entity.
 * <p>
 * Pickups and hoppers hand out stack-sized chunks and decrement the overflow in place.
 */
final class ItemStacker implements Listener {

    /** Pickup delay at or above this value means the item can never be picked up. */
    private static final int INFINITE_DELAY = Short.MAX_VALUE;

    private final StackerModule module;
    private final NamespacedKey extraKey;

    // Config — populated by load().
    private boolean enabled;
    private double radius;
    private long maxAmount;
    private boolean stackUnstackables;
    private Set<Material> blacklist = Set.of();
    private int showNameFrom;
    private boolean nameVisible;
    private String nameFormat;
    private boolean preventDespawn;
    /** Max stacks a single pickup may hand out (a full inventory aborts early); 0 = unlimited. */
    private int stacksPerPickup;

    ItemStacker(StackerModule module) {
        this.module = module;
        // This key name is stored on item entities. Renaming it makes existing piles read as
        // having no overflow, so their hidden count is lost.
        this.extraKey = module.key("item_extra");
    }

    /** Read the {@code items} section of the live config. */
    void load() {
        FileConfiguration c = module.config();
        this.enabled = c.getBoolean("items.enabled", true);
        // Floor at half a block so a radius of 0 still finds neighbours.
        this.radius = Math.max(0.5D, c.getDouble("items.radius", 3.0D));
        // Clamp to [64, 2147483519]: the floor keeps at least one full stack per pile, the ceiling keeps
        // the hidden overflow inside int range.
        this.maxAmount = Math.max(64L, Math.min(2147483519L, c.getLong("items.max-amount", 1_000_000L)));
        this.stackUnstackables = c.getBoolean("items.stack-unstackables", true);

        Set<Material> set = EnumSet.noneOf(Material.class);
        for (String name : c.getStringList("items.blacklist")) {
            Material material = Material.matchMaterial(name);
            if (material != null) {
                set.add(material);
            } else if (!Compat.newerContent(name)) {
                module.plugin().getLogger().warning("[stacker] Unknown material in items.blacklist: " + name);
            }
        }
        // The set is replaced as a whole, so a reload drops entries removed from the config.
        this.blacklist = set;

        this.showNameFrom = Math.max(1, c.getInt("items.show-name-from", 2));
        this.nameVisible = c.getBoolean("items.name-always-visible", true);
        this.nameFormat = c.getString("items.name-format", "<white><b><amount>x</b></white> <aqua><item>");
        this.preventDespawn = c.getBoolean("items.prevent-despawn-of-stacks", false);
        // Negative values clamp to 0, which means unlimited.
        this.stacksPerPickup = Math.max(0, c.getInt("items.stacks-per-pickup", 4));
    }

    boolean enabled() { return enabled; }

    /** Hidden overflow stored on an item entity. */
    int extra(Item item) {
        Integer value = item.getPersistentDataContainer().get(extraKey, PersistentDataType.INTEGER);
        // A missing or negative stored value reads as 0, so callers never see negative overflow.
        return value == null ? 0 : Math.max(0, value);
    }

    /** Real amount plus hidden overflow. */
    long total(Item item) { return item.getItemStack().getAmount() + extra(item); }

    /**
     * Set the visible amount (at most one {@link ItemStack#getMaxStackSize()}, at least 1) and store the
     * rest of {@code total} as hidden overflow, then refresh the pile label.
     */
    void setTotal(Item item, long total) {
        ItemStack stack = item.getItemStack();
        int cap = Math.max(1, stack.getMaxStackSize());
        // The visible amount never drops below 1. Callers remove the entity themselves when
        // nothing is left. For example, total 200 with cap 64 gives 64 visible and 136 overflow.
        int real = (int) Math.max(1L, Math.min(cap, total));
        long extra = Math.max(0L, total - real);
        if (stack.getAmount() != real) {
            ItemStack updated = stack.clone();
            updated.setAmount(real);
            item.setItemStack(updated);
        }
        if (extra > 0) {
            // The int cast holds because maxAmount caps every pile total at 2147483519.
            item.getPersistentDataContainer().set(extraKey, PersistentDataType.INTEGER, (int) extra);
        } else {
            item.getPersistentDataContainer().remove(extraKey);
        }
        updateName(item, total);
    }

    /** Show or hide the pile's floating count label based on its total. */
    private void updateName(Item item, long total) {
        if (total >= showNameFrom) {
            // Both placeholders carry the same total, so either may be used in name-format.
            item.customName(Text.parse(nameFormat,
                    Text.ph("amount", StackerModule.number(total)),
                    Text.ph("count", StackerModule.number(total)),
                    itemName(item.getItemStack())));
            item.setCustomNameVisible(nameVisible);
        } else if (item.customName() != null) {
            item.customName(null);
            item.setCustomNameVisible(false);
        }
    }

    private static TagResolver itemName(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        // A custom display name is inserted as-is. Otherwise the formatted material name is used.
        if (meta != null && meta.hasDisplayName() && meta.displayName() != null) {
            return Text.ph("item", meta.displayName());
        }
        return Text.phParsed("item", Format.pretty(stack.getType().name()));
    }

    /** Is this a world item that may be stacked under the current rules? */
    boolean eligible(Item item) {
        if (!enabled || item.isDead() || !module.worldEnabled(item.getWorld())) {
            return false;
        }
        // Items players can never collect are left alone, so they never join or absorb a pile.
        if (!item.canPlayerPickup() || item.getPickupDelay() >= INFINITE_DELAY) {
            return false;
        }
        ItemStack stack = item.getItemStack();
        if (stack.isEmpty() || blacklist.contains(stack.getType())) {
            return false;
        }
        if (!stackUnstackables && stack.getMaxStackSize() <= 1) {
            return false;
        }
        if (stack.hasItemMeta() && module.foreign(stack.getItemMeta())) {
            return false;
        }
        return !module.foreign(item);
    }

    // ---------------------------------------------------------------- merging

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpawn(ItemSpawnEvent event) {
        Item fresh = event.getEntity();
        if (!eligible(fresh)) {
            return;
        }
        // This includes overflow already set on the new entity, such as a pile spawned by
        // dropStacked.
        long traveling = total(fresh);
        Item target = findTarget(fresh);
        if (target == null) {
            // No stack in range: keep the pile naming looking sane for fresh singles too.
            updateName(fresh, traveling);
            return;
        }
        long before = total(target);
        // Move only what fits under max-amount.
        long applied = Math.min(traveling, maxAmount - before);
        setTotal(target, before + applied);
        module.itemMerges().addAndGet(applied);
        if (applied >= traveling) {
            // Fully absorbed: skip the spawn of the new entity.
            event.setCancelled(true);
        } else {
            // Target is full: only swallow what it accepted, the remainder drops normally.
            setTotal(fresh, traveling - applied);
        }
    }

    private Item findTarget(Item fresh) {
        World world = fresh.getWorld();
        ItemStack stack = fresh.getItemStack();
        Item best = null;
        long bestTotal = -1L;
        for (Item other : world.getNearbyEntitiesByType(Item.class, fresh.getLocation(), radius)) {
            // The UUID check also excludes a second handle to the same entity.
            if (other == fresh || other.getUniqueId().equals(fresh.getUniqueId())
                    || !other.isValid() || !other.getItemStack().isSimilar(stack)
                    || !sameOwner(other, fresh)) {
                continue;
            }
            // The full eligibility check runs after the cheap similarity and owner checks.
            if (!eligible(other)) {
                continue;
            }
            long total = total(other);
            // Absorb into the fullest under-cap pile so singles snowball into a single big stack and a
            // maxed pile is never a target.
            if (total < maxAmount && total > bestTotal) {
                best = other;
                bestTotal = total;
            }
        }
        return best;
    }

    private static boolean sameOwner(Item first, Item second) {
        return Objects.equals(first.getOwner(), second.getOwner());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMerge(ItemMergeEvent event) {
        Item source = event.getEntity();
        Item target = event.getTarget();
        if (!eligible(source) || !eligible(target)) {
            return;
        }
        // This is cancelled before the similarity check, so eligible items never merge the vanilla
        // way. Differing or differently owned pairs simply stay apart.
        event.setCancelled(true);
        if (!source.getItemStack().isSimilar(target.getItemStack()) || !sameOwner(source, target)) {
            return;
        }
        // Pour the smaller pile into the bigger one.
        if (total(source) > total(target)) {
            Item swap = source;
            source = target;
            target = swap;
        }
        long sourceTotal = total(source);
        long targetTotal = total(target);
        long move = Math.min(sourceTotal, maxAmount - targetTotal);
        // The target is already at maxAmount, so both piles stay as they are.
        if (move <= 0) {
            return;
        }
        setTotal(target, targetTotal + move);
        module.itemMerges().addAndGet(move);
        if (move >= sourceTotal) {
            source.remove();
        } else {
            setTotal(source, sourceTotal - move);
        }
    }

    /**
     * Drop {@code total} items at {@code at} as piles of at most {@code max-amount}, each with one visible
     * stack and the remainder hidden as overflow.
     */
    void dropStacked(Location at, ItemStack proto, long total) {
        World world = at.getWorld();
        if (world == null || proto == null || proto.isEmpty()) {
            return;
        }
        int cap = Math.max(1, proto.getMaxStackSize());
        while (total > 0) {
            // For example, 2,500,000 items with max 1,000,000 and cap 64 become two piles of 64
            // visible plus 999,936 overflow, and one pile of 64 plus 499,936.
            long part = Math.min((long) total, maxAmount);
            total -= part;
            ItemStack chunk = proto.clone();
            chunk.setAmount((int) Math.min((long) cap, part));
            long extra = part - chunk.getAmount();
            // The consumer runs before the entity is spawned, so onSpawn already sees this
            // overflow and can merge the whole pile.
            world.dropItemNaturally(at, chunk, dropped -> {
                if (extra > 0) {
                    dropped.getPersistentDataContainer().set(extraKey, PersistentDataType.INTEGER, (int) extra);
                }
            });
        }
    }

    // ---------------------------------------------------------------- pickup

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        Item item = event.getItem();
        // Items without overflow keep the vanilla pickup.
        if (extra(item) <= 0) {
            // Off-path (no hidden overflow): a normal single. If it carries a pile label, refresh it on
            // the next tick, after the pickup has modified the stack, so the count tracks the real amount.
            if (item.customName() != null) {
                Bukkit.getScheduler().runTask(module.plugin(), () -> {
                    if (item.isValid()) {
                        updateName(item, total(item));
                    }
                });
            }
            return;
        }
        // Suppress the vanilla event entirely; we manually pull up to a stack-size chunk at a time,
        // fire the pickup animation, and decrement the overflow ourselves.
        event.setCancelled(true);
        // Non-player entities cannot pick up a pile at all, because the event is already
        // cancelled.
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        long total = total(item);
        ItemStack proto = item.getItemStack();
        int cap = Math.max(1, proto.getMaxStackSize());
        // Chunk cap so one event does not hand out a huge pile at once. A full inventory aborts early
        // via the leftover check below.
        int chunks = stacksPerPickup <= 0 ? Integer.MAX_VALUE : stacksPerPickup;
        long given = 0;
        // Post-decrement allows exactly stacksPerPickup rounds. For example, a 1,000 pile with cap
        // 64 and 4 rounds hands out at most 256 and leaves 744.
        while (given < total && chunks-- > 0) {
            int part = (int) Math.min((long) cap, total - given);
            ItemStack give = proto.clone();
            give.setAmount(part);
            int left = leftover(player.getInventory().addItem(give));
            // Only what the inventory accepted counts, so a partly full inventory loses nothing.
            given += part - left;
            if (left > 0) {
                // Inventory can no longer take a full chunk: stop here, don't spin over the rest.
                break;
            }
        }
        if (given <= 0) {
            return; // inventory full — leave the pile untouched
        }
        long remaining = total - given;
        if (remaining <= 0) {
            // Fully emptied: play the pickup animation for the whole stack and remove the entity.
            player.playPickupItemAnimation(item, proto.getAmount());
            item.remove();
        } else {
            // Still piled: play a one-item animation (or a sound for single items) so the player sees
            // something happening.
            if (proto.getAmount() > 1) {
                player.playPickupItemAnimation(item, 1);
            } else {
                module.sound(player, "item-pickup");
            }
            // The visible amount is restored from the overflow, so the entity keeps showing a full
            // stack while enough remains.
            setTotal(item, remaining);
        }
    }

    /**
     * Hopper pickup of a pile: the vanilla transfer is cancelled and one stack-sized chunk is moved
     * manually, decrementing the overflow by what the inventory accepted.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHopper(InventoryPickupItemEvent event) {
        Item item = event.getItem();
        if (extra(item) <= 0) return;
        event.setCancelled(true);
        // Manually drive the transfer so we know how much the inventory actually accepted —
        // inventory.addItem() returns the leftover.
        Inventory inventory = event.getInventory();
        long total = total(item);
        ItemStack give = item.getItemStack().clone();
        // One chunk is moved per event. For example, a 200 pile with cap 64 into a hopper that has
        // room for 10 leaves 190.
        give.setAmount((int) Math.min(Math.max(1, give.getMaxStackSize()), total));
        int part = give.getAmount();
        int given = part - leftover(inventory.addItem(give));
        if (given <= 0) {
            return; // inventory full — leave the pile untouched
        }
        // The entity is removed rather than set to 0, because setTotal never shows fewer than 1.
        if (total - given <= 0) {
            item.remove();
        } else {
            setTotal(item, total - given);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDespawn(ItemDespawnEvent event) {
        // Only piles with overflow are kept. Plain items despawn normally.
        if (preventDespawn && extra(event.getEntity()) > 0) {
            event.setCancelled(true);
        }
    }

    // ---------------------------------------------------------------- clearing

    /** Total amount of the stacks an inventory could not take. */
    private static int leftover(Map<Integer, ItemStack> left) {
        int amount = 0;
        for (ItemStack stack : left.values()) {
            amount += stack.getAmount();
        }
        return amount;
    }

    long clear(Location center, double clearRadius) {
        long removed = 0;
        if (center.getWorld() == null) return 0;
        for (Item item : center.getWorld().getNearbyEntitiesByType(Item.class, center, clearRadius)) {
            // Ineligible items, such as unpickupable, blacklisted or disabled-world ones, are
            // never cleared.
            if (!eligible(item)) continue;
            long total = total(item);
            // Single items are kept. The return value counts items, not entities.
            if (total <= 1) continue;
            removed += total;
            item.remove();
        }
        return removed;
    }

    /** {@code {piles, items}} of item entities carrying hidden overflow across all loaded worlds. */
    long[] totals() {
        long[] totals = new long[]{ 0, 0 };
        for (World world : Bukkit.getWorlds()) {
            for (Item item : world.getEntitiesByClass(Item.class)) {
                // A pile that fits in one visible stack carries no overflow and is not counted.
                if (extra(item) <= 0) continue;
                totals[0]++;
                totals[1] += total(item);
            }
        }
        return totals;
    }
}
