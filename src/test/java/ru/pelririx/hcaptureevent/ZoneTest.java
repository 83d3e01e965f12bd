/*
 * Drives a solo zone through whole events and reads back the chat, action bar, boss bar, particle
 * and placeholder output. Fair mode on entry forces survival and turns off flight, god mode and
 * vanish. The POINTS rule is tested with leader announcements, rewards and a stored win, and the
 * TIME rule with and without anyone present. Scheduled starts are held back by minPlayers, and a
 * particle border is shown while the event runs.
 */
package ru.pelririx.hcaptureevent;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.pelririx.hcaptureevent.CommandTest.assertPrinted;

/**
 * A solo zone runs a whole event: presence, progress, the winner, the boss bar and the schedule.
 */
class ZoneTest {
    @TempDir
    Path temp;

    private static long count(List<String> printed, String line) {
        // Counts exact matches, so a message can be asserted to appear once and not on every tick.
        return printed.stream().filter(line::equals).count();
    }

    @Test
    void presenceGivesEnterExitAndDenialActionsAndEnforcesFairMode() throws Exception {
        try (StandIn standIn = StandIn.start(temp)) {
            // Alice starts outside the zone in creative, flying, in god mode and vanished. Eve
            // stands in the zone without the capture permission.
            standIn.run("join Alice", "join Bob", "join Eve world 100 64 100", "perm Eve hcaptureevent.capture false",
                    "gamemode creative Alice", "fly Alice", "as Alice god", "as Alice vanish", "hcaptureevent start default");
            List<String> entered = standIn.run("tp Alice 100 64 100", "wait 3");
            assertPrinted(entered, "[Alice] actionbar: Вы в зоне захвата");
            // Entering puts Alice into survival with flight, god mode and vanish turned off, the
            // last two through her Essentials user.
            assertPrinted(entered, "[Alice] gamemode: SURVIVAL");
            assertPrinted(entered, "[Alice] flight: off");
            assertPrinted(entered, "[Alice] god mode: off");
            assertPrinted(entered, "[Alice] vanish: off");
            // Eve is refused exactly once over three waits and never gets a points message.
            assertEquals(1, count(entered, "[Eve] chat: [Захват] Вам нельзя участвовать в захвате"));
            assertFalse(entered.stream().anyMatch(line -> line.startsWith("[Eve] chat: [Захват] Очков")));

            List<String> bypass = standIn.run("op Bob", "tp Bob 101 64 101", "gamemode creative Bob", "wait 2");
            // Bob has been made an operator, and can switch to creative inside the zone without
            // being put back to survival.
            assertFalse(bypass.contains("[Bob] gamemode: SURVIVAL"), String.join("\n", bypass));

            assertPrinted(standIn.run("tp Alice 0 64 0", "wait 1"), "[Alice] actionbar: Вы покинули зону");
            // The same coordinates in world_nether count as outside the zone.
            assertPrinted(standIn.run("tp Alice 100 64 100", "wait 1", "tp Alice 100 64 100 world_nether", "wait 1"),
                    "[Alice] actionbar: Вы покинули зону");
            // Dying also counts as leaving.
            assertPrinted(standIn.run("kill Bob", "wait 1"), "[Bob] actionbar: Вы покинули зону");
            assertEquals("0", standIn.run("papi parse Eve %hcaptureevent_default_captureTime%").get(0).replace("[console] chat: ", ""));
        }
    }

    @Test
    void captureRuleWinnerGetsRewardsAndIsStored() throws Exception {
        try (StandIn standIn = StandIn.start(temp, folder -> StandIn.zone(folder, "default", "arena",
                "settings.capture.points", 12, "settings.leaderChangeInterval", 1))) {
            standIn.run("join Alice world 100 64 100", "join Bob world 0 64 0", "hcaptureevent start arena");
            // Ticks run faster than real time here; the leader is announced once a real second has passed.
            List<String> first = standIn.run("wait 3");
            // After wait 3 Alice has 1 of 12 points, and 1 / 12 = 0.083 is shown as 0.08.
            assertPrinted(first, "[Alice] bossbar renamed: Захват: Alice 1/12 (0.08)");
            assertFalse(first.contains("[Bob] chat: [Захват] Новый лидер: Alice"));
            Thread.sleep(1100);
            first = standIn.run("wait 2");
            // Alice's 5 points and Bob's new-leader notice each appear exactly once.
            assertEquals(1, count(first, "[Alice] chat: [Захват] Очков: 5"));
            assertEquals(1, count(first, "[Bob] chat: [Захват] Новый лидер: Alice"));

            // Bob now stands in the zone too, yet Alice is the one who reaches 12 points and wins.
            standIn.run("tp Bob 101 64 101");
            List<String> rest = standIn.run("wait 10");
            assertEquals(1, count(rest, "[Alice] chat: [Захват] 10 очков!"));
            assertPrinted(rest, "[Bob] chat: [Захват] Alice захватил зону с 12 очками");
            assertPrinted(rest, "[Alice] chat: [Захват] 1 место! Очков: 12");
            // Bob's second place is matched by prefix only, leaving his points open.
            assertTrue(rest.stream().anyMatch(line -> line.startsWith("[Bob] chat: [Захват] 2 место! Очков: ")), String.join("\n", rest));
            assertTrue(rest.stream().anyMatch(line -> line.startsWith("[Bob] bossbar hidden: ")));
            // No points are counted past 12: scoring stops with the win.
            assertFalse(rest.contains("[Alice] chat: [Захват] Очков: 15"), "the event ended at 12 points");
            assertEquals(1, count(rest, "[console] chat: [Захват] Alice захватил зону с 12 очками"));
            assertPrinted(standIn.run("hcaptureevent stop arena"), "[console] chat: [Захват] Захват не идёт");

            standIn.run("tp Bob 0 64 0", "hcaptureevent start arena", "wait 13");
            // After Alice's second win, capitan and capitan_player name her, and the vault key of
            // her entry reads 2.
            assertEquals("[console] chat: Alice 2 Alice", standIn.run("papi parse Alice %hcaptureevent_arena_capitan% "
                    + "%hcaptureevent_wins_arena_capitan_1_vault% %hcaptureevent_arena_capitan_player%").get(0));
        }
    }

    @Test
    void timeRuleEndsWithTheBestPlayerOrWithNobody() throws Exception {
        // The TIME rule with a capture time of 6; 1000 points is out of reach, so only time ends
        // the event. The title shows the leader and the time left.
        try (StandIn standIn = StandIn.start(temp, folder -> StandIn.zone(folder, "default", "arena",
                "settings.capture.rule", "TIME", "settings.capture.time", 6, "settings.capture.points", 1000,
                "settings.bossbar.title", "{leader} {timeLeft}"))) {
            standIn.run("join Alice world 100 64 100", "join Bob world 100 64 100", "hcaptureevent start arena", "wait 3", "tp Bob 0 64 0");
            List<String> ended = standIn.run("wait 5");
            // Either 5 or 6 points is accepted for Alice's win.
            assertTrue(ended.stream().anyMatch(line -> line.matches("\\[Bob\\] chat: \\[Захват\\] Alice захватил зону с [56] очками")), String.join("\n", ended));
            // Alice 2 (0.33): 2 of the 6 remain, and 2 / 6 = 0.33.
            assertTrue(ended.stream().anyMatch(line -> line.matches("\\[Alice\\] bossbar renamed: Alice 2 \\(0\\.33\\)")), String.join("\n", ended));

            standIn.run("hcaptureevent start arena", "tp Alice 0 64 0");
            List<String> empty = standIn.run("wait 8");
            // With nobody in the zone, no winner is announced, yet the event ends and hides the
            // bar.
            assertFalse(empty.stream().anyMatch(line -> line.contains("захватил зону")), String.join("\n", empty));
            assertTrue(empty.stream().anyMatch(line -> line.startsWith("[Alice] bossbar hidden: ")), String.join("\n", empty));
            assertPrinted(standIn.run("hcaptureevent stop arena"), "[console] chat: [Захват] Захват не идёт");
        }
    }

    @Test
    void scheduleStartsTheZoneWithEnoughPlayersOnline() throws Exception {
        List<String> times = StandIn.thisAndNextMinuteUtc();
        try (StandIn standIn = StandIn.start(temp, folder -> {
            // The two zones share the schedule: arena needs two players online and small needs
            // one.
            StandIn.zone(folder, "default", "arena", "settings.time.enable", true, "settings.time.start", times,
                    "settings.time.zone", "UTC", "settings.minPlayers", 2);
            StandIn.zone(folder, "default", "small", "settings.time.enable", true, "settings.time.start", times,
                    "settings.time.zone", "UTC", "settings.minPlayers", 1);
        })) {
            standIn.run("join Alice", "hcaptureevent reload");
            List<String> ticked = standIn.run("wait 1");
            // With only Alice online, arena is refused once and small starts once.
            assertEquals(1, count(ticked, "[Alice] chat: [Захват] Мало игроков для захвата"));
            assertEquals(1, count(ticked, "[Alice] chat: [Захват] Захват начался!"));
            assertPrinted(standIn.run("hcaptureevent start small"), "[console] chat: [Захват] Захват уже идёт");
            assertPrinted(standIn.run("hcaptureevent stop arena"), "[console] chat: [Захват] Захват не идёт");
        }
    }

    @Test
    void borderIsShownToThePlayersInTheZoneWorldWhileTheEventRuns() throws Exception {
        // The display size is given as the text 2.5f and shows as 2.5. The unknown boss bar flag
        // nosuch does not stop the zone loading.
        try (StandIn standIn = StandIn.start(temp, folder -> StandIn.zone(folder, "default", "arena", "settings.display.enable", true,
                "settings.display.color", "#00FF00", "settings.display.size", "2.5f", "settings.display.density", 3,
                "settings.bossbar.flags", List.of("darken_sky", "nosuch")))) {
            List<String> started = standIn.run("join Alice world 100 20 0", "join Bob world_nether 100 64 100", "hcaptureevent start arena");
            // Alice is shown the bar with no leader yet, while Bob in world_nether gets none.
            assertPrinted(started, "[Alice] bossbar shown: Захват: --- 0/60 (1.00)");
            assertFalse(started.stream().anyMatch(line -> line.startsWith("[Bob] bossbar")), "the boss bar is for the world only");
            List<String> shown = standIn.run("wait 1");
            List<String> particles = shown.stream().filter(line -> line.contains("particle")).toList();
            // Four sides of 21 blocks at density 3 give 4 × 21 × 3 = 252 points.
            assertEquals(4 * 21 * 3, particles.size());
            // All points are at y 60.50 although Alice stands at y 20, in steps of a third of a
            // block, as 110.67 shows.
            assertTrue(particles.stream().allMatch(line -> line.startsWith("[Alice] particle: DUST #00FF00 size 2.5 x1 at world ")
                    && line.contains(" 60.50 ")), String.join("\n", particles));
            assertPrinted(particles, "[Alice] particle: DUST #00FF00 size 2.5 x1 at world 90 60.50 90");
            assertPrinted(particles, "[Alice] particle: DUST #00FF00 size 2.5 x1 at world 110.67 60.50 111");
            // Stopping the zone ends the particles.
            assertFalse(standIn.run("hcaptureevent stop arena", "wait 2").stream().anyMatch(line -> line.contains("particle")));
        }
    }
}
