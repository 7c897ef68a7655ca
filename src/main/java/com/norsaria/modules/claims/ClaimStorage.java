/*
 * Persists the claims module's state in four tables: claims, per-claim trust entries, per-claim
 * bans, and per-player block ledgers. `createTables` prepares the schema. `load` rebuilds the
 * in-memory `ClaimManager` from scratch. The save and delete methods each write or remove
 * individual rows keyed by the tables' primary keys. Trust and ban rows refer to claims only by
 * `claim_id`, so `load` reads them after every claim has been added to the manager.
 */
package com.norsaria.modules.claims;

import com.norsaria.NorsaRia;
import com.norsaria.database.Database;

import java.util.List;
import java.util.UUID;

/**
 * Persistence for claims, trust entries, bans, and player block ledgers.
 */
final class ClaimStorage {

    private final NorsaRia plugin;
    private final Database db;

    ClaimStorage(NorsaRia plugin) {
        this.plugin = plugin;
        this.db = plugin.database();
    }

    /**
     * Each statement uses IF NOT EXISTS, so calling this on every start leaves existing data
     * untouched. Only `min_y` is stored for height; there is no `max_y` column.
     */
    void createTables() {
        db.createTable("CREATE TABLE IF NOT EXISTS claims_claims ("
                + "id INTEGER PRIMARY KEY, "
                + "owner TEXT, "
                + "name TEXT NOT NULL, "
                + "world TEXT NOT NULL, "
                + "min_x INTEGER, min_y INTEGER, min_z INTEGER, "
                + "max_x INTEGER, max_z INTEGER, "
                + "created INTEGER, "
                + "flags TEXT, "
                + "greeting TEXT, "
                + "farewell TEXT, "
                + "public_trust TEXT)");
        db.createTable("CREATE TABLE IF NOT EXISTS claims_trust ("
                + "claim_id INTEGER, uuid TEXT, level TEXT, "
                + "PRIMARY KEY (claim_id, uuid))");
        db.createTable("CREATE TABLE IF NOT EXISTS claims_bans ("
                + "claim_id INTEGER, uuid TEXT, "
                + "PRIMARY KEY (claim_id, uuid))");
        db.createTable("CREATE TABLE IF NOT EXISTS claims_players ("
                + "uuid TEXT PRIMARY KEY, name TEXT, blocks INTEGER, last_seen INTEGER)");
        db.createTable("CREATE INDEX IF NOT EXISTS idx_claims_owner ON claims_claims(owner)");
    }

    /**
     * Clearing first means a reload replaces state rather than merging duplicates into it. The
     * order claims, then trust, then bans, then players matters because the trust and ban passes
     * resolve claims through `manager.get`.
     */
    void load(ClaimManager manager) {
        manager.clear();

        List<Claim> claims = db.query("SELECT * FROM claims_claims",
                rs -> {
                    String ownerRaw = rs.getString("owner");
                    // A NULL or empty owner column becomes a null owner, matching how `saveClaim`
                    // writes a null owner.
                    UUID owner = ownerRaw == null || ownerRaw.isEmpty() ? null : UUID.fromString(ownerRaw);
                    // The constructor takes the x/z bounds before `min_y` and `created`, which is
                    // not the column order used in `saveClaim`.
                    Claim c = new Claim(rs.getInt("id"), owner, rs.getString("name"), rs.getString("world"),
                            rs.getInt("min_x"), rs.getInt("min_z"), rs.getInt("max_x"), rs.getInt("max_z"),
                            rs.getInt("min_y"), rs.getLong("created"));
                    c.parseFlags(rs.getString("flags"));
                    c.greeting(rs.getString("greeting"));
                    c.farewell(rs.getString("farewell"));
                    c.publicTrust(TrustLevel.parse(rs.getString("public_trust")));
                    return c;
                });
        for (Claim c : claims) manager.add(c);

        // Rows are skipped if their claim no longer exists, their level does not parse, or their
        // uuid is malformed. A leftover or corrupt row therefore never aborts the load.
        db.query("SELECT claim_id, uuid, level FROM claims_trust", rs -> {
            Claim c = manager.get(rs.getInt(1));
            TrustLevel level = TrustLevel.parse(rs.getString(3));
            UUID uuid = parse(rs.getString(2));
            if (c != null && level != null && uuid != null) c.trust(uuid, level);
            return null;
        });
        db.query("SELECT claim_id, uuid FROM claims_bans", rs -> {
            Claim c = manager.get(rs.getInt(1));
            UUID uuid = parse(rs.getString(2));
            if (c != null && uuid != null) c.ban(uuid, true);
            return null;
        });
        // Player rows go through `putPlayer` independently of claims, so ledgers load even for
        // players who own no claims.
        db.query("SELECT uuid, name, blocks, last_seen FROM claims_players", rs -> {
            UUID uuid = parse(rs.getString(1));
            if (uuid != null) {
                manager.putPlayer(new PlayerClaimData(uuid, rs.getString(2), rs.getLong(3), rs.getLong(4)));
            }
            return null;
        });

        if (!claims.isEmpty()) {
            plugin.getLogger().info("[claims] Loaded " + claims.size() + " claim(s).");
        }
    }

    /**
     * Returns null instead of throwing for null or malformed text, letting the `load` callbacks
     * skip one bad row and continue.
     */
    private static UUID parse(String raw) {
        try {
            return raw == null ? null : UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * INSERT OR REPLACE keyed on `id` covers both a new claim and an update of an existing one. A
     * null public trust is stored as NULL.
     */
    void saveClaim(Claim c) {
        db.update("INSERT OR REPLACE INTO claims_claims "
                        + "(id, owner, name, world, min_x, min_y, min_z, max_x, max_z, "
                        + "created, flags, greeting, farewell, public_trust) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                c.id(), c.owner() == null ? null : c.owner().toString(), c.name(), c.worldName(),
                c.minX(), c.minY(), c.minZ(), c.maxX(), c.maxZ(), c.created(),
                c.serializeFlags(), c.greeting(), c.farewell(),
                c.publicTrust() == null ? null : c.publicTrust().key());
    }

    /**
     * Trust and ban rows for the id are removed as well, so no orphaned entries stay behind after
     * the claim row is gone.
     */
    void deleteClaim(int id) {
        db.update("DELETE FROM claims_claims WHERE id = ?", id);
        db.update("DELETE FROM claims_trust WHERE claim_id = ?", id);
        db.update("DELETE FROM claims_bans WHERE claim_id = ?", id);
    }

    /**
     * A null level means "remove this entry". Otherwise the composite key (claim_id, uuid) makes
     * the replace overwrite any earlier level for that player.
     */
    void saveTrust(int claimId, UUID uuid, TrustLevel level) {
        if (level == null) {
            db.update("DELETE FROM claims_trust WHERE claim_id = ? AND uuid = ?", claimId, uuid.toString());
        } else {
            db.update("INSERT OR REPLACE INTO claims_trust (claim_id, uuid, level) VALUES (?, ?, ?)",
                    claimId, uuid.toString(), level.key());
        }
    }

    void clearTrust(int claimId) {
        db.update("DELETE FROM claims_trust WHERE claim_id = ?", claimId);
    }

    /**
     * INSERT OR IGNORE makes banning an already-banned player a no-op on the existing (claim_id,
     * uuid) row.
     */
    void saveBan(int claimId, UUID uuid, boolean banned) {
        if (banned) {
            db.update("INSERT OR IGNORE INTO claims_bans (claim_id, uuid) VALUES (?, ?)",
                    claimId, uuid.toString());
        } else {
            db.update("DELETE FROM claims_bans WHERE claim_id = ? AND uuid = ?", claimId, uuid.toString());
        }
    }

    /**
     * The uuid is the primary key, so each call overwrites that player's previous name, block
     * total and last-seen value.
     */
    void savePlayer(PlayerClaimData data) {
        db.update("INSERT OR REPLACE INTO claims_players (uuid, name, blocks, last_seen) VALUES (?, ?, ?, ?)",
                data.uuid.toString(), data.name, data.blocks, data.lastSeen);
    }
}
