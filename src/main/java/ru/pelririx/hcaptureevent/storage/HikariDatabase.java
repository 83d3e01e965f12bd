/*
 * Keeps zone capture results, per-zone win counts and per-zone access lists in MySQL or a local
 * SQLite file through a Hikari pool, and mirrors all three in concurrent maps that the plain
 * getters read without touching the database. Every write is appended to one future chain that
 * runs on a single daemon thread, so writes reach the database one at a time in the order they
 * were submitted. Each write updates its cache map only after its transaction commits. The async
 * getters chain onto the same queue, so they see every write queued before the call. init must run
 * before any write, because it creates the pool and the first queue stage, and close waits for the
 * queue to drain.
 */
package ru.pelririx.hcaptureevent.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hcaptureevent.config.Config;

/**
 * Реализация единого хранилища плагина через Hikari.
 * Для изменений используется очередь, а все чтения выполняются из in-memory кеша.
 */
public final class HikariDatabase {

    private final JavaPlugin plugin;
    private final Config config;
    /**
     * One thread runs every database task, so queued stages never overlap; as a daemon it does not
     * keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "hCaptureEvent-Database");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Cache of capture_zones, keyed by the lowercased zone id that every write path stores.
     */
    private final Map<String, ZoneEntry> zones = new ConcurrentHashMap<>();
    /**
     * Per zone, owners ordered by wins descending, then by name, so place N is index N - 1.
     */
    private final Map<String, List<TopEntry>> topEntries = new ConcurrentHashMap<>();
    /**
     * Access members per lowercased zone id; getAccessMembersAsync hands out copies of these sets.
     */
    private final Map<String, Set<UUID>> accessMembers = new ConcurrentHashMap<>();

    private HikariDataSource dataSource;
    /**
     * Tail of the write queue; it is read and replaced only under this object's lock.
     */
    private CompletableFuture<Void> queue = CompletableFuture.completedFuture(null);

    public HikariDatabase(JavaPlugin plugin, Config config) {
        this.plugin = plugin;
        this.config = config;
    }

    /**
     * Инициализирует подключение и загружает весь кеш базы в память.
     */
    public void init() {
        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setPoolName("hCaptureEvent");
        hikariConfig.setMaximumPoolSize(config.settings_database_poolSize);
        // With a negative timeout Hikari starts without an initial connection check, so an
        // unreachable database shows up later as SQLException from getConnection rather than
        // failing here.
        hikariConfig.setInitializationFailTimeout(-1L);

        if (isMySql()) {
            hikariConfig.setDriverClassName("com.mysql.cj.jdbc.Driver");
            hikariConfig.setJdbcUrl("jdbc:mysql://" + config.settings_database_mysql_host + ":" +
                    config.settings_database_mysql_port + "/" + config.settings_database_mysql_database +
                    "?useSSL=" + config.settings_database_mysql_useSsl +
                    "&characterEncoding=utf8&useUnicode=true&serverTimezone=UTC");
            hikariConfig.setUsername(config.settings_database_mysql_username);
            hikariConfig.setPassword(config.settings_database_mysql_password);
        } else {
            File sqliteFile = new File(plugin.getDataFolder(), "hcapture.db");
            File parent = sqliteFile.getParentFile();
            // The data folder may not exist yet on first start, and SQLite needs the parent folder
            // present to create the file.
            if (parent != null && !parent.exists()) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            hikariConfig.setDriverClassName("org.sqlite.JDBC");
            hikariConfig.setJdbcUrl("jdbc:sqlite:" + sqliteFile.getAbsolutePath());
            // Replaces the configured pool size, so SQLite always uses a single connection.
            hikariConfig.setMaximumPoolSize(1);
        }

        dataSource = new HikariDataSource(hikariConfig);
        // Table creation and cache loading are the first queued task, so later writes and async
        // reads wait for them. If table creation throws, the failure is logged and the chain goes
        // on, so later stages still run.
        queue = CompletableFuture.runAsync(() -> {
            createTables();
            loadCache();
        }, executor).exceptionally(throwable -> {
            plugin.getLogger().log(Level.WARNING, "Не удалось подготовить базу данных.", throwable.getCause());
            return null;
        });
    }

    /**
     * Дожидается завершения очереди записи и закрывает источник данных.
     */
    public void close() {
        // handleAsync runs whether or not the last stage failed, and it runs on the same executor,
        // so the pool is closed only after every queued task. join blocks the caller until that is
        // done.
        currentQueue().handleAsync((ignored, throwable) -> {
            if (dataSource != null && !dataSource.isClosed()) {
                dataSource.close();
            }
            executor.shutdown();
            return null;
        }, executor).join();
    }

    /**
     * Записывает победу зоны в очередь хранения.
     */
    public void recordCapture(String zoneId, String owner, String lastPlayer) {
        // Returns at once; getOwner may still give the old owner until the task commits, while
        // getOwnerAsync waits for it.
        append(() -> recordCaptureSync(zoneId, owner, lastPlayer));
    }

    /**
     * Возвращает владельца зоны из кеша.
     */
    public String getOwner(String zoneId) {
        ZoneEntry entry = zones.get(normalizeZone(zoneId));
        // An unknown zone yields the configured empty value rather than null.
        return entry != null ? entry.owner() : config.settings_emptyValue;
    }

    /**
     * Возвращает владельца зоны после завершения ожидающей очереди записи.
     */
    public CompletableFuture<String> getOwnerAsync(String zoneId) {
        // Waits only for the stages queued at call time; writes appended after this call are not
        // awaited.
        return currentQueue().thenApplyAsync(ignored -> getOwner(zoneId), executor);
    }

    /**
     * Возвращает последнего игрока, который принес победу зоне.
     */
    public String getLastPlayer(String zoneId) {
        ZoneEntry entry = zones.get(normalizeZone(zoneId));
        return entry != null ? entry.lastPlayer() : config.settings_emptyValue;
    }

    /**
     * Возвращает запись рейтинга по месту.
     */
    public TopEntry getTop(String zoneId, int place) {
        // Places are 1-based: place 1 reads index 0, and a place of 0 or beyond the list size
        // gives null.
        if (place < 1) {
            return null;
        }

        List<TopEntry> entries = topEntries.get(normalizeZone(zoneId));
        return entries != null && place <= entries.size() ? entries.get(place - 1) : null;
    }

    /**
     * Возвращает список доступа зоны после завершения ожидающей очереди записи.
     */
    public CompletableFuture<Set<UUID>> getAccessMembersAsync(String zoneId) {
        // Returns a copy, so the caller may change it without touching the cache; a zone with no
        // list gives an empty set.
        return currentQueue().thenApplyAsync(
                ignored -> new HashSet<>(accessMembers.getOrDefault(normalizeZone(zoneId), Set.of())),
                executor);
    }

    /**
     * Полностью заменяет список доступа зоны и ставит запись в очередь.
     */
    public void setAccessMembers(String zoneId, Set<UUID> members) {
        // The set is iterated only when the task runs, so its contents at that moment are what get
        // written.
        append(() -> setAccessMembersSync(zoneId, members));
    }

    /**
     * The lock stops two threads from chaining onto the same tail and dropping one stage. A stage
     * that ends with an unchecked exception makes every stage chained after it complete
     * exceptionally without running.
     */
    private synchronized void append(Runnable runnable) {
        queue = queue.thenRunAsync(runnable, executor);
    }

    /**
     * Synchronized so callers see the tail most recently set by append.
     */
    private synchronized CompletableFuture<Void> currentQueue() {
        return queue;
    }

    private void recordCaptureSync(String zoneId, String owner, String lastPlayer) {
        try (Connection connection = dataSource.getConnection()) {
            // The zone upsert and the win increment commit together; on SQLException nothing is
            // committed, and the cache maps are left unchanged.
            connection.setAutoCommit(false);
            upsertZone(connection, zoneId, owner, lastPlayer);
            incrementWins(connection, zoneId, owner);
            connection.commit();

            zones.put(normalizeZone(zoneId), new ZoneEntry(owner, lastPlayer));
            // This must come after incrementWins, which reads the old list to choose the stored
            // spelling of the owner.
            updateTopCache(zoneId, owner);
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.WARNING, "Не удалось записать победу зоны " + zoneId + " в базу данных.", exception);
        }
    }

    private void setAccessMembersSync(String zoneId, Set<UUID> members) {
        String normalizedZone = normalizeZone(zoneId);

        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);

            // Replacing the list means deleting every row of the zone and inserting the new set;
            // an empty set leaves the zone with no rows and an empty cached set.
            try (PreparedStatement delete = connection.prepareStatement(
                    "DELETE FROM capture_access_members WHERE zone_id = ?")) {
                delete.setString(1, normalizedZone);
                delete.executeUpdate();
            }

            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO capture_access_members(zone_id, member_uuid) VALUES(?, ?)")) {
                for (UUID member : members) {
                    insert.setString(1, normalizedZone);
                    insert.setString(2, member.toString());
                    insert.addBatch();
                }

                insert.executeBatch();
            }

            connection.commit();
            // The stored copy keeps later changes to the caller's set out of the cache.
            accessMembers.put(normalizedZone, new HashSet<>(members));
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.WARNING, "Не удалось сохранить members зоны " + zoneId + " в базу данных.", exception);
        }
    }

    /**
     * CREATE TABLE IF NOT EXISTS lets this run on every start against an existing database.
     */
    private void createTables() {
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {
            statement.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS capture_zones (" +
                    "zone_id VARCHAR(64) PRIMARY KEY, " +
                    "owner VARCHAR(128) NOT NULL, " +
                    "last_player VARCHAR(64) NOT NULL)");

            statement.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS capture_wins (" +
                    "zone_id VARCHAR(64) NOT NULL, " +
                    "owner VARCHAR(128) NOT NULL, " +
                    "wins INT NOT NULL, " +
                    "PRIMARY KEY(zone_id, owner))");

            statement.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS capture_access_members (" +
                    "zone_id VARCHAR(64) NOT NULL, " +
                    "member_uuid VARCHAR(36) NOT NULL, " +
                    "PRIMARY KEY(zone_id, member_uuid))");
        } catch (SQLException exception) {
            // The unchecked exception ends the init stage before loadCache, so the cache stays
            // empty.
            throw new IllegalStateException("Не удалось создать таблицы базы данных.", exception);
        }
    }

    private void loadCache() {
        // The maps are cleared first; if a later query throws, the maps loaded before it keep
        // their rows and the rest stay empty.
        zones.clear();
        topEntries.clear();
        accessMembers.clear();

        try (Connection connection = dataSource.getConnection()) {
            loadZones(connection);
            loadTop(connection);
            loadAccessMembers(connection);
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.WARNING, "Не удалось загрузить кеш базы данных.", exception);
        }
    }

    private void loadZones(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT zone_id, owner, last_player FROM capture_zones");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                zones.put(resultSet.getString("zone_id"), new ZoneEntry(
                        resultSet.getString("owner"),
                        resultSet.getString("last_player")));
            }
        }
    }

    private void loadTop(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT zone_id, owner, wins FROM capture_wins ORDER BY zone_id ASC, wins DESC, owner ASC");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                String zoneId = resultSet.getString("zone_id");
                topEntries.computeIfAbsent(zoneId, ignored -> new ArrayList<>())
                        .add(new TopEntry(resultSet.getString("owner"), resultSet.getInt("wins")));
            }
        }
    }

    private void loadAccessMembers(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT zone_id, member_uuid FROM capture_access_members");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                // Rows whose text is not a valid UUID are skipped instead of aborting the load.
                UUID uuid = parseUuid(resultSet.getString("member_uuid"));
                if (uuid == null) {
                    continue;
                }

                accessMembers.computeIfAbsent(resultSet.getString("zone_id"), ignored -> ConcurrentHashMap.newKeySet())
                        .add(uuid);
            }
        }
    }

    /**
     * Uses only an UPDATE followed by an INSERT, statements that both MySQL and SQLite accept. The
     * INSERT runs only when no row matched the update.
     */
    private void upsertZone(Connection connection, String zoneId, String owner, String lastPlayer) throws SQLException {
        String normalizedZone = normalizeZone(zoneId);

        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE capture_zones SET owner = ?, last_player = ? WHERE zone_id = ?")) {
            update.setString(1, owner);
            update.setString(2, lastPlayer);
            update.setString(3, normalizedZone);
            if (update.executeUpdate() > 0) {
                return;
            }
        }

        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO capture_zones(zone_id, owner, last_player) VALUES(?, ?, ?)")) {
            insert.setString(1, normalizedZone);
            insert.setString(2, owner);
            insert.setString(3, lastPlayer);
            insert.executeUpdate();
        }
    }

    /**
     * For example, zone Castle won by Red: the first time the update matches nothing and a row
     * with 1 win is inserted; the next time the update raises it to 2.
     */
    private void incrementWins(Connection connection, String zoneId, String owner) throws SQLException {
        String normalizedZone = normalizeZone(zoneId);
        // As in the cache, an owner that differs only in case counts under the spelling stored.
        owner = topEntries.getOrDefault(normalizedZone, List.of()).stream().map(TopEntry::name)
                .filter(owner::equalsIgnoreCase).findFirst().orElse(owner);

        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE capture_wins SET wins = wins + 1 WHERE zone_id = ? AND owner = ?")) {
            update.setString(1, normalizedZone);
            update.setString(2, owner);
            if (update.executeUpdate() > 0) {
                return;
            }
        }

        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO capture_wins(zone_id, owner, wins) VALUES(?, ?, 1)")) {
            insert.setString(1, normalizedZone);
            insert.setString(2, owner);
            insert.executeUpdate();
        }
    }

    /**
     * Example: the list [(Blue, 3), (red, 2)] and owner RED match red, giving (red, 3); at 3 wins
     * each, Blue sorts first by name. The list is rebuilt and put back rather than edited in
     * place, so a reader never sees a half-changed list.
     */
    private void updateTopCache(String zoneId, String owner) {
        String normalizedZone = normalizeZone(zoneId);
        List<TopEntry> entries = new ArrayList<>(topEntries.getOrDefault(normalizedZone, List.of()));
        boolean updated = false;

        for (int i = 0; i < entries.size(); i++) {
            TopEntry entry = entries.get(i);
            if (entry.name().equalsIgnoreCase(owner)) {
                entries.set(i, new TopEntry(entry.name(), entry.wins() + 1));
                updated = true;
                break;
            }
        }

        if (!updated) {
            entries.add(new TopEntry(owner, 1));
        }

        // Sorts by wins descending, then by name ignoring case.
        entries.sort((first, second) -> {
            int winsCompare = Integer.compare(second.wins(), first.wins());
            return winsCompare != 0 ? winsCompare : first.name().compareToIgnoreCase(second.name());
        });

        topEntries.put(normalizedZone, entries);
    }

    private boolean isMySql() {
        // Any value other than MYSQL, in any case, selects SQLite.
        return config.settings_database_type.equalsIgnoreCase("MYSQL");
    }

    private String normalizeZone(String zoneId) {
        // A null id maps to the empty key; Locale.ROOT keeps lowercasing the same under any
        // default locale.
        return zoneId == null ? "" : zoneId.toLowerCase(Locale.ROOT);
    }

    /**
     * Gives null for malformed text so callers can skip the value.
     */
    private UUID parseUuid(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * The cached owner and last player of one zone.
     */
    private record ZoneEntry(String owner, String lastPlayer) {
    }

    /**
     * One ranking row returned by getTop; name keeps the spelling first stored for that owner.
     */
    public record TopEntry(String name, int wins) {
    }
}
