/*
 * Persists auction listings and collection-bin entries in two SQL tables, creating them and an
 * owner index on construction. The load methods read every row back, decode the item bytes and
 * skip, with a warning, any row whose item cannot be decoded. Inserts and moves go through
 * db.update, while the two claim methods use db.updateSync and report whether their delete removed
 * exactly one row, which AuctionModule uses to decide whether a purchase, cancel or bin claim goes
 * ahead.
 */
package com.norsaria.modules.auction;

import com.norsaria.database.Database;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.inventory.ItemStack;

/** Listing and collection-bin persistence, write-through on every change. */
final class AuctionStorage {

    private final Database db;
    private final Logger logger;

    record Listing(String id, UUID seller, String sellerName, ItemStack item, double price, long created,
                   long expires) {

        /**
         * Expiry is inclusive: a listing whose expires equals now already counts as expired.
         */
        boolean expired(long now) {
            return expires <= now;
        }
    }

    /**
     * A collection-bin entry; reason holds the cause, such as purchased, cancelled, removed or
     * expired.
     */
    record Stored(String id, UUID owner, ItemStack item, String reason, long created) {}

    AuctionStorage(Database db, Logger logger) {
        this.db = db;
        this.logger = logger;
        // Items are stored as serialized byte blobs, and times are whole milliseconds.
        db.createTable("CREATE TABLE IF NOT EXISTS auction_listings (id TEXT PRIMARY KEY, seller TEXT NOT NULL, "
                + "seller_name TEXT, item BLOB NOT NULL, price REAL NOT NULL, created INTEGER, expires INTEGER)");
        db.createTable("CREATE TABLE IF NOT EXISTS auction_collect (id TEXT PRIMARY KEY, owner TEXT NOT NULL, "
                + "item BLOB NOT NULL, reason TEXT, created INTEGER)");
        // The index is created through createTable because it uses the same IF NOT EXISTS pattern.
        db.createTable("CREATE INDEX IF NOT EXISTS idx_auction_collect_owner ON auction_collect(owner)");
    }

    List<Listing> loadListings() {
        List<Listing> result = new ArrayList<>();
        db.query("SELECT id, seller, seller_name, item, price, created, expires FROM auction_listings", rs -> {
            // Column 4 holds the item bytes; the id in column 1 is passed along only for the
            // warning text.
            ItemStack item = decode(rs.getBytes(4), rs.getString(1));
            if (item != null) {
                result.add(new Listing(rs.getString(1), UUID.fromString(rs.getString(2)), rs.getString(3),
                        item, rs.getDouble(5), rs.getLong(6), rs.getLong(7)));
            }
            return null;
        });
        return result;
    }

    List<Stored> loadStored() {
        List<Stored> result = new ArrayList<>();
        // Sorted by creation time, so bin entries load oldest first.
        db.query("SELECT id, owner, item, reason, created FROM auction_collect ORDER BY created", rs -> {
            ItemStack item = decode(rs.getBytes(3), rs.getString(1));
            if (item != null) {
                result.add(new Stored(rs.getString(1), UUID.fromString(rs.getString(2)), item, rs.getString(4),
                        rs.getLong(5)));
            }
            return null;
        });
        return result;
    }

    private ItemStack decode(byte[] bytes, String id) {
        try {
            // Any exception while deserializing yields null, and the caller then drops that row.
            return ItemStack.deserializeBytes(bytes);
        } catch (Exception exception) {
            logger.warning("[auction] Could not read item of entry " + id + " (" + exception.getMessage()
                    + "), skipped.");
            return null;
        }
    }

    void insertListing(Listing listing) {
        db.update("INSERT INTO auction_listings (id, seller, seller_name, item, price, created, expires) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?)",
                listing.id(), listing.seller().toString(), listing.sellerName(), listing.item().serializeAsBytes(),
                listing.price(), listing.created(), listing.expires());
    }

    void insertStored(Stored stored) {
        // INSERT OR REPLACE means a second write with the same id overwrites the earlier row
        // instead of failing.
        db.update("INSERT OR REPLACE INTO auction_collect (id, owner, item, reason, created) VALUES (?, ?, ?, ?, ?)",
                stored.id(), stored.owner().toString(), stored.item().serializeAsBytes(), stored.reason(),
                stored.created());
    }

    /** Publish the stored entry first, then drop the listing row. */
    void moveToCollect(Listing listing, Stored stored) {
        insertStored(stored);
        db.update("DELETE FROM auction_listings WHERE id = ?", listing.id());
    }

    /** Synchronously claim (delete) a listing row; true only for the one winner. */
    boolean claimListing(String id) {
        return db.updateSync("DELETE FROM auction_listings WHERE id = ?", id) == 1;
    }

    boolean claimStored(String id) {
        // Like claimListing, this returns true only when exactly one bin row was deleted.
        return db.updateSync("DELETE FROM auction_collect WHERE id = ?", id) == 1;
    }
}
