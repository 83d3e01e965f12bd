package ru.pelririx.hcaptureevent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The stand-in server on a fresh copy of the sample folder, with this plugin loaded from the
 * test class path. Lines are run as console lines; what was printed is read back.
 */
final class StandIn implements AutoCloseable {
    final Path folder;
    final Server server;
    private int mark;

    private StandIn(Path folder) {
        this.folder = folder;
        this.server = new Server(folder.toFile(), new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
    }

    /**
     * Copies the sample server folder, lets the caller change files in it, then starts the server.
     */
    static StandIn start(Path temp, FolderSetup setup) throws IOException {
        Path sample = Path.of("..", "stubs", "server");
        try (Stream<Path> paths = Files.walk(sample)) {
            for (Path source : paths.toList()) {
                Path target = temp.resolve(sample.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target);
                }
            }
        }
        setup.apply(temp);
        StandIn standIn = new StandIn(temp);
        standIn.server.start();
        return standIn;
    }

    /**
     * Writes a zone file into the plugin's captures folder: the bundled example given, with the
     * settings changed as listed (path, value, path, value...).
     */
    static void zone(Path folder, String example, String name, Object... changes) throws IOException {
        resource(folder, "captures/" + example + ".yml", "captures/" + name + ".yml", changes);
    }

    /**
     * Writes a bundled resource into the plugin's data folder with the settings changed.
     */
    static void resource(Path folder, String resource, String target, Object... changes) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        try (Reader reader = new InputStreamReader(StandIn.class.getResourceAsStream("/" + resource), StandardCharsets.UTF_8)) {
            yaml.load(reader);
        }
        for (int i = 0; i < changes.length; i += 2) {
            yaml.set((String) changes[i], changes[i + 1]);
        }
        yaml.save(folder.resolve("plugins/hCaptureEvent/" + target).toFile());
    }

    /**
     * The current and the next minute as HH:mm in UTC, so a schedule on them fires even when the
     * minute turns during the test.
     */
    static List<String> thisAndNextMinuteUtc() {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        DateTimeFormatter format = DateTimeFormatter.ofPattern("HH:mm");
        return List.of(now.format(format), now.plusMinutes(1).format(format));
    }

    static StandIn start(Path temp) throws IOException {
        return start(temp, folder -> {
        });
    }

    interface FolderSetup {
        void apply(Path folder) throws IOException;
    }

    File dataFile(String path) {
        return folder.resolve("plugins/hCaptureEvent").resolve(path).toFile();
    }

    /**
     * Runs the lines and returns what they printed.
     */
    List<String> run(String... lines) {
        mark = server.printed().size();
        for (String line : lines) {
            server.run(line);
        }
        return since();
    }

    /**
     * Everything printed since the last run.
     */
    List<String> since() {
        List<String> printed = server.printed();
        return printed.subList(Math.min(mark, printed.size()), printed.size());
    }

    /**
     * Ticks until a line printed since the last run matches, for work the plugin finishes on its
     * database thread.
     */
    String await(Predicate<String> line) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            for (String printed : since()) {
                if (line.test(printed)) {
                    return printed;
                }
            }
            server.tick();
            try {
                Thread.sleep(5);
            } catch (InterruptedException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return fail("not printed; printed since the last run:\n" + String.join("\n", since()));
    }

    @Override
    public void close() {
        server.run("stop");
    }
}
