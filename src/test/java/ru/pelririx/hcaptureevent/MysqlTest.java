/*
 * Runs one capture event with MySQL storage, then reads the result straight from the database over
 * JDBC. StandIn copies the server folder, rewrites config.yml to select MYSQL with the database
 * named by HCAPTURE_MYSQL, and writes a two-point zone. Alice wins it and the server is stopped;
 * only then is the joined capture_zones and capture_wins row checked.
 */
package ru.pelririx.hcaptureevent;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Storage on a local MySQL or MariaDB server, which .ci/run starts: HCAPTURE_MYSQL names its
 * database, reached as user hcapture with password secret on 127.0.0.1:3306.
 */
@EnabledIfEnvironmentVariable(named = "HCAPTURE_MYSQL", matches = ".+")
class MysqlTest {
    @TempDir
    Path temp;

    @Test
    void winsAreStoredInMysql() throws Exception {
        String database = System.getenv("HCAPTURE_MYSQL");
        // The nanoTime suffix gives a zone id that earlier runs against the same database are
        // unlikely to have stored, so the wins column can be expected to read exactly 1.
        String zone = "arena" + System.nanoTime();
        try (StandIn standIn = StandIn.start(temp, folder -> {
            StandIn.resource(folder, "config.yml", "config.yml", "settings.database.type", "MYSQL",
                    "settings.database.mysql.database", database, "settings.database.mysql.username", "hcapture",
                    "settings.database.mysql.password", "secret");
            StandIn.zone(folder, "default", zone, "settings.capture.points", 2);
        })) {
            standIn.run("join Alice world 100 64 100", "hcaptureevent start " + zone, "wait 3");
            standIn.run("stop");
            // The query runs only once the server reports a completed shutdown, not while the
            // plugin may still be writing the win.
            standIn.await(line -> line.endsWith("Shutdown completed."));
        }
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + database, "hcapture", "secret");
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT z.owner, w.wins FROM capture_zones z JOIN capture_wins w ON w.zone_id = z.zone_id WHERE z.zone_id = ?")) {
            statement.setString(1, zone.toLowerCase());
            try (ResultSet row = statement.executeQuery()) {
                assertTrue(row.next());
                assertEquals("Alice", row.getString(1));
                assertEquals(1, row.getInt(2));
            }
        }
    }
}
