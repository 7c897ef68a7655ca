package com.norsaria.modules.stacker;

import com.norsaria.database.Database;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.entity.EntityType;

/** Persists spawner stacks (world/x/y/z, type, amount) in the {@code Database}. */
final class SpawnerStorage {

    private final Database db;

    SpawnerStorage(Database db) {
        this.db = db;
    }

    /** Creates the table if it does not exist. */
    void init() {
        // The primary key allows one row per block position, which is what lets save replace
        // instead of duplicate.
        db.createTable("CREATE TABLE IF NOT EXISTS stacker_spawners ("
                + "world TEXT NOT NULL, x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, "
                + "type TEXT NOT NULL, amount INTEGER NOT NULL, "
                + "PRIMARY KEY (world, x, y, z))");
    }

    /** Loads every persisted spawner stack; rows with unknown types are skipped. */
    List<SpawnerData> loadAll() {
        List<SpawnerData> rows = db.query("SELECT world, x, y, z, type, amount FROM stacker_spawners", rs -> {
            EntityType type;
            try {
                // Rows are written with the enum's name(), but upper-casing here also accepts
                // lower-case values in the table; an unknown name makes valueOf throw.
                type = EntityType.valueOf(rs.getString("type").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException invalid) {
                return null; // unknown entity type — drop the row
            }
            return new SpawnerData(
                    new SpawnerData.Pos(rs.getString("world"), rs.getInt("x"), rs.getInt("y"), rs.getInt("z")),
                    type, rs.getInt("amount"));
        });
        // The row mapper returns null for skipped rows, so nulls must be removed here; the list
        // returned is unmodifiable.
        return rows.stream().filter(Objects::nonNull).toList();
    }

    /** Inserts or replaces a stack row. */
    void save(SpawnerData data) {
        SpawnerData.Pos pos = data.pos();
        // A row at the same world/x/y/z is overwritten, so both type and amount come from the
        // latest call.
        db.update("INSERT OR REPLACE INTO stacker_spawners (world, x, y, z, type, amount) VALUES (?, ?, ?, ?, ?, ?)",
                pos.world(), pos.x(), pos.y(), pos.z(), data.type().name(), data.amount());
    }

    /** Removes the stack row at {@code pos} (no-op if absent). */
    void delete(SpawnerData.Pos pos) {
        db.update("DELETE FROM stacker_spawners WHERE world = ? AND x = ? AND y = ? AND z = ?",
                pos.world(), pos.x(), pos.y(), pos.z());
    }
}
