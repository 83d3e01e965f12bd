/*
 * Checks that kills, deaths, respawns and quits reach running zones. It covers which kills score
 * in a KILLS zone and how the zone glow is taken off on death and quit and not put back on
 * respawn.
 */
package ru.pelririx.hcaptureevent;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static ru.pelririx.hcaptureevent.CommandTest.assertPrinted;

/**
 * Kills, deaths, respawns and quits reach the capture zones.
 */
class ListenerTest {
    @TempDir
    Path temp;

    @Test
    void killsBetweenParticipantsScoreInAKillsZone() throws Exception {
        try (StandIn standIn = StandIn.start(temp, folder -> StandIn.zone(folder, "default", "arena",
                "settings.capture.scoringType", "KILLS", "settings.capture.points", 10, "settings.leaderChangeInterval", 0))) {
            // Carol stays outside the zone and Eve lacks hcaptureevent.capture, so neither counts
            // as a participant. kill takes the victim first and the killer second.
            standIn.run("join Alice world 100 64 100", "join Bob world 101 64 101", "join Carol", "join Eve world 102 64 102",
                    "perm Eve hcaptureevent.capture false", "hcaptureevent start arena", "wait 1");
            List<String> killed = standIn.run("kill Bob Alice");
            assertPrinted(killed, "[Alice] chat: [Захват] Очков: 5");
            assertPrinted(killed, "[Carol] chat: [Захват] Новый лидер: Alice");
            assertEquals("[console] chat: 5", standIn.run("papi parse Alice %hcaptureevent_arena_captureTime%").get(0));

            // None of these score: a self-kill, a victim outside the zone, a victim without the
            // permission, a killer outside the zone, a kill by Eve, and a death with no killer.
            List<String> nothing = standIn.run("respawn Bob", "tp Bob 101 64 101", "wait 1",
                    "kill Alice Alice", "kill Carol Alice", "kill Eve Alice", "kill Alice Carol", "kill Bob Eve", "kill Bob");
            assertFalse(nothing.stream().anyMatch(line -> line.contains("Очков") || line.contains("захватил")), String.join("\n", nothing));
            assertEquals("[console] chat: 5", standIn.run("papi parse Alice %hcaptureevent_arena_captureTime%").get(0));

            standIn.run("respawn Alice", "respawn Bob", "tp Alice 100 64 100", "tp Bob 101 64 101", "wait 1");
            // Alice's second kill of Bob brings her to 10 points and captures the zone.
            assertPrinted(standIn.run("kill Bob Alice"), "[Carol] chat: [Захват] Alice захватил зону с 10 очками");
        }
    }

    @Test
    void deathsRespawnsAndQuitsGiveTheOwnGlowBack() throws Exception {
        try (StandIn standIn = StandIn.start(temp, folder -> StandIn.zone(folder, "default", "arena", "settings.zoneGlow.enable", true))) {
            standIn.run("join Alice world 100 64 100", "join Bob world 101 64 101", "hcaptureevent start arena");
            assertPrinted(standIn.run("wait 1"), "[Alice] glowing: true");
            // Alice's death takes her glow off at once, with no other line printed.
            assertEquals(List.of("[Alice] death: died", "[Alice] glowing: false"), standIn.run("kill Alice"));
            List<String> respawned = standIn.run("wait 1", "respawn Alice", "wait 1");
            // Across the respawn, the glow is only set to false and never back to true.
            assertEquals(List.of("[Alice] glowing: false"), respawned.stream().filter(line -> line.startsWith("[Alice] glowing")).toList());
            assertEquals(List.of("[Alice] death: died"), standIn.run("kill Alice", "wait 1", "respawn Alice", "wait 1").subList(0, 1));

            // Quitting takes Bob's glow off before anything else is printed for him.
            assertEquals("[Bob] glowing: false", standIn.run("quit Bob").get(0));
        }
    }
}
