/*
 * Checks that the plugin enables in the StandIn server with its config, zone files and SQLite
 * tables. A file that is not a database must be reported, and disabling must wait for writes still
 * queued. The hcaptureevent command must start, stop and reload zones, report broken zone files,
 * require the admin permission and complete tabs by permission. assertPrinted lives here and is
 * shared with the other test classes.
 */
package ru.pelririx.hcaptureevent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The plugin starts in the stand-in server and answers its admin command.
 */
class CommandTest {
    /**
     * A fresh server root for each test, so hcapture.db and the zone files always start from the
     * bundled defaults.
     */
    @TempDir
    Path temp;

    /**
     * The failure message lists every printed line. It is built by a supplier, so only when the
     * check fails.
     */
    static void assertPrinted(List<String> printed, String line) {
        assertTrue(printed.contains(line), () -> "expected " + line + " in\n" + String.join("\n", printed));
    }

    @Test
    void enablesWithItsFilesAndTables() throws Exception {
        try (StandIn standIn = StandIn.start(temp)) {
            assertTrue(standIn.server.getPluginManager().isPluginEnabled("hCaptureEvent"));
            // On first enable, the config and the three bundled zone files are written into the
            // plugin's folder.
            for (String file : List.of("config.yml", "captures/default.yml", "captures/clan.yml", "captures/towny.yml")) {
                assertTrue(standIn.dataFile(file).isFile(), file);
            }
            standIn.run("stop");
            // The database is opened only after the shutdown line appears, so the plugin is no
            // longer using it.
            standIn.await(line -> line.endsWith("Shutdown completed."));
            assertTrue(standIn.dataFile("hcapture.db").isFile());
            List<String> tables = new ArrayList<>();
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + standIn.dataFile("hcapture.db"));
                 ResultSet rows = connection.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name")) {
                while (rows.next()) {
                    tables.add(rows.getString(1));
                }
            }
            assertEquals(List.of("capture_access_members", "capture_wins", "capture_zones"), tables);
            // A plain start and stop must log no SEVERE or WARNING line.
            assertFalse(standIn.server.printed().stream().anyMatch(line -> line.contains("SEVERE") || line.contains("WARNING")),
                    () -> String.join("\n", standIn.server.printed()));
        }
    }

    @Test
    void aFileThatIsNoDatabaseIsReportedAndEveryWriteFailsAloud() throws Exception {
        try (StandIn standIn = StandIn.start(temp, folder -> {
            Files.createDirectories(folder.resolve("plugins/hCaptureEvent"));
            // The text file stands where hcapture.db goes before the server starts, so the plugin
            // meets it on enable.
            Files.writeString(folder.resolve("plugins/hCaptureEvent/hcapture.db"), "no database ".repeat(20));
            StandIn.zone(folder, "default", "arena", "settings.capture.points", 2);
        })) {
            // Preparing the database fails with a warning, yet the commands that follow still run.
            standIn.await(line -> line.startsWith("[hCaptureEvent] WARNING Не удалось подготовить базу данных."));
            standIn.run("join Alice world 100 64 100", "hcaptureevent start arena", "wait 3");
            // The arena win at 2 points still tries to write, and it warns again when the write
            // fails.
            standIn.await(line -> line.startsWith("[hCaptureEvent] WARNING Не удалось записать победу зоны arena в базу данных."));
        }
    }

    @Test
    void disablingWaitsForTheQueuedWrites() throws Exception {
        try (StandIn standIn = StandIn.start(temp, folder -> StandIn.zone(folder, "default", "arena", "settings.capture.points", 2))) {
            String url = "jdbc:sqlite:" + standIn.dataFile("hcapture.db");
            // This connection holds SQLite's write lock through BEGIN IMMEDIATE until the thread
            // commits, and it is closed when the try ends.
            try (Connection lock = DriverManager.getConnection(url)) {
                // The plugin's write waits for this lock, which is let go a second later.
                lock.createStatement().execute("BEGIN IMMEDIATE");
                // The commit runs on its own thread a second later, while the test wins the zone
                // and disables the plugin.
                new Thread(() -> {
                    try {
                        Thread.sleep(1000);
                        lock.createStatement().execute("COMMIT");
                    } catch (Exception exception) {
                        // A failed commit is rethrown only on that thread, which does not by
                        // itself fail the test.
                        throw new IllegalStateException(exception);
                    }
                }).start();
                standIn.run("join Alice world 100 64 100", "hcaptureevent start arena", "wait 3");
                // The plugin is disabled directly. The row read below exists only if disabling
                // waited for the write that the lock held back.
                standIn.server.disable((JavaPlugin) standIn.server.getPluginManager().getPlugin("hCaptureEvent"));
                try (Connection connection = DriverManager.getConnection(url);
                     ResultSet rows = connection.createStatement().executeQuery("SELECT owner, wins FROM capture_wins")) {
                    assertTrue(rows.next());
                    // The zone was won by Alice alone, so her name is the owner with one win.
                    assertEquals("Alice 1", rows.getString(1) + " " + rows.getInt(2));
                }
            }
        }
    }

    @Test
    void consoleStartsAndStopsZones() throws Exception {
        try (StandIn standIn = StandIn.start(temp)) {
            standIn.run("join Alice");
            assertPrinted(standIn.run("hcaptureevent"), "[console] chat: [Захват] /hcaptureevent reload | start [зона|all] | stop [зона|all]");
            // The reload answer lists the three bundled zones.
            assertPrinted(standIn.run("hcaptureevent reload"), "[console] chat: [Захват] Перезагружено. Зоны: clan, default, towny");

            List<String> started = standIn.run("hcaptureevent start default");
            assertPrinted(started, "[Alice] chat: [Захват] Захват начался!");
            assertPrinted(started, "[console] chat: [Захват] Зона default запущена");
            assertPrinted(standIn.run("hcaptureevent start default"), "[console] chat: [Захват] Захват уже идёт");
            assertPrinted(standIn.run("hcaptureevent stop default"), "[console] chat: [Захват] Зона default остановлена");
            assertPrinted(standIn.run("hcaptureevent stop default"), "[console] chat: [Захват] Захват не идёт");

            // With default already running, start all starts only the other two. ALL in capitals
            // then matches the same way and finds them running.
            assertPrinted(standIn.run("hcaptureevent start default", "hcaptureevent start all"), "[console] chat: [Захват] Запущено зон: 2");
            assertPrinted(standIn.run("hcaptureevent start ALL"), "[console] chat: [Захват] Захват уже идёт");
            // stop all stops all three zones, and a bare stop then finds none running.
            assertPrinted(standIn.run("hcaptureevent stop all"), "[console] chat: [Захват] Остановлено зон: 3");
            assertPrinted(standIn.run("hcaptureevent stop"), "[console] chat: [Захват] Захват не идёт");
            assertPrinted(standIn.run("hcaptureevent start nosuch"), "[console] chat: [Захват] Неизвестная зона: nosuch");
        }
    }

    @Test
    void brokenZoneFilesAreReported() throws Exception {
        try (StandIn standIn = StandIn.start(temp)) {
            // An unclosed YAML list makes broken.yml fail to load with its own message, while the
            // other zones still load.
            Files.writeString(standIn.dataFile("captures/broken.yml").toPath(), "settings: [unclosed");
            List<String> reloaded = standIn.run("hcaptureevent reload");
            assertTrue(reloaded.stream().anyMatch(line -> line.startsWith("[console] chat: [Захват] Не удалось загрузить зону broken.yml: ")), () -> String.join("\n", reloaded));
            assertPrinted(reloaded, "[console] chat: [Захват] Перезагружено. Зоны: clan, default, towny");

            for (String file : List.of("broken.yml", "default.yml", "clan.yml", "towny.yml")) {
                // A file holding only settings.world gives no zone. After all four files are
                // rewritten, the list is empty, and start and stop both report that no zones are
                // loaded.
                Files.writeString(standIn.dataFile("captures/" + file).toPath(), "settings:\n  world: world\n");
            }
            List<String> empty = standIn.run("hcaptureevent reload");
            assertPrinted(empty, "[console] chat: [Захват] Перезагружено. Зоны: ");
            assertPrinted(standIn.run("hcaptureevent start default"), "[console] chat: [Захват] Нет загруженных зон");
            assertPrinted(standIn.run("hcaptureevent stop"), "[console] chat: [Захват] Нет загруженных зон");
        }
    }

    @Test
    void playersNeedTheAdminPermission() throws Exception {
        try (StandIn standIn = StandIn.start(temp)) {
            standIn.run("join Alice", "join Bob", "op Bob");
            // Alice lacks the permission. She is refused, no capture starts for anyone, and tab
            // completion offers her nothing.
            List<String> denied = standIn.run("as Alice hcaptureevent start default");
            assertPrinted(denied, "[Alice] chat: [Захват] Нет прав");
            assertFalse(denied.contains("[Alice] chat: [Захват] Захват начался!"));
            assertPrinted(standIn.run("tab Alice hcaptureevent "), "[Alice] tab: ");

            assertPrinted(standIn.run("as Bob hcaptureevent start default"), "[Bob] chat: [Захват] Зона default запущена");
            assertPrinted(standIn.run("as Bob hcaptureevent reload"), "[Bob] chat: [Захват] Перезагружено. Зоны: clan, default, towny");
            // Bob is an operator. Tab offers him every subcommand, only those that match st, the
            // zone names with all after stop, and only default after d.
            assertPrinted(standIn.run("tab Bob hcaptureevent "), "[Bob] tab: reload, start, stop");
            assertPrinted(standIn.run("tab Bob hcaptureevent st"), "[Bob] tab: start, stop");
            assertPrinted(standIn.run("tab Bob hcaptureevent stop "), "[Bob] tab: all, clan, default, towny");
            assertPrinted(standIn.run("tab Bob hcaptureevent stop d"), "[Bob] tab: default");
        }
    }
}
