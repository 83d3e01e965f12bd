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
 * Every action type reaches the players. Alice, an operator, triggers the help actions.
 */
class ActionTest {
    /**
     * A fresh folder for each test serves as the server's root, so no config, zone file or
     * database carries over from one test to the next.
     */
    @TempDir
    Path temp;

    /**
     * The join and op lines are run first and their output is dropped, so the returned list starts
     * with what the help command itself printed.
     */
    private List<String> help(String... actions) throws Exception {
        try (StandIn standIn = StandIn.start(temp, folder -> StandIn.resource(folder, "config.yml", "config.yml",
                "actions.handleHelp", List.of(actions)))) {
            // Bob stands at 0 64 40, away from Alice's spot at 0.50 64 0.50. The expected lines
            // therefore show which actions reach other players in the world and which reach only
            // the one who ran the command.
            standIn.run("join Alice", "join Bob world 0 64 40", "op Alice");
            List<String> printed = standIn.run("as Alice hcaptureevent", "wait 3");
            standIn.run("stop");
            return printed;
        }
    }

    @Test
    void textActionsReachThePlayerOrEveryone() throws Exception {
        // The lowercase [message] tag works like [MESSAGE]. [UNKNOWN] and the empty [] tag are
        // expected to print nothing.
        List<String> printed = help(
                "[MESSAGE] {prefix} <red>Привет, {player}",
                "[message] в нижнем регистре",
                "[BROADCAST] всем от {player}",
                "[TITLE] <gold>Заголовок <> <gray>подзаголовок && ticks:30 && updating:false",
                "[TITLE] только заголовок",
                "[ACTIONBAR] <green>панель && ticks:30 && updating:true",
                "[UNKNOWN] ничего",
                "[]");
        // The first eight lines come from the command itself. The broadcast reaches Alice, Bob and
        // the console, and a title without <> gets an empty subtitle. The rest come during the
        // three waits: the title and action bar not marked updating:false are sent again, while
        // the updating:false title appears only once.
        assertEquals(List.of(
                "[Alice] chat: [Захват] Привет, Alice",
                "[Alice] chat: в нижнем регистре",
                "[Alice] chat: всем от Alice",
                "[Bob] chat: всем от Alice",
                "[console] chat: всем от Alice",
                "[Alice] title: Заголовок | подзаголовок",
                "[Alice] title: только заголовок | ",
                "[Alice] actionbar: панель",
                "[Alice] title: только заголовок | ",
                "[Alice] actionbar: панель",
                "[Alice] title: только заголовок | ",
                "[Alice] actionbar: панель",
                "[Alice] title: только заголовок | "), printed.subList(0, 13));
        // The size check proves that nothing else was printed, and on failure it shows every line.
        assertEquals(13, printed.size(), String.join("\n", printed));
    }

    @Test
    void bossBarIsRenamedWhileUpdatingAndHiddenAfterItsTicks() throws Exception {
        try (StandIn standIn = StandIn.start(temp, folder -> StandIn.resource(folder, "config.yml", "config.yml",
                "actions.handleHelp", List.of("[BOSSBAR] очки %hcaptureevent_default_captureTime% && color:RED && style:NOTCHED_10 && ticks:50")))) {
            // Alice stands in the running default zone, so after two waits the bar's placeholder
            // already reads 2.
            standIn.run("join Alice world 100 64 100", "op Alice", "hcaptureevent start default", "wait 2");
            List<String> printed = standIn.run("as Alice hcaptureevent", "wait 1", "as Alice hcaptureevent", "wait 3");
            // The bar is renamed as the value grows by one per wait, with progress kept at 1.00.
            // Running the command again hides the first bar before the new one is shown. The
            // second bar is hidden during the last wait.
            assertEquals(List.of("[Alice] bossbar shown: очки 2 (1.00)", "[Alice] bossbar renamed: очки 3 (1.00)",
                    "[Alice] bossbar hidden: очки 3", "[Alice] bossbar shown: очки 3 (1.00)", "[Alice] bossbar renamed: очки 4 (1.00)",
                    "[Alice] bossbar renamed: очки 5 (1.00)", "[Alice] bossbar renamed: очки 6 (1.00)", "[Alice] bossbar hidden: очки 6"),
                    printed.stream().filter(line -> line.contains("очки")).toList());
        }
    }

    @Test
    void worldActionsParseTheirParametersAndSkipBadNames() throws Exception {
        // The bare [SOUND] falls back to ENTITY_EXPERIENCE_ORB_PICKUP at volume and pitch 1.0, and
        // the bare [PARTICLE] to one ENCHANTED_HIT. Unknown names, #GG0000, color:nope and count:0
        // each print nothing.
        List<String> printed = help(
                "[SOUND] sound:ENTITY_PLAYER_LEVELUP && volume:0.5 && pitch:2",
                "[SOUND]",
                "[SOUND] sound:NO_SUCH_SOUND",
                "[PARTICLE] particle:DUST && color:#FF0000 && size:2 && count:5",
                "[PARTICLE] particle:DUST && color:#GG0000",
                "[PARTICLE] particle:NO_SUCH_PARTICLE",
                "[PARTICLE]",
                "[EFFECT] effect:ENDER_SIGNAL && data:1 && radius:10",
                "[EFFECT] effect:NO_SUCH_EFFECT",
                "[FIREWORK] color:#00FF00 && type:STAR && flicker:false && trail:true && power:2 && count:2",
                "[FIREWORK] color:nope",
                "[FIREWORK] count:0");
        // Particles and fireworks print for both players at Alice's spot, while the sound and the
        // effect print only for Alice. count:2 gives two firework lines per player.
        assertEquals(List.of(
                "[Alice] sound: ENTITY_PLAYER_LEVELUP volume 0.5 pitch 2.0",
                "[Alice] sound: ENTITY_EXPERIENCE_ORB_PICKUP volume 1.0 pitch 1.0",
                "[Alice] particle: DUST #FF0000 size 2.0 x5 at world 0.50 64 0.50",
                "[Bob] particle: DUST #FF0000 size 2.0 x5 at world 0.50 64 0.50",
                "[Alice] particle: ENCHANTED_HIT x1 at world 0.50 64 0.50",
                "[Bob] particle: ENCHANTED_HIT x1 at world 0.50 64 0.50",
                "[Alice] effect: ENDER_SIGNAL data 1 at world 0.50 64 0.50",
                "[Alice] firework: [STAR [#00FF00] trail] power 2 at world 0.50 64 0.50",
                "[Bob] firework: [STAR [#00FF00] trail] power 2 at world 0.50 64 0.50",
                "[Alice] firework: [STAR [#00FF00] trail] power 2 at world 0.50 64 0.50",
                "[Bob] firework: [STAR [#00FF00] trail] power 2 at world 0.50 64 0.50"), printed);
    }

    @Test
    void commandActionsRunAsConsoleOrPlayer() throws Exception {
        // [CONSOLE] runs as the console, where the zone placeholder reads 0 because no zone is
        // running. The execute:/ prefix is dropped, but the later a:b stays in the command. A bare
        // [PLAYER] ends in the server's Unknown command reply.
        List<String> printed = help(
                "[CONSOLE] papi parse {player} консоль: %hcaptureevent_default_captureTime%",
                "[PLAYER] execute:/papi parse me a:b {player}",
                "[PLAYER]",
                "[CLOSE]");
        assertEquals(List.of(
                "[console] chat: консоль: 0",
                "[Alice] chat: a:b Alice",
                "[Alice] chat: Unknown command",
                "[Alice] inventory: closed"), printed);
    }

    @Test
    void vaultActionsChangeTheBalance() throws Exception {
        // With no action, the count is given. set prints the change from the old balance: 50 after
        // 70 shows -20. The second clear finds the balance already at 0 and prints nothing, so six
        // actions give five lines.
        List<String> printed = help(
                "[VAULT] count:100",
                "[VAULT] action:take && count:30",
                "[VAULT] action:set && count:50",
                "[VAULT] action:set && count:80",
                "[VAULT] action:clear",
                "[VAULT] action:clear");
        assertEquals(List.of(
                "[Vault] INFO Alice balance 100.0 (+100.0)",
                "[Vault] INFO Alice balance 70.0 (-30.0)",
                "[Vault] INFO Alice balance 50.0 (-20.0)",
                "[Vault] INFO Alice balance 80.0 (+30.0)",
                "[Vault] INFO Alice balance 0.0 (-80.0)"), printed);
    }

    @Test
    void withNoPlayerActionsGoToEveryOnlinePlayer() throws Exception {
        // The zone is set to start in the current or next UTC minute and needs 5 players. With
        // only two online, the reload or the wait after it runs actions.minPlayers.
        try (StandIn standIn = StandIn.start(temp, folder -> StandIn.zone(folder, "default", "arena",
                "settings.time.enable", true, "settings.time.start", StandIn.thisAndNextMinuteUtc(), "settings.time.zone", "UTC",
                "settings.minPlayers", 5, "actions.minPlayers", List.of("[MESSAGE] мало: {player}", "[SOUND]",
                        "[PARTICLE] particle:FLAME", "[VAULT] count:5", "[CLOSE]")))) {
            standIn.run("join Alice", "join Bob world 0 64 40");
            List<String> printed = standIn.run("hcaptureevent reload", "wait 1");
            // Each action runs once for every online player, and {player} comes out empty. Each
            // player's particles appear at their own spot: Bob's at 0 64 40 and Alice's at 0.50 64
            // 0.50. The lines are checked one by one, so their order is not pinned.
            for (String line : List.of("[Alice] chat: мало: ", "[Bob] chat: мало: ", "[Alice] sound: ENTITY_EXPERIENCE_ORB_PICKUP volume 1.0 pitch 1.0",
                    "[Bob] particle: FLAME x1 at world 0 64 40", "[Alice] particle: FLAME x1 at world 0.50 64 0.50",
                    "[Vault] INFO Bob balance 5.0 (+5.0)", "[Alice] inventory: closed", "[Bob] inventory: closed")) {
                assertPrinted(printed, line);
            }
            assertTrue(printed.contains("[Vault] INFO Alice balance 5.0 (+5.0)"));
        }
    }
}
