/*
 * Checks clan zones backed by the hClans host. Covered are capture by the clan whose members stand
 * in the zone, experience and region access for the winner, kill scoring between clans, the TIME
 * rule, the forpost teleport subcommands, and a server with no hClans. Each test writes zone
 * settings with StandIn.zone and puts players at 200 64 200 and beside it inside the zone, or at
 * the default spot outside it. Results are read from printed lines, lines awaited from the server
 * log, and placeholders through parse.
 */
package ru.pelririx.hcaptureevent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.pelririx.hcaptureevent.CommandTest.assertPrinted;

/**
 * A clan zone with hClans: Alice and Bob are Волки, Carol and Dave Вороны, Eve has no clan.
 */
class ClanTest {
    /**
     * A fresh server root for each test, so clans.yml, the regions and the database start anew.
     */
    @TempDir
    Path temp;

    /**
     * Runs papi parse as the console for Alice, takes the first printed line and strips the
     * console prefix. The answer must therefore be the first line printed.
     */
    private static String parse(StandIn standIn, String text) {
        return standIn.run("papi parse Alice " + text).get(0).replace("[console] chat: ", "");
    }

    @Test
    void clanInTheZoneCapturesItAndGetsExpAndRegionAccess() throws Exception {
        try (StandIn standIn = StandIn.start(temp, folder -> StandIn.zone(folder, "clan", "arena", "settings.capture.points", 6,
                "settings.bossbar.title", "{clan} {clanProgress}", "settings.relationArmor.enable", false, "settings.zoneGlow.enable", false))) {
            // Alice and Bob of Волки and Eve, who has no clan, stand in the zone. Carol stays
            // outside and sees the bar and the broadcasts.
            standIn.run("join Alice world 200 64 200", "join Bob world 201 64 201", "join Eve world 202 64 202", "join Carol",
                    "hcaptureevent start arena");
            List<String> won = standIn.run("wait 4");
            // Eve gets the no-clan message exactly once over four waits, not once per wait.
            assertEquals(1, won.stream().filter("[Eve] chat: [Захват] Нужен клан"::equals).count());
            // The bar shows 4 of the 6 points needed, which is 0.67.
            assertPrinted(won, "[Carol] bossbar renamed: Волки 4 (0.67)");
            assertPrinted(won, "[Carol] chat: [Захват] Клан Волки захватил зону (6 очков), +500 опыта");
            assertPrinted(won, "[hClans] INFO Клан Волки exp 500 (+500)");
            // The win saves capture_clan with the winning clan's members and with build and
            // chest-access flags limited to members.
            assertEquals("[WorldGuard] INFO Saved region world/capture_clan: members [Alice, Bob], flags {build=ALLOW, build-group=MEMBERS, "
                    + "chest-access=ALLOW, chest-access-group=MEMBERS}", standIn.await(line -> line.contains("capture_clan")));
            assertEquals("Волки", parse(standIn, "%hcaptureevent_arena_capitan%"));
            // The experience also reaches clans.yml on disk, not only the hClans log.
            assertTrue(Files.readString(temp.resolve("plugins/hClans/clans.yml")).contains("exp: 500"));

            // Restarting with nobody in the zone saves the region with no members, so the access
            // from the last win is gone.
            standIn.run("tp Alice 0 64 0", "tp Bob 0 64 0", "hcaptureevent start arena");
            assertEquals("[WorldGuard] INFO Saved region world/capture_clan: members [], flags {build=ALLOW, build-group=MEMBERS, "
                    + "chest-access=ALLOW, chest-access-group=MEMBERS}", standIn.await(line -> line.contains("capture_clan")));
            // Carol and Dave of Вороны then hold the zone for three waits, and the region's
            // members become theirs.
            standIn.run("tp Carol 200 64 200", "join Dave world 201 64 201");
            standIn.run("wait 3");
            assertEquals("[WorldGuard] INFO Saved region world/capture_clan: members [Carol, Dave], flags {build=ALLOW, build-group=MEMBERS, "
                    + "chest-access=ALLOW, chest-access-group=MEMBERS}", standIn.await(line -> line.contains("capture_clan")));
        }
    }

    @Test
    void smallClansAndContestedZonesScoreNothing() throws Exception {
        // pauseCapture is on, multiplier is off, and a clan needs two players in the zone.
        try (StandIn standIn = StandIn.start(temp, folder -> StandIn.zone(folder, "clan", "arena", "settings.capture.multiplier", false,
                "settings.capture.pauseCapture", true, "settings.hclans.minPlayersInZone", 2))) {
            standIn.run("join Alice world 200 64 200", "join Bob world 201 64 201", "join Carol world 202 64 202", "hcaptureevent start arena", "wait 3");
            // The replace turns the second placeholder into %hcaptureevent_arena_captureTime% too.
            // The parsed text is that placeholder twice, then |0, and it is expected to give 0|0|0
            // while Carol shares the zone with Wолки.
            assertEquals("0|0|0", parse(standIn, "%hcaptureevent_arena_captureTime%|%hcaptureevent_wins_arena_capitan_1_vault%".replace("_wins_arena_capitan_1_vault", "_arena_captureTime") + "|0"));
            standIn.run("tp Carol 0 64 0", "wait 3");
            // Once Carol leaves, Волки alone score 3 in three waits: one per wait, even with two
            // members, because multiplier is off.
            assertEquals("3", parse(standIn, "%hcaptureevent_arena_captureTime%"));
        }
    }

    @Test
    void killsBetweenClansScoreForTheKillersClan() throws Exception {
        try (StandIn standIn = StandIn.start(temp, folder -> StandIn.zone(folder, "clan", "arena", "settings.capture.scoringType", "KILLS",
                "settings.leaderChangeInterval", 0, "settings.relationArmor.enable", false, "settings.zoneGlow.enable", false,
                "settings.hclans.minPlayersInZone", 2))) {
            // Alice and Bob of Волки and Carol of Вороны are in the zone, and Dave is outside.
            // kill takes the victim first and the killer second.
            standIn.run("join Alice world 200 64 200", "join Bob world 201 64 201", "join Carol world 202 64 202", "join Dave",
                    "hcaptureevent start arena", "wait 1");
            // Carol kills Bob, but Вороны have one player in the zone, below minPlayersInZone 2,
            // so nothing scores.
            assertFalse(standIn.run("kill Bob Carol").stream().anyMatch(line -> line.contains("Очков")), "Вороны have one player in the zone");
            // Bob returns and Dave enters, which gives Вороны two players in the zone.
            standIn.run("respawn Bob", "tp Bob 201 64 201", "tp Dave 203 64 203", "wait 1");
            List<String> killed = standIn.run("kill Carol Alice");
            assertPrinted(killed, "[Alice] chat: [Захват] Очков: 5");
            assertPrinted(killed, "[Dave] chat: [Захват] Лидирует клан Волки");
            // Alice kills her own clanmate, which scores nothing and leaves the total at 5.
            assertFalse(standIn.run("kill Bob Alice").stream().anyMatch(line -> line.contains("Очков")));
            assertEquals("5", parse(standIn, "%hcaptureevent_arena_captureTime%"));
        }
    }

    @Test
    void underTheTimeRuleTheBestClanWins() throws Exception {
        try (StandIn standIn = StandIn.start(temp, folder -> StandIn.zone(folder, "clan", "arena", "settings.capture.rule", "TIME",
                "settings.capture.time", 3, "settings.relationArmor.enable", false))) {
            standIn.run("join Alice world 200 64 200", "join Bob world 201 64 201", "join Carol world 202 64 202", "hcaptureevent start arena");
            List<String> ended = standIn.run("wait 4");
            // Волки, with two players against one from Вороны, must win under the TIME rule. The
            // pattern accepts either 4 or 6 points.
            assertTrue(ended.stream().anyMatch(line -> line.matches("\\[Carol\\] chat: \\[Захват\\] Клан Волки захватил зону \\([46] очков\\), \\+500 опыта")),
                    String.join("\n", ended));
        }
    }

    @Test
    void forpostTeleportsMembersOfTheOwningClan() throws Exception {
        try (StandIn standIn = StandIn.start(temp, folder -> {
            // arena needs only 2 points. lost adds a clan subcommand named lost that points at the
            // world nowhere.
            StandIn.zone(folder, "clan", "arena", "settings.capture.points", 2, "settings.relationArmor.enable", false);
            StandIn.zone(folder, "clan", "lost", "settings.capture.points", 2, "settings.teleport.command", "lost", "settings.teleport.world", "nowhere");
        })) {
            standIn.run("join Alice world 200 64 200", "join Carol", "join Eve");
            // Eve has no clan and gets the missing-clan reply.
            assertPrinted(standIn.run("as Eve clan forpost"), "[Eve] chat: [Захват] У вас нет: клан");
            standIn.run("as Alice clan forpost");
            standIn.await(line -> line.equals("[Alice] chat: [Захват] Ваш клан не владеет этой зоной"));
            // Alice's clan captures arena over three waits. She is then moved away, so the forpost
            // teleport is seen bringing her back to 200 65 200.
            standIn.run("hcaptureevent start arena", "hcaptureevent start lost", "wait 3", "tp Alice 0 64 0", "as Alice clan forpost");
            assertEquals("[Alice] teleport: world 200 65 200", standIn.await(line -> line.startsWith("[Alice] teleport: world 200")));
            assertPrinted(standIn.since(), "[Alice] chat: [Захват] клан Волки: телепорт в зону arena");
            standIn.run("as Carol clan forpost");
            standIn.await(line -> line.equals("[Carol] chat: [Захват] Ваш клан не владеет этой зоной"));
            // The world nowhere is not one of the server's worlds, so lost reports its point as
            // unavailable.
            standIn.run("as Alice clan lost");
            standIn.await(line -> line.equals("[Alice] chat: [Захват] Точка телепорта недоступна"));

            // Deleting lost.yml and reloading removes the lost subcommand. Once the server has
            // stopped, forpost is gone as well.
            standIn.dataFile("captures/lost.yml").delete();
            assertPrinted(standIn.run("hcaptureevent reload", "as Alice clan lost"), "[Alice] chat: Неизвестная подкоманда");
            standIn.run("stop");
            assertPrinted(standIn.run("as Alice clan forpost"), "[Alice] chat: Неизвестная подкоманда");
        }
    }

    @Test
    void withoutHClansTheZoneRunsWithNoClans() throws Exception {
        // server.yml lists only WorldGuard and PlaceholderAPI as hosts, so hClans is absent.
        try (StandIn standIn = StandIn.start(temp, folder -> Files.writeString(folder.resolve("server.yml"),
                "worlds: [world]\nhosts: [WorldGuard, PlaceholderAPI]\n"))) {
            standIn.run("join Alice world 200 64 200");
            // The clan zone still starts, but Alice is told she needs a clan and the capture time
            // stays 0.
            assertPrinted(standIn.run("hcaptureevent start clan", "wait 2"), "[Alice] chat: [Захват] Нужен клан");
            assertEquals("0", parse(standIn, "%hcaptureevent_clan_captureTime%"));
        }
    }
}
