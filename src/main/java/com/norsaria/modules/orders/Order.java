package com.norsaria.modules.orders;

import java.util.UUID;

import org.bukkit.Material;

/** One buy-order. */
final class Order {

    final String id;
    final UUID owner;
    final String ownerName;
    final Material material;
    final int amount;
    final double price;
    final long created;
    final long expires;
    int delivered;
    int collected;
    boolean active;

    Order(String id, UUID owner, String ownerName, Material material, int amount, double price, long created, long expires, int delivered, int collected, boolean active) {
        this.id = id;
        this.owner = owner;
        this.ownerName = ownerName;
        this.material = material;
        this.amount = amount;
        this.price = price;
        this.created = created;
        this.expires = expires;
        this.delivered = delivered;
        this.collected = collected;
        this.active = active;
    }

    int remaining() {
        // Clamped at 0 when more was delivered than ordered.
        return Math.max(0, amount - delivered);
    }

    int stored() {
        // Delivered items that the owner has not yet collected.
        return Math.max(0, delivered - collected);
    }

    /** Money held in escrow for not-yet-delivered items while the order is still active. */
    double escrow() {
        // For example, amount 64, delivered 16 and price 2.5 give 48 × 2.5 = 120.
        return active ? remaining() * price : 0;
    }

    double progress() {
        // A non-positive amount counts as complete, which avoids dividing by zero.
        return amount <= 0 ? 1 : (double) delivered / amount;
    }

    /** True once the order is inactive and there is nothing left to collect. */
    boolean finished() {
        return !active && stored() == 0;
    }
}
