/*
 * Turns balance into note items and back. withdraw checks the amount against the configured
 * limits, takes the money, records a random id and the amount in economy_banknotes and gives an
 * item carrying that id. A right-click removes one note, then asynchronously reads and deletes the
 * matching row; it pays out only when that delete removed the row, so a row pays at most once. The
 * redeeming set is read and changed only on the main thread (event handler and runTask callbacks)
 * and allows each player one redemption in flight.
 */
package com.norsaria.modules.economy;

import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Banknotes: withdrawing produces a signed note item that can be redeemed
 * with a right-click. Notes are tracked by a unique id the server keeps in
 * SQL — notes are single-use.
 */
final class Banknotes implements Listener {

    private final EconomyModule module;
    private final NamespacedKey idKey;
    private final NamespacedKey valueKey;

    /** Players mid-redemption, gating double-clicks against one note stack. */
    private final Set<UUID> redeeming = new HashSet<>();

    Banknotes(EconomyModule module) {
        this.module = module;
        this.idKey = module.plugin().key("banknote_id");
        this.valueKey = module.plugin().key("banknote_value");
        module.plugin().database().createTable(
                "CREATE TABLE IF NOT EXISTS economy_banknotes ("
                        + "id TEXT PRIMARY KEY, amount REAL NOT NULL, creator TEXT, created INTEGER)");
    }

    // ---- Creation -----------------------------------------------------------

    void withdraw(Player player, String[] args) {
        if (args.length < 1) {
            module.msg(player, "withdraw-usage");
            return;
        }
        double amount = EconomyModule.cents(Format.parseAmount(args[0]));
        // Zero and negative amounts are rejected before the limits are checked.
        if (amount <= 0) {
            module.error(player, "invalid-amount", Text.ph("input", args[0]));
            return;
        }
        double min = module.config().getDouble("withdraw.min-amount", 10);
        // A max of zero or less means no upper limit; with the defaults, 5 fails the minimum of 10
        // and 50 passes.
        double max = module.config().getDouble("withdraw.max-amount", 0);
        if (amount < min) {
            module.error(player, "withdraw-min", Text.ph("min", module.money(min)));
            return;
        }
        if (max > 0 && amount > max) {
            module.error(player, "withdraw-max", Text.ph("max", module.money(max)));
            return;
        }
        // The money is taken before the row is inserted and the item given, so a failed withdraw
        // creates no note.
        if (!module.eco().withdraw(player.getUniqueId(), amount)) {
            module.error(player, "not-enough-money",
                    Text.ph("balance", module.money(module.eco().balance(player.getUniqueId()))));
            return;
        }
        // The id is the first 12 hex characters of a random UUID with its dashes removed.
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        module.plugin().database().update(
                "INSERT INTO economy_banknotes (id, amount, creator, created) VALUES (?, ?, ?, ?)",
                id, amount, player.getUniqueId().toString(), System.currentTimeMillis());
        Market.give(player, create(id, amount, player.getName()));
        module.msg(player, "withdraw-success", Text.ph("amount", module.money(amount)));
        Market.fx(module, player, "withdraw");
    }

    private ItemStack create(String id, double amount, String signer) {
        TagResolver[] ph = {Text.ph("amount", module.money(amount)), Text.ph("player", signer), Text.ph("id", id)};
        return ItemBuilder.fromConfig(module.config().getConfigurationSection("withdraw.item"), ph)
                .meta(meta -> {
                    PersistentDataContainer pdc = meta.getPersistentDataContainer();
                    pdc.set(idKey, PersistentDataType.STRING, id);
                    // Redemption never reads this value; the payout comes from the SQL row for the
                    // id.
                    pdc.set(valueKey, PersistentDataType.DOUBLE, amount);
                    // Notes are meant to stay single, but redemption still handles a larger stack
                    // by taking one.
                    meta.setMaxStackSize(1);
                }).build();
    }

    // ---- Redemption ---------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR
                && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        ItemStack item = event.getItem();
        if (item == null || !item.hasItemMeta()) return;
        ItemMeta meta = item.getItemMeta();
        String id = meta.getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
        if (id == null) return;
        // Any item with a note id has its interaction cancelled, even when the guard below stops
        // the redemption.
        event.setCancelled(true);

        Player player = event.getPlayer();
        EquipmentSlot hand = event.getHand() == null
                ? EquipmentSlot.HAND : event.getHand();
        // add returns false while this player's redemption is pending, so a second click consumes
        // nothing.
        if (!redeeming.add(player.getUniqueId())) return; // Double-click guard.
        ItemStack held = player.getInventory().getItem(hand);
        // One note is taken before the query starts, so it cannot be clicked again while the
        // lookup runs.
        if (held.getAmount() > 1) held.setAmount(held.getAmount() - 1);
        else player.getInventory().setItem(hand, null);

        // The value is the selected amount only if the select found the row and the delete removed
        // exactly one row, otherwise -1.0; two copies of one note race on the delete, and only one
        // can remove the row.
        module.plugin().database().queryAsync(
                "SELECT amount FROM economy_banknotes WHERE id = ?", rs -> rs.getDouble(1), id)
                .thenCompose(rows -> module.plugin().database()
                        .update("DELETE FROM economy_banknotes WHERE id = ?", id)
                        .thenApply(deleted -> deleted == 1 && !rows.isEmpty() ? rows.get(0) : -1.0))
                .thenAccept(value -> Bukkit.getScheduler().runTask(module.plugin(), () -> finish(player, item, value)))
                .exceptionally(ex -> {
                    // The row was not removed, so the note is handed back and the guard released.
                    Bukkit.getScheduler().runTask(module.plugin(), () -> {
                        redeeming.remove(player.getUniqueId());
                        if (player.isOnline()) Market.give(player, item.asOne());
                    });
                    return null;
                });
    }

    private void finish(Player player, ItemStack original, double value) {
        redeeming.remove(player.getUniqueId());
        // A negative value means the id was unknown or already spent; with withdraw.remove-invalid
        // true, the consumed item is not returned.
        if (value < 0) {
            if (!module.config().getBoolean("withdraw.remove-invalid", true) && player.isOnline()) {
                Market.give(player, original.asOne());
            }
            if (player.isOnline()) module.error(player, "redeem-invalid");
            return;
        }
        // The deposit is made even if the player has gone offline; only the message and effects
        // need the player online.
        module.eco().deposit(player.getUniqueId(), value);
        if (!player.isOnline()) return;
        module.msg(player, "redeem-success", Text.ph("amount", module.money(value)));
        Market.fx(module, player, "redeem");
        // Draws a particle ring just above the player's feet.
        Fx.dustRing(player.getLocation().add(0, 0.2, 0), Color.fromRGB(0xA855F7), 0.9, 24);
    }

}
