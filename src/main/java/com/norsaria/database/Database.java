package com.norsaria.database;

import com.norsaria.NorsaRia;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * The plugin's SQLite database ({@code database.db} in the data folder).
 *
 * <p>One connection, used by one worker thread. Every call, async or not, runs on that worker
 * in submission order, so a read always sees the writes queued before it. The blocking calls
 * wait for their turn; called from the worker itself (inside a future's callback) they run at
 * once. Errors are logged and give an empty list or 0 rows.
 */
public final class Database {

    /** Maps the current row of a result set; may return null (e.g. loaders that only fill a map). */
    @FunctionalInterface
    public interface Mapper<T> {
        T map(ResultSet rs) throws SQLException;
    }

    private final NorsaRia plugin;
    private final ExecutorService worker;
    private volatile Thread workerThread;
    private Connection connection;

    public Database(NorsaRia plugin) {
        this.plugin = plugin;
        this.worker = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "NorsaRia-Database");
            thread.setDaemon(true);
            workerThread = thread;
            return thread;
        });
    }

    /** Opens (and creates) the database file. */
    public void connect() throws Exception {
        File folder = plugin.getDataFolder();
        //noinspection ResultOfMethodCallIgnored
        folder.mkdirs();
        Class.forName("org.sqlite.JDBC");
        connection = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "database.db").getAbsolutePath());
    }

    /** Waits for every queued write, then closes the connection. */
    public void close() {
        worker.shutdown();
        try {
            if (!worker.awaitTermination(30, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Database writes still pending after 30 s; closing anyway.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            if (connection != null) connection.close();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Could not close the database", e);
        }
    }

    /** Runs a schema statement (CREATE TABLE / CREATE INDEX) and waits for it. */
    public void createTable(String sql) {
        updateSync(sql);
    }

    /** Runs a query and waits for its rows. */
    public <T> List<T> query(String sql, Mapper<T> mapper, Object... params) {
        return sync(sql, () -> read(sql, mapper, params), new ArrayList<>());
    }

    /** Runs a query on the worker; the future completes there with the rows. */
    public <T> CompletableFuture<List<T>> queryAsync(String sql, Mapper<T> mapper, Object... params) {
        return async(sql, () -> read(sql, mapper, params), new ArrayList<>());
    }

    /** Queues a write; the future completes with the number of rows changed. */
    public CompletableFuture<Integer> update(String sql, Object... params) {
        return async(sql, () -> write(sql, params), 0);
    }

    /** Runs a write after every queued one and returns the number of rows changed. */
    public int updateSync(String sql, Object... params) {
        return sync(sql, () -> write(sql, params), 0);
    }

    private <T> List<T> read(String sql, Mapper<T> mapper, Object[] params) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet rs = statement.executeQuery()) {
                List<T> rows = new ArrayList<>();
                while (rs.next()) rows.add(mapper.map(rs));
                return rows;
            }
        }
    }

    private int write(String sql, Object[] params) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            return statement.executeUpdate();
        }
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }

    private <T> T sync(String sql, Callable<T> task, T fallback) {
        if (Thread.currentThread() == workerThread) return run(sql, task, fallback);
        try {
            return worker.submit(() -> run(sql, task, fallback)).get();
        } catch (RejectedExecutionException e) {
            // After close() the worker is gone; the caller still gets an answer.
            return fallback;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return fallback;
        } catch (ExecutionException e) {
            plugin.getLogger().log(Level.SEVERE, "Database task failed: " + sql, e.getCause());
            return fallback;
        }
    }

    private <T> CompletableFuture<T> async(String sql, Callable<T> task, T fallback) {
        try {
            return CompletableFuture.supplyAsync(() -> run(sql, task, fallback), worker);
        } catch (RejectedExecutionException e) {
            return CompletableFuture.completedFuture(fallback);
        }
    }

    private <T> T run(String sql, Callable<T> task, T fallback) {
        try {
            return task.call();
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Database error in: " + sql, e);
            return fallback;
        }
    }
}
