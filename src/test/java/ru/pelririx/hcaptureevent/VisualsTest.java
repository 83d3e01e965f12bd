/*
 * Checks the leather armour each participant is sent for allies and enemies, and the glow on
 * players in the zone, by reading the printed equipment and glowing lines. Equipment lines are
 * sorted before they are compared, so the order in which viewers are served does not matter. The
 * last test checks that PacketEvents loads, initialises and terminates alongside the plugin, and
 * that an unparsable colour fails only that zone.
 */
package ru.pelririx.hcaptureevent;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.pelririx.hcaptureevent.CommandTest.assertPrinted;

/**
 * Relation armour through the bundled PacketEvents, and the zone glow, in a clan zone.
 */
class VisualsTest {
    /**
     * What a viewer is sent when relation armour is taken off again.
     */
    private static final String AIR = "helmet=air, chest_plate=air, leggings=air, boots=air";

    @TempDir
    Path temp;

    private static String leather(String hex) {
        return "helmet=leather_helmet " + hex + ", chest_plate=leather_chestplate " + hex + ", leggings=leather_leggings " + hex
                + ", boots=leather_boots " + hex;
    }

    private static List<String> equipment(List<String> printed) {
        return printed.stream().filter(line -> line.contains("equipment")).sorted().toList();
    }

    @Test
    void participantsSeeAlliesAndEnemiesInTheirColoursUntilTheyLeave() throws Exception {
        // The colours use two notations: &#00FF00 comes out as #00FF00, and the name gold comes
        // out as #FFA500.
        try (StandIn standIn = StandIn.start(temp, folder -> StandIn.zone(folder, "clan", "arena",
                "settings.relationArmor.allies.color", "&#00FF00", "settings.relationArmor.enemies.color", "gold"))) {
            standIn.run("join Alice world 200 64 200", "join Bob world 201 64 201", "join Carol world 202 64 202", "hcaptureevent start arena");
            // Alice and Bob see each other in the ally green. Each of them sees Carol in the enemy
            // gold, and Carol sees both of them in gold.
            assertEquals(List.of(
                    "[Alice] equipment: Bob " + leather("#00FF00"), "[Alice] equipment: Carol " + leather("#FFA500"),
                    "[Bob] equipment: Alice " + leather("#00FF00"), "[Bob] equipment: Carol " + leather("#FFA500"),
                    "[Carol] equipment: Alice " + leather("#FFA500"), "[Carol] equipment: Bob " + leather("#FFA500")),
                    equipment(standIn.run("wait 1")));
            // Armour is sent once, not again on later ticks.
            assertEquals(List.of(), equipment(standIn.run("wait 2")));

            // Carol leaving the zone clears her pairs in both directions, while Alice and Bob keep
            // theirs.
            assertEquals(List.of("[Alice] equipment: Carol " + AIR, "[Bob] equipment: Carol " + AIR,
                    "[Carol] equipment: Alice " + AIR, "[Carol] equipment: Bob " + AIR), equipment(standIn.run("tp Carol 0 64 0", "wait 1")));
            // Quitting, being killed and stopping the zone each clear the armour between Alice and
            // Bob.
            assertEquals(List.of("[Alice] equipment: Bob " + AIR, "[Bob] equipment: Alice " + AIR), equipment(standIn.run("quit Bob")));
            standIn.run("join Bob world 201 64 201", "wait 1");
            assertEquals(List.of("[Alice] equipment: Bob " + AIR, "[Bob] equipment: Alice " + AIR), equipment(standIn.run("kill Alice")));
            standIn.run("respawn Alice", "wait 1", "tp Alice 200 64 200", "wait 1");
            assertEquals(List.of("[Alice] equipment: Bob " + AIR, "[Bob] equipment: Alice " + AIR),
                    equipment(standIn.run("hcaptureevent stop arena")));
        }
    }

    @Test
    void aDisabledSideShowsNothingAndGlowFollowsTheZone() throws Exception {
        // With allies disabled, only enemy pairs get armour, in the clan example's enemy colour
        // #FF0000.
        try (StandIn standIn = StandIn.start(temp, folder -> StandIn.zone(folder, "clan", "arena", "settings.relationArmor.allies.enable", false))) {
            standIn.run("join Alice world 200 64 200", "join Bob world 201 64 201", "join Carol world 202 64 202", "hcaptureevent start arena");
            List<String> shown = standIn.run("wait 1");
            assertEquals(List.of("[Alice] equipment: Carol " + leather("#FF0000"), "[Bob] equipment: Carol " + leather("#FF0000"),
                    "[Carol] equipment: Alice " + leather("#FF0000"), "[Carol] equipment: Bob " + leather("#FF0000")), equipment(shown));
            assertPrinted(shown, "[Alice] glowing: true");
            // Glow follows presence: it goes off for Alice when she leaves, and for the others
            // when the zone stops.
            assertPrinted(standIn.run("tp Alice 0 64 0", "wait 1"), "[Alice] glowing: false");
            List<String> stopped = standIn.run("hcaptureevent stop arena");
            assertPrinted(stopped, "[Bob] glowing: false");
            assertPrinted(stopped, "[Carol] glowing: false");
        }
    }

    @Test
    void packetEventsRunsWithThePluginAndABadColourFailsTheZone() throws Exception {
        try (StandIn standIn = StandIn.start(temp, folder -> StandIn.zone(folder, "clan", "arena", "settings.relationArmor.enemies.color", "#XYZ"))) {
            // Everything printed since the server started, since no run has been made yet.
            List<String> started = standIn.server.printed();
            assertTrue(started.indexOf("[PacketEvents] INFO Loaded") < started.indexOf("[PacketEvents] INFO Initialized"));
            // The hex digits XYZ cannot be parsed, so arena.yml fails to load with this message
            // while the server still starts.
            assertPrinted(started, "[console] chat: [Захват] Не удалось загрузить зону arena.yml: For input string: \"XYZ\" under radix 16");
            standIn.run("stop");
            assertPrinted(standIn.since(), "[PacketEvents] INFO Terminated");
        }
    }
}
