/*
 * Reads hcaptureevent placeholders as text by running papi parse on the console. The first test
 * checks a six-point zone while it runs, once it is won and after a second win, including a boss
 * bar title whose placeholder is resolved on each rename. The second test checks that unknown or
 * malformed keys give ---, while %hcaptureevent% and other placeholders are left as written.
 */
package ru.pelririx.hcaptureevent;

import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The hcaptureevent placeholders, read through PlaceholderAPI as `papi parse` does.
 */
class PlaceholderTest {
    @TempDir
    Path temp;

    private static String parse(StandIn standIn, String player, String text) {
        // Takes the first line the run printed as the answer and removes the console prefix.
        return standIn.run("papi parse " + player + " " + text).get(0).replace("[console] chat: ", "");
    }

    @Test
    void placeholdersAnswerFromTheEventAndTheStoredWins() throws Exception {
        // Uses the zone's own time format in UTC, so timeForNext reads 89 or 90 minutes.
        String later = ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(90).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        try (StandIn standIn = StandIn.start(temp, folder -> StandIn.zone(folder, "default", "arena",
                "settings.capture.points", 6, "settings.time.start", List.of(later), "settings.time.zone", "UTC",
                "settings.time.format", "yyyy-MM-dd HH:mm", "settings.bossbar.title", "%hcaptureevent_arena_place_1% {progress}"))) {
            standIn.run("join Alice world 100 64 100", "join Bob", "join Carol", "hcaptureevent start arena", "wait 3");
            standIn.run("tp Bob 101 64 101", "wait 1");
            // After wait 3 and wait 1, Alice leads with 4 points and Bob, who only arrived for the
            // last wait, is second. No win is stored yet, so capitan and the wins list read ---.
            assertEquals("Alice|Alice|Bob|---|4|---|---",
                    parse(standIn, "Alice", "%hcaptureevent_arena_winnerPlayerName%|%hcaptureevent_arena_place_1%|"
                            + "%hcaptureevent_arena_place_2%|%hcaptureevent_arena_place_3%|%hcaptureevent_arena_captureTime%|"
                            + "%hcaptureevent_arena_capitan%|%hcaptureevent_wins_arena_capitan_1_name%"));
            // 90 minutes, or 89 when a minute has turned since the start time was set.
            assertTrue(parse(standIn, "Alice", "%hcaptureevent_arena_timeForNext%").matches("89|90"));
            // The zone part of the key matches without regard to case, so Arena finds arena.
            assertEquals("1", parse(standIn, "Bob", "%hcaptureevent_Arena_captureTime%"));
            assertEquals("0", parse(standIn, "Carol", "%hcaptureevent_arena_captureTime%"));

            List<String> won = standIn.run("wait 2");
            // The title %hcaptureevent_arena_place_1% {progress} renders as Alice 5 (0.83): Alice
            // is first with 5 of 6 points, and 5 / 6 = 0.83.
            assertEquals(true, won.contains("[Alice] bossbar renamed: Alice 5 (0.83)"), String.join("\n", won));
            // With Bob outside, Alice alone wins a second run, so the first stored entry names her
            // and its vault key reads 2. winnerPlayerName read Alice during the event and reads
            // --- once it is over.
            standIn.run("tp Bob 0 64 0", "hcaptureevent start arena", "wait 7");
            assertEquals("Alice|Alice|Alice|2|---|---",
                    parse(standIn, "Bob", "%hcaptureevent_arena_capitan%|%hcaptureevent_arena_capitan_player%|"
                            + "%hcaptureevent_wins_arena_capitan_1_name%|%hcaptureevent_wins_arena_capitan_1_vault%|"
                            + "%hcaptureevent_wins_arena_capitan_2_name%|%hcaptureevent_arena_winnerPlayerName%"));
        }
    }

    @Test
    void unknownZonesQueriesAndPlacesGiveTheEmptyValue() throws Exception {
        try (StandIn standIn = StandIn.start(temp)) {
            standIn.run("join Alice world 100 64 100", "hcaptureevent start default", "wait 2");
            // Each of these gives ---: place 0, a non-numeric place, place 2 with one player, bad
            // or empty parts in the wins query, and a wins query with no stored win.
            assertEquals("---|---|---|---|---|---|---|---|---|%hcaptureevent%|%other_default_place_1%",
                    parse(standIn, "Alice", "%hcaptureevent_nosuch_place_1%|%hcaptureevent_default_nosuch%|"
                            + "%hcaptureevent_default_place_0%|%hcaptureevent_default_place_x%|%hcaptureevent_default_place_2%|"
                            + "%hcaptureevent_wins_default_capitan_x_name%|%hcaptureevent_wins_default_capitan_1_%|"
                            + "%hcaptureevent_wins_default_capitan__name%|%hcaptureevent_wins_default_capitan_1_name%|"
                            + "%hcaptureevent%|%other_default_place_1%"));
            standIn.run("join Bob world 100 64 100", "wait 3", "quit Alice");
            // Bob stays in place 2 after Alice quits, and place 1 reads --- instead of moving Bob
            // up.
            assertEquals("---|Bob", parse(standIn, "Bob", "%hcaptureevent_default_place_1%|%hcaptureevent_default_place_2%"));
        }
    }
}
