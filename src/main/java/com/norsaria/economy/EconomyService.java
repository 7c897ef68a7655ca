package com.norsaria.economy;

import com.norsaria.NorsaRia;
import com.norsaria.user.User;
import com.norsaria.util.Format;

import java.util.List;
import java.util.UUID;

/**
 * Balances of every player, online or offline. A loaded {@link User} is changed in memory (the
 * user manager saves it); anyone else is changed directly in the {@code users} table. Each change
 * holds the user manager's lock for that player, so a player logging in meanwhile reads the
 * result.
 */
public final class EconomyService {

    private final NorsaRia plugin;

    public EconomyService(NorsaRia plugin) {
        this.plugin = plugin;
    }

    /** One row of the balance top list. */
    public record TopEntry(UUID uuid, String name, double balance) {
    }

    public double balance(UUID uuid) {
        synchronized (plugin.users().lock(uuid)) {
            User user = plugin.users().getIfLoaded(uuid);
            if (user != null) return user.balance();
            List<Double> rows = plugin.database().query("SELECT balance FROM users WHERE uuid = ?",
                    rs -> rs.getDouble(1), uuid.toString());
            return rows.isEmpty() ? 0 : rows.get(0);
        }
    }

    public boolean has(UUID uuid, double amount) {
        return balance(uuid) >= amount;
    }

    /** Takes the amount if the balance covers it; false (and nothing taken) otherwise. */
    public boolean withdraw(UUID uuid, double amount) {
        if (amount < 0) return false;
        synchronized (plugin.users().lock(uuid)) {
            User user = plugin.users().getIfLoaded(uuid);
            if (user != null) {
                if (user.balance() < amount) return false;
                user.balance(user.balance() - amount);
                return true;
            }
            return plugin.database().updateSync("UPDATE users SET balance = balance - ? WHERE uuid = ? AND balance >= ?",
                    amount, uuid.toString(), amount) == 1;
        }
    }

    public void deposit(UUID uuid, double amount) {
        if (amount <= 0) return;
        synchronized (plugin.users().lock(uuid)) {
            User user = plugin.users().getIfLoaded(uuid);
            if (user != null) {
                user.balance(user.balance() + amount);
                return;
            }
            ensureRow(uuid);
            plugin.database().update("UPDATE users SET balance = balance + ? WHERE uuid = ?", amount, uuid.toString());
        }
    }

    public void set(UUID uuid, double amount) {
        synchronized (plugin.users().lock(uuid)) {
            User user = plugin.users().getIfLoaded(uuid);
            if (user != null) {
                user.balance(amount);
                return;
            }
            ensureRow(uuid);
            plugin.database().update("UPDATE users SET balance = ? WHERE uuid = ?", amount, uuid.toString());
        }
    }

    /** Moves money between two players; false (and nothing moved) when the sender cannot pay. */
    public boolean transfer(UUID from, UUID to, double amount) {
        if (!withdraw(from, amount)) return false;
        deposit(to, amount);
        return true;
    }

    /** The amount with the configured currency symbol, e.g. {@code $1,250}. */
    public String format(double amount) {
        return plugin.getConfig().getString("economy.currency-symbol", "$") + Format.number(amount);
    }

    /**
     * A player the server knows but who never joined since the plugin was installed has no row
     * yet; it is created with the starting balance, as their first login would.
     */
    private void ensureRow(UUID uuid) {
        long now = System.currentTimeMillis();
        plugin.database().update("INSERT OR IGNORE INTO users (uuid, balance, first_join, last_seen) VALUES (?, ?, ?, ?)",
                uuid.toString(), plugin.getConfig().getDouble("economy.starting-balance", 0.0D), now, now);
    }
}
