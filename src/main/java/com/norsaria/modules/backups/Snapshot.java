package com.norsaria.modules.backups;

import com.norsaria.compat.Compat;
import com.norsaria.util.Locations;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A player's inventory (41 slots in {@code getContents()} order), ender chest (27) and experience
 * at one moment. Items are stored in {@link Compat#serializeItems} form, the location in
 * {@link Locations#serialize} form.
 */
final class Snapshot {

    /** Why a snapshot was taken; the declaration order is the menu's filter cycle. */
    enum Cause {
        PERIODIC, DEATH, QUIT, WORLD_CHANGE, SHUTDOWN, MANUAL, PRE_RESTORE;

        /** The config and database key, e.g. {@code world-change}. */
        String key() {
            return name().toLowerCase(Locale.ROOT).replace('_', '-');
        }

        /** The cause of a key (either separator, any case), or null. */
        static Cause parse(String key) {
            if (key == null) return null;
            try {
                return valueOf(key.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    /** A freshly taken snapshot, ready to store; {@code ender} is null when not taken. */
    record Captured(UUID uuid, String name, Cause cause, long created, String world, String location,
                    String detail, int xpLevel, int xpTotal, int itemCount, byte[] inventory, byte[] ender,
                    String createdBy, int hash) {
    }

    /** A stored snapshot's metadata; {@code restoredAt} is 0 until it is restored. */
    record Info(long id, UUID uuid, String name, Cause cause, long created, String world, String location,
                String detail, int xpLevel, int xpTotal, int itemCount, boolean hasEnder, String createdBy,
                String restoredBy, long restoredAt) {

        boolean restored() {
            return restoredAt > 0;
        }
    }

    /** Decoded items (null = empty slot); {@code ender} is null when none was stored. */
    record Contents(ItemStack[] inventory, ItemStack[] ender, int broken) {
    }

    private Snapshot() {
    }

    static Captured capture(Player player, Cause cause, boolean withEnder, String detail, String createdBy) {
        ItemStack[] items = player.getInventory().getContents();
        ItemStack[] enderItems = withEnder ? player.getEnderChest().getContents() : null;
        byte[] inventory = Compat.serializeItems(items);
        byte[] ender = enderItems == null ? null : Compat.serializeItems(enderItems);
        int xpTotal = player.calculateTotalExperiencePoints();
        int count = count(items) + (enderItems == null ? 0 : count(enderItems));
        int hash = 31 * (31 * Arrays.hashCode(inventory) + Arrays.hashCode(ender)) + xpTotal;
        return new Captured(player.getUniqueId(), player.getName(), cause, System.currentTimeMillis(),
                player.getWorld().getName(), Locations.serialize(player.getLocation()), detail,
                player.getLevel(), xpTotal, count, inventory, ender, createdBy, hash);
    }

    private static int count(ItemStack[] items) {
        int count = 0;
        for (ItemStack item : items) {
            if (item != null && !item.isEmpty()) count++;
        }
        return count;
    }

    /**
     * Exactly {@code size} slots: empty slots and items that no longer load are null, and each of
     * the latter (or an unreadable buffer, as one) adds 1 to {@code broken[0]}.
     */
    static ItemStack[] decode(byte[] data, int size, int[] broken) {
        ItemStack[] slots = new ItemStack[size];
        if (data == null) return slots;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readByte() != 1) throw new IOException("unknown item format");
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                int length = in.readInt();
                if (length == 0) continue;
                byte[] bytes = new byte[length];
                in.readFully(bytes);
                try {
                    ItemStack item = ItemStack.deserializeBytes(bytes);
                    if (i < size && !item.isEmpty()) slots[i] = item;
                } catch (RuntimeException e) {
                    broken[0]++;
                }
            }
        } catch (IOException e) {
            broken[0]++;
        }
        return slots;
    }
}
