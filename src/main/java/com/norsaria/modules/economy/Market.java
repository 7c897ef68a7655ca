package com.norsaria.modules.economy;

import com.norsaria.compat.Compat;
import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.module.Module;
import com.norsaria.text.Text;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.block.Container;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;

/**
 * Shared GUI / inventory / permission helpers for the economy module.
 */
public final class Market {

    private Market() {}

    /** Plays a named effect defined under {@code effects.<key>} of the module config. */
    public static void fx(Module module, Player player, String key) {
        var section = module.config().getConfigurationSection("effects." + key);
        if (section == null || player == null) {
            return;
        }
        // The sound plays even when no particle is configured.
        Fx.sound(player, section.getString("sound"),
                (float) section.getDouble("volume", 1.0), (float) section.getDouble("pitch", 1.0));
        Particle particle = Fx.particle(section.getString("particle"), null);
        if (particle == null) {
            return;
        }
        // At least one particle is always spawned.
        int count = Math.max(1, section.getInt("count", 10));
        Location above = player.getLocation().add(0, 1.0, 0);
        switch (section.getString("shape", "cloud").toLowerCase(Locale.ROOT)) {
            case "burst" -> Fx.burst(above, particle, count, section.getDouble("speed", 0.15));
            // The ring is drawn at the feet; the other shapes are one block above.
            case "ring" -> Fx.ring(player.getLocation().add(0, 0.1, 0), particle,
                    section.getDouble("radius", 0.8), count);
            default -> Fx.spawn(above, particle, count,
                    section.getDouble("spread", 0.5), section.getDouble("speed", 0.02));
        }
    }

    /** Registers a permission node once. */
    public static void permission(String node, boolean defaultTrue) {
        PluginManager manager = Bukkit.getPluginManager();
        // Bukkit rejects a second registration of the same node, so an existing node is left
        // untouched.
        if (manager.getPermission(node) != null) {
            return;
        }
        manager.addPermission(new Permission(node,
                defaultTrue ? PermissionDefault.TRUE : PermissionDefault.OP));
    }

    /**
     * Gives an item to a player, dropping any overflow at their feet rather than
     * voiding it. The dropped item is owned by the player.
     */
    public static void give(Player player, ItemStack item) {
        // Air, null or non-positive amounts give nothing, so no empty stack is ever dropped.
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            return;
        }
        for (ItemStack left : player.getInventory().addItem(item).values()) {
            // The owner is set before the drop spawns, so other entities cannot pick the overflow
            // up.
            player.getWorld().dropItem(player.getLocation(), left,
                    drop -> drop.setOwner(player.getUniqueId()));
        }
    }

    /**
     * Gives {@code amount} of the item described, split into stacks of at most its max size.
     * Returns how many items had to be dropped.
     */
    public static int give(Player player, ItemStack proto, int amount) {
        int overflow = 0;
        // Must stay at least 1: a zero stack size would make each chunk 0 items and the loop would
        // never end. For example, 100 items with a max of 64 go out as 64 then 36.
        int maxStack = Math.max(1, proto.getMaxStackSize());
        while (amount > 0) {
            int size = Math.min(maxStack, amount);
            // Each chunk is a fresh clone, so the caller's prototype keeps its own amount.
            ItemStack stack = proto.clone();
            stack.setAmount(size);
            for (ItemStack left : player.getInventory().addItem(stack).values()) {
                overflow += left.getAmount();
                player.getWorld().dropItem(player.getLocation(), left,
                        item -> item.setOwner(player.getUniqueId()));
            }
            amount -= size;
        }
        return overflow;
    }

    /** Estimated empty space (in items) for this type across the player's storage. */
    public static int space(Player player, ItemStack model) {
        // Only storage slots count; armour and off-hand are excluded. Each empty slot counts as a
        // full stack. For example, two empty slots plus a matching stack of 60 (max 64) gives 132.
        int max = Math.max(1, model.getMaxStackSize());
        int space = 0;
        for (ItemStack slot : player.getInventory().getStorageContents()) {
            if (slot == null || slot.getType().isAir()) {
                space += max;
            } else if (slot.isSimilar(model)) {
                space += Math.max(0, max - slot.getAmount());
            }
        }
        return space;
    }

    /**
     * Whether this item is a plain, undamaged, empty stack: no custom name, no
     * enchantments, no PDC, no damage, and no contents (filled bundles and
     * containers are excluded).
     */
    public static boolean isPlain(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return false;
        }
        // An item without meta cannot carry a name, enchantments, data or contents.
        if (!item.hasItemMeta()) {
            return true;
        }
        ItemMeta meta = item.getItemMeta();
        if (Compat.hasCustomName(meta) || meta.hasEnchants()
                || !meta.getPersistentDataContainer().isEmpty()) {
            return false;
        }
        if (meta instanceof Damageable damageable && damageable.hasDamage()) {
            return false;
        }
        return !hasContents(item);
    }

    /** Whether the item is a bundle with items or a container block item holding anything. */
    public static boolean hasContents(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof BundleMeta bundle && bundle.hasItems()) {
            return true;
        }
        // The state is read only when one is stored; shulker boxes and other containers count if
        // any slot holds a non-air item.
        if (meta instanceof BlockStateMeta state && state.hasBlockState()
                && state.getBlockState() instanceof Container container) {
            for (ItemStack inner : container.getInventory().getContents()) {
                if (inner != null && !inner.getType().isAir()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Applies a player's (or an offline UUID's) skin to a player head display item. */
    public static ItemBuilder skin(ItemBuilder builder, UUID owner, String name) {
        // An online player's profile already carries their textures. Offline owners get a profile
        // built from the UUID, with an empty name passed as null.
        Player online = Bukkit.getPlayer(owner);
        return builder.meta(meta -> {
            if (meta instanceof SkullMeta skull) {
                skull.setPlayerProfile(online != null
                        ? online.getPlayerProfile()
                        : Bukkit.createProfile(owner, (name == null || name.isEmpty()) ? null : name));
            }
        });
    }

    /** The display name of an item. */
    public static Component name(ItemStack item) {
        return Compat.itemName(item);
    }

    /** A plain-text rendering of the display name, for matching searches and messages. */
    public static String plainName(ItemStack item) {
        return Text.plain(Compat.itemName(item));
    }

    /** Parses a material name the player typed, accepting spaces for underscores. */
    public static Material material(String input) {
        if (input == null) {
            return null;
        }
        // Spaces become underscores to match enum names. Air and block-only materials are
        // rejected, so callers get null for anything that can't be held as an item.
        Material material = Material.matchMaterial(input.trim().replace(' ', '_'));
        return (material == null || material.isAir() || !material.isItem()) ? null : material;
    }

    /** Item materials whose name contains the typed query, exact matches first. */
    public static List<Material> searchMaterials(String query, int limit) {
        String q = query.toLowerCase(Locale.ROOT).trim().replace(' ', '_');
        List<Material> hits = new ArrayList<>();
        List<Material> contains = new ArrayList<>();
        for (Material material : Material.values()) {
            if (material.isLegacy() || material.isAir() || !material.isItem()) {
                continue;
            }
            String name = material.name().toLowerCase(Locale.ROOT);
            if (name.equals(q)) {
                hits.add(material);
            } else if (name.contains(q)) {
                contains.add(material);
            }
        }
        hits.addAll(contains);
        // Exact matches come before substring matches, each group in enum order. The result is
        // copied so it does not share a backing list with the full set.
        return hits.size() > limit ? new ArrayList<>(hits.subList(0, limit)) : hits;
    }

    /** The highest numeric {@code <prefix><N>} permission, or unlimited for {@code unlimited} / {@code *}. */
    public static int permLimit(Player player, String prefix, int fallback) {
        // Starting at -1 lets a granted suffix of 0 win over the fallback. The prefix is compared
        // against the lower-cased node, so callers must pass it in lower case.
        int best = -1;
        for (var info : player.getEffectivePermissions()) {
            if (!info.getValue()) {
                continue;
            }
            String perm = info.getPermission().toLowerCase(Locale.ROOT);
            if (!perm.startsWith(prefix)) {
                continue;
            }
            String rest = perm.substring(prefix.length());
            // The first wildcard node ends the scan; no numeric node can beat it.
            if (rest.equals("unlimited") || rest.equals("*")) {
                return Integer.MAX_VALUE;
            }
            try {
                best = Math.max(best, Integer.parseInt(rest));
            } catch (NumberFormatException ignored) {
            }
        }
        return best < 0 ? fallback : best;
    }

    /** The highest numeric {@code <prefix><value>} permission. */
    public static double permMultiplier(Player player, String prefix, double fallback) {
        // Any negative best, including a granted negative suffix, returns the fallback.
        // Non-numeric suffixes are skipped.
        double best = -1;
        for (var info : player.getEffectivePermissions()) {
            if (!info.getValue()) {
                continue;
            }
            String perm = info.getPermission().toLowerCase(Locale.ROOT);
            if (!perm.startsWith(prefix)) {
                continue;
            }
            try {
                best = Math.max(best, Double.parseDouble(perm.substring(prefix.length())));
            } catch (NumberFormatException ignored) {
            }
        }
        return best < 0 ? fallback : best;
    }

    /** Renders {@code ███░░░} style progress squares for a 0..1 fraction. */
    public static String bar(double fraction, int length, String filled, String empty,
                             String symbol) {
        fraction = Math.max(0, Math.min(1, fraction));
        // Clamping keeps lit within 0..length, so neither repeat count goes negative. Rounding
        // means 0.45 of 10 lights 5 squares and leaves 5 empty.
        int lit = (int) Math.round(fraction * length);
        return filled + symbol.repeat(lit) + empty + symbol.repeat(length - lit);
    }

    /** Formats a millisecond duration, clamped at zero. */
    public static String remaining(long millis) {
        // Whole seconds are truncated, so 1999 ms shows as 1 second. Negative durations show as
        // zero.
        return Format.time(Math.max(0, millis / 1000));
    }

    // --- confirmation dialog ------------------------------------------------

    /**
     * A 3-row confirmation dialog driven by the config section at {@code path}
     * (title, filler, button slots, the confirm/cancel buttons and the display item).
     * Confirm/cancel run their callback at most once; the cancel button also plays
     * the module's cancel effect.
     */
    public static void confirm(Module module, Player player, String path, ItemStack display,
                               Runnable onConfirm, Runnable onCancel, TagResolver... tags) {
        var config = module.config().getConfigurationSection(path);
        // With no config section, no dialog opens and neither callback ever runs.
        if (config == null) {
            return;
        }
        Gui gui = new Gui(3, config.getString("title", "<dark_gray>Confirm"), tags);
        gui.fill(ItemBuilder.pane(ItemBuilder.material(
                config.getString("filler"), Material.BLACK_STAINED_GLASS_PANE)));
        ItemStack yes = ItemBuilder.fromConfig(config.getConfigurationSection("confirm"), tags).build();
        ItemStack no = ItemBuilder.fromConfig(config.getConfigurationSection("cancel"), tags).build();
        boolean[] done = {false}; // a dialog acts exactly once even if a double-click races the close
        // Both button sets share the one flag, so a click on either side disables every other
        // button.
        for (int slot : intList(config, "confirm-slots", List.of(10, 11, 12))) {
            gui.set(slot, yes, event -> {
                if (!done[0]) {
                    done[0] = true;
                    // The inventory closes before the callback, so a callback that opens another
                    // inventory is not closed straight after.
                    player.closeInventory();
                    onConfirm.run();
                }
            });
        }
        for (int slot : intList(config, "cancel-slots", List.of(14, 15, 16))) {
            gui.set(slot, no, event -> {
                if (!done[0]) {
                    done[0] = true;
                    player.closeInventory();
                    fx(module, player, "cancel");
                    if (onCancel != null) {
                        onCancel.run();
                    }
                }
            });
        }
        if (display != null) {
            // By default the display item sits in slot 4, the centre of the top row.
            gui.set(config.getInt("display-slot", 4), display);
        }
        gui.open(player);
        fx(module, player, "open");
    }

    public static List<Integer> intList(ConfigurationSection config, String key, List<Integer> fallback) {
        // A missing key and an explicitly empty list both give the fallback, so buttons cannot be
        // removed by emptying the list.
        List<Integer> list = config.getIntegerList(key);
        return list.isEmpty() ? fallback : list;
    }

    // --- name resolution ----------------------------------------------------

    /** A resolved player: their UUID, name, and the live {@link Player} if they're online. */
    public record Target(UUID uuid, String name, Player online) {
    }

    /**
     * Resolves a player name to a {@link Target} — online first, then the users
     * table (case-insensitive), then the server's offline cache — and delivers the
     * result (or null) back on the main thread along with their live handle.
     */
    public static void resolve(Module module, String name, Consumer<Target> callback) {
        // Only an exact online name matches here; partial names fall through to the table lookup.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            callback.accept(new Target(online.getUniqueId(), online.getName(), online));
            return;
        }
        // The users table is queried off the main thread. The callback always comes back through
        // the scheduler below.
        Bukkit.getScheduler().runTaskAsynchronously(module.plugin(), () -> {
            List<String[]> stored = module.plugin().database().query(
                    "SELECT uuid, name FROM users WHERE LOWER(name) = LOWER(?) LIMIT 1",
                    rs -> new String[]{rs.getString(1), rs.getString(2)}, name);
            Target found;
            if (!stored.isEmpty()) {
                // The name comes from the table, so its stored casing is returned rather than the
                // typed one.
                found = new Target(UUID.fromString(stored.get(0)[0]), stored.get(0)[1], null);
            } else {
                OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
                // Cached entries for players who never joined are treated as not found.
                found = (cached == null || !cached.hasPlayedBefore()) ? null
                        : new Target(cached.getUniqueId(), cached.getName(), null);
            }
            Bukkit.getScheduler().runTask(module.plugin(), () -> {
                // If the module was disabled during the lookup, the callback is never invoked, not
                // even with null.
                if (!module.isEnabled()) {
                    return;
                }
                // The player may have joined while the query ran, so the live handle is looked up
                // again here.
                Player now = found == null ? null : Bukkit.getPlayer(found.uuid());
                callback.accept(found == null ? null
                        : new Target(found.uuid(), found.name(), now));
            });
        });
    }

    /** Runs an action on the main thread (directly if already there). */
    public static void sync(Module module, Runnable action) {
        // On the main thread the action runs immediately and synchronously, before this method
        // returns.
        if (Bukkit.isPrimaryThread()) {
            action.run();
        } else {
            Bukkit.getScheduler().runTask(module.plugin(), action);
        }
    }
}
