/*
 * Runs Towny-mode zones, in which towns rather than single players score and own the zone. The
 * tests cover a capture with its bank and bonus-block rewards and the residents it stores, and a
 * town below its minimum player count. They also cover fighting between towns of one nation, and
 * the forpost town command, which teleports residents of the owning town.
 */
package ru.pelririx.hcaptureevent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.pelririx.hcaptureevent.CommandTest.assertPrinted;

/**
 * A Towny zone: Alice and Bob live in Север, Carol in Запад (both of the nation Империя), Dave in
 * Юг (Союз); Eve has no town.
 */
class TownyTest {
    @TempDir
    Path temp;

    @Test
    void townInTheZoneCapturesItAndItsAccountAndResidentsAreRewarded() throws Exception {
        // Four points, with a title showing the leading town and its progress.
        try (StandIn standIn = StandIn.start(temp, folder -> StandIn.zone(folder, "towny", "arena", "settings.capture.points", 4,
                "settings.bossbar.title", "{town} {townProgress}"))) {
            standIn.run("join Alice world 300 64 300", "join Bob world 301 64 301", "join Eve world 302 64 302", "hcaptureevent start arena");
            List<String> won = standIn.run("wait 3");
            // Eve has no town and is told she needs one, yet she still sees the boss bar: Север at
            // 2 of 4 points shows 0.50.
            assertPrinted(won, "[Eve] chat: [Захват] Нужен город");
            assertPrinted(won, "[Eve] bossbar renamed: Север 2 (0.50)");
            assertPrinted(won, "[Eve] chat: [Захват] Город Север захватил зону (4 очков), +1000.0 в казну");
            // The reward reaches Towny: the bank gets 1000.0 and the town gets 50 bonus blocks,
            // and both are saved to towns.yml.
            assertPrinted(won, "[Towny] INFO Town Север bank 1000.0 (+1000.0, hCaptureEvent)");
            assertPrinted(won, "[Towny] INFO Town Север bonus blocks 50 (+50)");
            String towns = Files.readString(temp.resolve("plugins/Towny/towns.yml"));
            assertTrue(towns.contains("bank: 1000.0") && towns.contains("bonusBlocks: 50"), towns);
            // The stored line comes from the plugin's database work, so the test waits for it. It
            // lists the residents Alice and Bob but not Eve.
            String saved = standIn.await(line -> line.contains("capture_town"));
            assertTrue(saved.contains("Alice") && saved.contains("Bob") && !saved.contains("Eve"), saved);
        }
    }

    @Test
    void townsBelowTheirMinimumScoreNothing() throws Exception {
        // Only two Север residents are in the zone, below the towny minimum of 3, so Alice's town
        // earns nothing. The hclans minimum of 1 is not the one used here.
        try (StandIn standIn = StandIn.start(temp, folder -> StandIn.zone(folder, "towny", "arena",
                "settings.towny.minPlayersInZone", 3, "settings.hclans.minPlayersInZone", 1))) {
            standIn.run("join Alice world 300 64 300", "join Bob world 301 64 301", "hcaptureevent start arena", "wait 3");
            assertEquals("[console] chat: 0", standIn.run("papi parse Alice %hcaptureevent_arena_captureTime%").get(0));
        }
    }

    @Test
    void townsOfOneNationFightEachOtherOnlyInTheRunningZone() throws Exception {
        try (StandIn standIn = StandIn.start(temp)) {
            standIn.run("join Alice world 300 64 300", "join Bob world 301 64 301", "join Carol world 302 64 302", "join Dave world 303 64 303");
            // With no event running, Alice cannot hit Carol, whose town Запад is in the same
            // nation, Империя.
            assertPrinted(standIn.run("hit Alice Carol"), "[Alice] hit: Carol (cancelled)");
            standIn.run("hcaptureevent start towny", "wait 1");
            // While the towny zone runs, towns of one nation may fight in it, but residents of one
            // town still may not, and hits on Dave of another nation go through.
            assertEquals(List.of("[Alice] hit: Carol (went through)", "[Alice] hit: Bob (cancelled)", "[Alice] hit: Dave (went through)"),
                    standIn.run("hit Alice Carol", "hit Alice Bob", "hit Alice Dave"));
            standIn.run("tp Carol 0 64 0", "wait 1");
            // Once Carol is outside the running zone, the nation protection applies again.
            assertPrinted(standIn.run("hit Alice Carol"), "[Alice] hit: Carol (cancelled)");
        }
    }

    @Test
    void forpostTeleportsResidentsOfTheOwningTown() throws Exception {
        try (StandIn standIn = StandIn.start(temp, folder -> StandIn.zone(folder, "towny", "arena", "settings.capture.points", 2))) {
            standIn.run("join Alice world 300 64 300", "join Carol", "join Eve", "hcaptureevent start arena", "wait 3", "tp Alice 0 64 0");
            assertPrinted(standIn.run("as Eve town forpost"), "[Eve] chat: [Захват] У вас нет: город");
            standIn.run("as Carol town forpost");
            // Carol's town Запад does not own the zone. The test waits for the reply because it
            // may arrive on later ticks.
            standIn.await(line -> line.equals("[Carol] chat: [Захват] Ваш город не владеет этой зоной"));
            standIn.run("as Alice town forpost");
            // Alice was sent away after her town won; forpost returns her to the zone's world at y
            // 65.
            assertEquals("[Alice] teleport: world 300 65 300", standIn.await(line -> line.startsWith("[Alice] teleport: world 300")));
            assertPrinted(standIn.since(), "[Alice] chat: [Захват] город Север: телепорт в зону arena");
            standIn.run("stop");
            // Once the server is stopped, forpost is no longer a town subcommand.
            assertPrinted(standIn.run("as Alice town forpost"), "[Alice] chat: Unknown subcommand");
        }
    }
}
