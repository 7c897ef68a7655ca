package com.norsaria.modules.backups;

import com.norsaria.text.Text;

import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Puts a snapshot back: to its (online) owner, replacing or adding to what they carry, or as a
 * copy into the staff member's own inventory. Every action is written to {@code backups_log}.
 */
final class Restorer {

    /** Overwrite replaces inventory, ender chest and experience; add gives the items and experience on top. */
    enum Mode { OVERWRITE, ADD }

    private final BackupsModule module;

    Restorer(BackupsModule module) {
        this.module = module;
    }

    /**
     * Marks the snapshot restored first (with {@code restore.once} only if it was not yet), takes a
     * pre-restore snapshot of the target, then applies it; a failure gives the mark back.
     */
    void restore(Player staff, BackupStorage.Loaded loaded, Mode mode) {
        Snapshot.Info info = loaded.info();
        boolean once = module.config().getBoolean("restore.once", true);
        module.storage().markRestored(info.id(), staff.getName(), once).thenAccept(rows ->
                Bukkit.getScheduler().runTask(module.plugin(), () -> {
                    if (rows == 0) {
                        fail(staff, once ? "already-restored" : "snapshot-missing", info);
                        return;
                    }
                    Player target = Bukkit.getPlayer(info.uuid());
                    if (!module.isEnabled() || target == null) {
                        module.storage().unmarkRestored(info.id(), info.restoredBy(), info.restoredAt());
                        fail(staff, "target-offline", info);
                        return;
                    }
                    module.snapshot(target, Snapshot.Cause.PRE_RESTORE, "#" + info.id(), staff.getName(), false);
                    int dropped;
                    try {
                        dropped = apply(target, loaded.contents(), info, mode);
                    } catch (RuntimeException e) {
                        module.storage().unmarkRestored(info.id(), info.restoredBy(), info.restoredAt());
                        module.plugin().getLogger().warning("[backups] Restore of #" + info.id() + " failed: " + e);
                        fail(staff, "restore-failed", info);
                        return;
                    }
                    String key = mode.name().toLowerCase(Locale.ROOT);
                    module.storage().log(staff.getName(), staff.getUniqueId(), info.name(), info.uuid(), info.id(),
                            "restore-" + key, dropped > 0 ? dropped + " dropped" : null);
                    if (staff.isOnline()) {
                        module.msg(staff, "restored", Text.ph("player", target.getName()), Text.ph("id", info.id()),
                                Text.ph("mode", module.raw("mode-" + key)), Text.ph("dropped", dropped));
                        module.menus().sound(staff, "success");
                    }
                    if (!target.equals(staff)) module.msg(target, "restored-target", Text.ph("staff", staff.getName()));
                }));
    }

    /** Gives the staff member a copy of every stored item (ender chest included); what does not fit drops. */
    void giveCopy(Player staff, BackupStorage.Loaded loaded) {
        Snapshot.Info info = loaded.info();
        Snapshot.Contents contents = loaded.contents();
        int dropped = add(staff, contents.inventory()) + (contents.ender() == null ? 0 : add(staff, contents.ender()));
        module.storage().log(staff.getName(), staff.getUniqueId(), info.name(), info.uuid(), info.id(),
                "copy", dropped > 0 ? dropped + " dropped" : null);
        module.msg(staff, "copied", Text.ph("player", info.name() == null ? "?" : info.name()),
                Text.ph("id", info.id()), Text.ph("dropped", dropped));
        module.menus().sound(staff, "success");
    }

    /** Returns how many stacks were dropped at the target's feet. */
    private static int apply(Player target, Snapshot.Contents contents, Snapshot.Info info, Mode mode) {
        if (mode == Mode.OVERWRITE) {
            target.getInventory().setContents(copies(contents.inventory()));
            if (contents.ender() != null) target.getEnderChest().setContents(copies(contents.ender()));
            target.setExperienceLevelAndProgress(info.xpTotal());
            return 0;
        }
        int dropped = add(target, contents.inventory()) + (contents.ender() == null ? 0 : add(target, contents.ender()));
        target.giveExp(info.xpTotal(), false);
        return dropped;
    }

    /** Adds copies of the items to the player's inventory; returns how many stacks dropped. */
    private static int add(Player player, ItemStack[] items) {
        int dropped = 0;
        for (ItemStack item : items) {
            if (item == null) continue;
            Map<Integer, ItemStack> left = player.getInventory().addItem(item.clone());
            for (ItemStack rest : left.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), rest);
                dropped++;
            }
        }
        return dropped;
    }

    private static ItemStack[] copies(ItemStack[] items) {
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) out[i] = items[i] == null ? null : items[i].clone();
        return out;
    }

    private void fail(Player staff, String key, Snapshot.Info info) {
        if (!staff.isOnline()) return;
        module.msg(staff, key, Text.ph("id", info.id()), Text.ph("player", info.name() == null ? "?" : info.name()));
        module.menus().sound(staff, "error");
    }
}
