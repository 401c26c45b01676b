/*
 * Keeps the anti-alt data in one SQLite file across six tables (players, IPs, account links,
 * whitelist, detections, sessions) and exposes it only through futures. Each public method wraps
 * its SQL in a lambda given to query(), which runs it against a single connection opened lazily on
 * first use. Operations made of several statements, such as recordLogin, recordQuit and the
 * deletes, run as one task, so no other storage work lands between their reads and writes. Rows
 * become PlayerRecord and IpRecord values through toPlayer/toIp and go back through
 * writePlayer/writeIp, with times as epoch milliseconds and lists as comma-joined text. close()
 * has to come last, since the stopped executor refuses later tasks.
 */
package com.obrelio.data;

import com.obrelio.ObreLio;

import java.lang.reflect.RecordComponent;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.stream.Stream;

/**
 * The plug-in's SQLite storage. Every statement runs on one storage thread, in the order it was
 * handed in; the futures complete on a pool of their own, so a callback may wait on another
 * storage future.
 */
public class StorageManager {
    
    /** One play session of an account on an IP; the end is null while the session is open. */
    public record Session(UUID uuid, String ip, Instant start, Instant end) {}
    
    /**
     * A unit of work given the shared connection; any exception it throws is logged by query() and
     * fails the returned future.
     */
    private interface Query<T> {
        T run(Connection connection) throws Exception;
    }
    
    /**
     * Maps the ResultSet's current row to one value; list() calls it once per row and moves the
     * cursor itself, so an implementation must not call next().
     */
    private interface Row<T> {
        T read(ResultSet rs) throws SQLException;
    }
    
    /**
     * Run by connection() each time the database is opened; IF NOT EXISTS leaves an existing
     * file's tables and data untouched. writePlayer and writeIp insert by position, so the column
     * order here must match their parameter order, and links are keyed by the ordered pair that
     * pair() produces.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS players (uuid TEXT PRIMARY KEY, username TEXT NOT NULL, first_seen INTEGER, last_seen INTEGER, "
            + "total_logins INTEGER, total_playtime INTEGER, known_ips TEXT, username_history TEXT, risk_score REAL, flagged INTEGER, notes TEXT)",
        "CREATE TABLE IF NOT EXISTS ips (ip TEXT PRIMARY KEY, uuids TEXT, first_seen INTEGER, last_seen INTEGER, login_count INTEGER)",
        "CREATE TABLE IF NOT EXISTS links (uuid_a TEXT, uuid_b TEXT, source TEXT, confidence REAL, confirmed INTEGER, PRIMARY KEY (uuid_a, uuid_b))",
        "CREATE TABLE IF NOT EXISTS whitelist (uuid TEXT PRIMARY KEY)",
        "CREATE TABLE IF NOT EXISTS detections (id INTEGER PRIMARY KEY, uuid TEXT, type TEXT, details TEXT, score REAL, action TEXT, detected_at INTEGER)",
        "CREATE TABLE IF NOT EXISTS sessions (id INTEGER PRIMARY KEY, uuid TEXT, ip TEXT, start_time INTEGER, end_time INTEGER)"
    };
    
    private final ObreLio plugin;
    private final Path databasePath;
    /**
     * With a single thread the connection is used by one task at a time, in submission order; the
     * thread is a daemon, so it cannot keep the JVM alive.
     */
    private final ExecutorService database = Executors.newSingleThreadExecutor(r -> daemon(r, "ObreLio-Storage"));
    /**
     * The returned futures complete on these threads, which keeps callers' dependent stages off
     * the storage thread.
     */
    private final ExecutorService callbacks = Executors.newCachedThreadPool(r -> daemon(r, "ObreLio-Storage-Callback"));
    /**
     * Null until the first task runs; set and used on the storage thread, and closed by close()
     * after that executor has been shut down and awaited.
     */
    private Connection connection;
    
    public StorageManager(ObreLio plugin, Path databasePath) {
        this.plugin = plugin;
        this.databasePath = databasePath;
    }
    
    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
    
    /**
     * The task's exception is logged at SEVERE and rethrown wrapped in CompletionException, so
     * join() on the result throws CompletionException with the original cause. The empty
     * whenCompleteAsync passes the same result or error through, but completes the returned future
     * on a callbacks thread. Without it, non-async stages attached by callers could run on the
     * storage thread, and such a stage joining another storage future would wait on a task queued
     * behind itself.
     */
    private <T> CompletableFuture<T> query(Query<T> query) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return query.run(connection());
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Storage error", e);
                throw new CompletionException(e);
            }
        }, database).whenCompleteAsync((result, error) -> {}, callbacks);
    }
    
    /**
     * For a single statement with no result; the future completes with null.
     */
    private CompletableFuture<Void> execute(String sql, Object... params) {
        return query(c -> {
            update(c, sql, params);
            return null;
        });
    }
    
    /** Opens the database on first use and creates its tables if absent. */
    private Connection connection() throws SQLException {
        // No locking is needed here, because only tasks on the storage thread reach this method.
        if (connection == null) {
            // The path goes straight into the jdbc:sqlite: URL, so the SQLite JDBC driver has to
            // be on the class path.
            connection = DriverManager.getConnection("jdbc:sqlite:" + databasePath);
            try (Statement statement = connection.createStatement()) {
                for (String sql : SCHEMA) {
                    statement.execute(sql);
                }
            }
        }
        return connection;
    }
    
    /**
     * Binds params to the ? marks in order through setObject, shifting by one because JDBC indexes
     * start at 1; the caller owns the returned statement and must close it.
     */
    private static PreparedStatement prepare(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement statement = c.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
    
    private static void update(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(c, sql, params)) {
            statement.executeUpdate();
        }
    }
    
    /**
     * Reads every row before returning and closes both the statement and the result set; no match
     * gives an empty list, never null.
     */
    private static <T> List<T> list(Connection c, String sql, Row<T> row, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(c, sql, params); ResultSet rs = statement.executeQuery()) {
            List<T> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(row.read(rs));
            }
            return rows;
        }
    }
    
    /**
     * Keys are column labels, so an AS alias such as account becomes the key; LinkedHashMap keeps
     * the SELECT order.
     */
    private static Map<String, Object> columns(ResultSet rs) throws SQLException {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
            row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
        }
        return row;
    }
    
    private static List<String> split(String joined) {
        return joined == null || joined.isEmpty() ? List.of() : List.of(joined.split(","));
    }
    
    /**
     * A SQL NULL in a numeric column reads as 0 through getLong/getInt, so a missing time would
     * come back as the epoch rather than null.
     */
    private static PlayerRecord toPlayer(ResultSet rs) throws SQLException {
        return new PlayerRecord(UUID.fromString(rs.getString("uuid")), rs.getString("username"),
            Instant.ofEpochMilli(rs.getLong("first_seen")), Instant.ofEpochMilli(rs.getLong("last_seen")),
            rs.getInt("total_logins"), rs.getInt("total_playtime"), split(rs.getString("known_ips")),
            split(rs.getString("username_history")), rs.getDouble("risk_score"), rs.getBoolean("flagged"), rs.getString("notes"));
    }
    
    private static IpRecord toIp(ResultSet rs) throws SQLException {
        return new IpRecord(rs.getString("ip"), split(rs.getString("uuids")), Instant.ofEpochMilli(rs.getLong("first_seen")),
            Instant.ofEpochMilli(rs.getLong("last_seen")), rs.getInt("login_count"));
    }
    
    /**
     * uuid is the primary key, so at most one row matches; findFirst gives empty when the player
     * is unknown.
     */
    private static Optional<PlayerRecord> readPlayer(Connection c, UUID uuid) throws SQLException {
        return list(c, "SELECT * FROM players WHERE uuid = ?", StorageManager::toPlayer, uuid.toString()).stream().findFirst();
    }
    
    /**
     * The 11 values follow the players column order; REPLACE overwrites the whole row, so every
     * field comes from the full record passed in. Lists are joined with commas and split on every
     * comma, so their items are expected to hold none.
     */
    private static void writePlayer(Connection c, PlayerRecord r) throws SQLException {
        update(c, "INSERT OR REPLACE INTO players VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", r.uuid().toString(), r.username(),
            r.firstSeen().toEpochMilli(), r.lastSeen().toEpochMilli(), r.totalLogins(), r.totalPlaytime(),
            String.join(",", r.knownIps()), String.join(",", r.usernameHistory()), r.riskScore(), r.flagged(), r.notes());
    }
    
    /**
     * Same pattern for ips: five values in column order, with the UUID list comma-joined.
     */
    private static void writeIp(Connection c, IpRecord r) throws SQLException {
        update(c, "INSERT OR REPLACE INTO ips VALUES (?, ?, ?, ?, ?)", r.ip(), String.join(",", r.uuids()),
            r.firstSeen().toEpochMilli(), r.lastSeen().toEpochMilli(), r.loginCount());
    }
    
    /** A link is stored once per pair, with the smaller UUID first, whichever order it is given in. */
    private static Object[] pair(UUID a, UUID b) {
        // pair(x, y) and pair(y, x) return the same array, because both compare the UUIDs' text;
        // equal UUIDs give the same value twice.
        return a.toString().compareTo(b.toString()) <= 0 ? new Object[] {a.toString(), b.toString()} : new Object[] {b.toString(), a.toString()};
    }
    
    /**
     * Blocks the caller until the storage thread has opened the file and created the tables,
     * because even a no-op task calls connection() first; a failure to open is thrown from join()
     * as CompletionException.
     */
    public void initializeDatabase() {
        flushAllRecords().join();
    }
    
    /** Completes once every write handed in so far is on disk. */
    public CompletableFuture<Void> flushAllRecords() {
        // Queues a no-op task; the single storage thread runs tasks in order, so this one finishes
        // only after every earlier one.
        return query(c -> null);
    }
    
    public void close() {
        // Order matters. shutdown() stops new tasks while queued ones keep running, and
        // awaitTermination waits up to 10 seconds for them before the connection is closed.
        // callbacks shuts down last, so the futures of those final tasks can still complete. An
        // interruption or close error is logged, not thrown.
        database.shutdown();
        try {
            database.awaitTermination(10, TimeUnit.SECONDS);
            if (connection != null) {
                connection.close();
            }
        } catch (InterruptedException | SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Could not close the database", e);
        }
        callbacks.shutdown();
    }
    
    /** Records a join: the player's record, the IP's record and a new session. Gives the IP's record. */
    public CompletableFuture<IpRecord> recordLogin(UUID uuid, String username, String ip, int maxIps, int maxUsernames) {
        // Everything below runs as one task, so no other storage work can slip between reading a
        // record and writing it back.
        return query(c -> {
            // A known player's record goes through withIp and withUsername with the given caps; an
            // unknown player is created by PlayerRecord.create from this name and IP.
            writePlayer(c, readPlayer(c, uuid).map(r -> r.withIp(ip, maxIps).withUsername(username, maxUsernames))
                .orElseGet(() -> PlayerRecord.create(uuid, username, ip)));
            // A known IP's record goes through withUuid; a new IP starts with this UUID as its
            // only entry and 1 passed as the count.
            IpRecord ipRecord = list(c, "SELECT * FROM ips WHERE ip = ?", StorageManager::toIp, ip).stream().findFirst()
                .map(r -> r.withUuid(uuid.toString()))
                .orElseGet(() -> IpRecord.create(ip).withUuids(List.of(uuid.toString()), 1));
            writeIp(c, ipRecord);
            // end_time stays NULL, which marks the session as open for recordQuit; the start time
            // is read when the task runs, not when recordLogin was called.
            update(c, "INSERT INTO sessions (uuid, ip, start_time) VALUES (?, ?, ?)", uuid.toString(), ip, System.currentTimeMillis());
            return ipRecord;
        });
    }
    
    /** Ends the player's open session and adds its length to the playtime. */
    public CompletableFuture<Void> recordQuit(UUID uuid) {
        return query(c -> {
            // Read on the storage thread, so the session's length counts up to when this task
            // runs.
            long now = System.currentTimeMillis();
            // LIMIT 1 on the highest id means the loop runs at most once. It ends only the latest
            // open session and does nothing when none is open.
            for (long[] session : list(c, "SELECT id, start_time FROM sessions WHERE uuid = ? AND end_time IS NULL ORDER BY id DESC LIMIT 1",
                    rs -> new long[] {rs.getLong(1), rs.getLong(2)}, uuid.toString())) {
                update(c, "UPDATE sessions SET end_time = ? WHERE id = ?", now, session[0]);
                // Seconds are truncated: a start at 1,000,000 ms ended at 1,125,500 ms gives
                // 125,500 / 1000 = 125 seconds.
                updatePlayer(c, uuid, r -> r.withUpdatedPlaytime((int) ((now - session[1]) / 1000)));
            }
            return null;
        });
    }
    
    /**
     * Read-modify-write; when no record exists the change is never applied and nothing is written.
     */
    private static void updatePlayer(Connection c, UUID uuid, UnaryOperator<PlayerRecord> change) throws SQLException {
        Optional<PlayerRecord> record = readPlayer(c, uuid);
        if (record.isPresent()) {
            writePlayer(c, change.apply(record.get()));
        }
    }
    
    private CompletableFuture<Void> updateRecord(UUID uuid, UnaryOperator<PlayerRecord> change) {
        // Read and write share one task, so two updates to the same player applied back to back
        // cannot lose each other's change.
        return query(c -> {
            updatePlayer(c, uuid, change);
            return null;
        });
    }
    
    /** Keeps a new risk score on the record, and flags it when asked to. */
    public CompletableFuture<Void> updateRiskScore(UUID uuid, double riskScore, boolean flag) {
        // With flag false only the score changes, so a record flagged earlier stays flagged.
        return updateRecord(uuid, r -> flag ? r.withRiskScore(riskScore).withFlagged(true) : r.withRiskScore(riskScore));
    }
    
    public CompletableFuture<Void> addNote(UUID uuid, String note) {
        // Does nothing for a player with no record.
        return updateRecord(uuid, r -> r.withNotes(note));
    }
    
    public CompletableFuture<Optional<PlayerRecord>> getPlayerRecord(UUID uuid) {
        return query(c -> readPlayer(c, uuid));
    }
    
    /** The records whose current name or name history holds the name, whatever its case. */
    public CompletableFuture<List<PlayerRecord>> getPlayersWithUsername(String username) {
        // Wrapping both sides in commas makes the history match whole names only: a history
        // "Abc,def" becomes ",abc,def,", which holds ",def," but not ",de,".
        return query(c -> list(c, "SELECT * FROM players WHERE lower(username) = lower(?) "
            + "OR instr(',' || lower(username_history) || ',', ',' || lower(?) || ',') > 0", StorageManager::toPlayer, username, username));
    }
    
    public CompletableFuture<List<UUID>> getUuidsForIp(String ip) {
        // An unknown IP gives an empty list; an entry that is not a valid UUID makes
        // UUID.fromString throw inside the task, which fails the future.
        return query(c -> list(c, "SELECT uuids FROM ips WHERE ip = ?", rs -> split(rs.getString(1)), ip).stream()
            .flatMap(List::stream).map(UUID::fromString).toList());
    }
    
    /** The accounts linked to this one, in either direction, oldest link first. */
    public CompletableFuture<List<UUID>> getLinkedAccounts(UUID uuid) {
        String id = uuid.toString();
        // The CASE picks whichever side is not this account. rowid grows with each new row, and
        // saveAltLink's upsert updates a row in place, so a replaced link keeps its place in the
        // order.
        return query(c -> list(c, "SELECT CASE WHEN uuid_a = ? THEN uuid_b ELSE uuid_a END FROM links WHERE uuid_a = ? OR uuid_b = ? ORDER BY rowid",
            rs -> UUID.fromString(rs.getString(1)), id, id, id));
    }
    
    /** One link per pair; a manual link is confirmed and replaces a detected one, which is never stored over a manual one. */
    public CompletableFuture<Void> saveAltLink(UUID a, UUID b, String source, double confidence) {
        Object[] pair = pair(a, b);
        // The confirmed value is bound as "manual".equals(source), and the conflict clause updates
        // only when that value is set. For example, an existing ip link at 0.6 stays at 0.6 after
        // a second ip detection at 0.8, but a manual link replaces the source and confidence and
        // sets confirmed to 1. A detected link never changes an existing row of its pair, manual
        // or not.
        return execute("INSERT INTO links VALUES (?, ?, ?, ?, ?) ON CONFLICT (uuid_a, uuid_b) DO UPDATE SET source = excluded.source, "
            + "confidence = excluded.confidence, confirmed = 1 WHERE excluded.confirmed = 1", pair[0], pair[1], source, confidence, "manual".equals(source));
    }
    
    public CompletableFuture<Void> removeLink(UUID a, UUID b) {
        Object[] pair = pair(a, b);
        // pair() puts the UUIDs in stored order, so either argument order finds the row; a missing
        // link deletes nothing.
        return execute("DELETE FROM links WHERE uuid_a = ? AND uuid_b = ?", pair[0], pair[1]);
    }
    
    /** Confirms the unconfirmed links that involve either account. */
    public CompletableFuture<Void> confirmLink(UUID a, UUID b) {
        // Not limited to the a–b pair: confirmLink(a, b) also confirms an unconfirmed link between
        // a and some third account. Source and confidence stay as they are.
        return execute("UPDATE links SET confirmed = 1 WHERE confirmed = 0 AND (uuid_a IN (?, ?) OR uuid_b IN (?, ?))",
            a.toString(), b.toString(), a.toString(), b.toString());
    }
    
    public CompletableFuture<Void> addToWhitelist(UUID uuid) {
        // OR IGNORE turns a repeated add into a no-op instead of a primary-key error.
        return execute("INSERT OR IGNORE INTO whitelist VALUES (?)", uuid.toString());
    }
    
    public CompletableFuture<Void> removeFromWhitelist(UUID uuid) {
        return execute("DELETE FROM whitelist WHERE uuid = ?", uuid.toString());
    }
    
    public CompletableFuture<Boolean> isWhitelisted(UUID uuid) {
        // Any matching row maps to true; only whether the list is empty is used.
        return query(c -> !list(c, "SELECT 1 FROM whitelist WHERE uuid = ?", rs -> true, uuid.toString()).isEmpty());
    }
    
    public CompletableFuture<Void> saveDetection(UUID uuid, String type, String detailsJson, double score, String action) {
        // detected_at is read on the calling thread when saveDetection is called, not when the
        // write runs.
        return execute("INSERT INTO detections (uuid, type, details, score, action, detected_at) VALUES (?, ?, ?, ?, ?, ?)",
            uuid.toString(), type, detailsJson, score, action, System.currentTimeMillis());
    }
    
    /** The sessions of these accounts that started at or after the given time, oldest first. */
    public CompletableFuture<List<Session>> getSessions(Collection<UUID> uuids, Instant since) {
        // One ? per account: two UUIDs give "?, ?", and params becomes [uuid1, uuid2,
        // sinceMillis], with since last because its ? follows the IN list.
        String marks = String.join(", ", Collections.nCopies(uuids.size(), "?"));
        Object[] params = Stream.concat(uuids.stream().map(UUID::toString), Stream.of(since.toEpochMilli())).toArray();
        // end_time is checked through getObject because getLong would turn a NULL into 0, so an
        // open session gets a null end rather than the epoch; sessions with equal start times fall
        // back to id order.
        return query(c -> list(c, "SELECT uuid, ip, start_time, end_time FROM sessions WHERE uuid IN (" + marks + ") AND start_time >= ? "
            + "ORDER BY start_time, id", rs -> new Session(UUID.fromString(rs.getString(1)), rs.getString(2), Instant.ofEpochMilli(rs.getLong(3)),
            rs.getObject(4) == null ? null : Instant.ofEpochMilli(rs.getLong(4))), params));
    }
    
    /** Deletes the player's record, IP entries, links and sessions. */
    private static void deletePlayer(Connection c, String uuid) throws SQLException {
        // instr only narrows the candidates by substring; the exact comparison on the next line
        // decides which entry is removed.
        for (IpRecord ip : list(c, "SELECT * FROM ips WHERE instr(uuids, ?) > 0", StorageManager::toIp, uuid)) {
            List<String> rest = ip.uuids().stream().filter(other -> !other.equals(uuid)).toList();
            // When this was the IP's last account, the IP row is deleted instead of being
            // rewritten with an empty list.
            if (rest.isEmpty()) {
                update(c, "DELETE FROM ips WHERE ip = ?", ip.ip());
            } else {
                // withUuids gets the remaining list and its size, the same pairing recordLogin
                // uses for a new IP (one UUID, 1).
                writeIp(c, ip.withUuids(rest, rest.size()));
            }
        }
        // Detections and the whitelist entry are not touched here: purgePlayer removes them
        // itself, while pruneInactiveRecords keeps them.
        update(c, "DELETE FROM players WHERE uuid = ?", uuid);
        // A link goes whichever side of the pair the player is on.
        update(c, "DELETE FROM links WHERE uuid_a = ? OR uuid_b = ?", uuid, uuid);
        update(c, "DELETE FROM sessions WHERE uuid = ?", uuid);
    }
    
    /** Deletes everything stored for the player. */
    public CompletableFuture<Void> purgePlayer(UUID uuid) {
        // One task, so all of the player's rows go together with no other storage work in between.
        return query(c -> {
            deletePlayer(c, uuid.toString());
            update(c, "DELETE FROM detections WHERE uuid = ?", uuid.toString());
            update(c, "DELETE FROM whitelist WHERE uuid = ?", uuid.toString());
            return null;
        });
    }
    
    /** Deletes the players not seen for more than the given number of days. */
    public CompletableFuture<Void> pruneInactiveRecords(int days) {
        return query(c -> {
            // The cutoff is computed in long arithmetic because of the L literal: 30 days is 30 ×
            // 86,400,000 = 2,592,000,000 ms, which is beyond the int range. A NULL last_seen never
            // compares as smaller, so such a row would be kept.
            List<String> inactive = list(c, "SELECT uuid FROM players WHERE last_seen < ?", rs -> rs.getString(1),
                System.currentTimeMillis() - days * 86_400_000L);
            // list() has already read every UUID and closed its result set before any delete runs.
            for (String uuid : inactive) {
                deletePlayer(c, uuid);
            }
            if (!inactive.isEmpty()) {
                plugin.getLogger().info("Pruned " + inactive.size() + " inactive player records");
            }
            return null;
        });
    }
    
    public CompletableFuture<List<Map<String, Object>>> getDetectionStats() {
        return query(c -> {
            // Each COUNT(*) returns exactly one row, so get(0) exists even on empty tables. The
            // result is a one-element list holding a map with total_links, auto_bans and flagged
            // in that order; auto_bans counts detections whose action is "auto_ban".
            Map<String, Object> stats = new LinkedHashMap<>();
            stats.put("total_links", list(c, "SELECT COUNT(*) FROM links", rs -> rs.getInt(1)).get(0));
            stats.put("auto_bans", list(c, "SELECT COUNT(*) FROM detections WHERE action = ?", rs -> rs.getInt(1), "auto_ban").get(0));
            stats.put("flagged", list(c, "SELECT COUNT(*) FROM players WHERE flagged = 1", rs -> rs.getInt(1)).get(0));
            return List.of(stats);
        });
    }
    
    /** The record's fields, its links and its detections. */
    public CompletableFuture<Map<String, Object>> getPlayerExportData(UUID uuid) {
        String id = uuid.toString();
        return query(c -> {
            Map<String, Object> data = new LinkedHashMap<>();
            Optional<PlayerRecord> record = readPlayer(c, uuid);
            if (record.isPresent()) {
                // Each PlayerRecord component is added under its own name, in declaration order,
                // with the accessor's raw value. A reflection error fails the future, and an
                // unknown player yields only the links and detections keys.
                for (RecordComponent field : PlayerRecord.class.getRecordComponents()) {
                    data.put(field.getName(), field.getAccessor().invoke(record.get()));
                }
            }
            // Each link becomes a map with the keys account (the other side of the pair), source,
            // confidence and confirmed, oldest first.
            data.put("links", list(c, "SELECT CASE WHEN uuid_a = ? THEN uuid_b ELSE uuid_a END AS account, source, confidence, confirmed "
                + "FROM links WHERE uuid_a = ? OR uuid_b = ? ORDER BY rowid", StorageManager::columns, id, id, id));
            // Detections in insertion order, each as a map of its five columns.
            data.put("detections", list(c, "SELECT type, details, score, action, detected_at FROM detections WHERE uuid = ? ORDER BY id",
                StorageManager::columns, id));
            return data;
        });
    }
}
