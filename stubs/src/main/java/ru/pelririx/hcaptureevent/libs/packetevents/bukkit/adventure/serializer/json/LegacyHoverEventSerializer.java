// Stand-in for the bundled PacketEvents, under the package names the plugin imports.
package ru.pelririx.hcaptureevent.libs.packetevents.bukkit.adventure.serializer.json;

public interface LegacyHoverEventSerializer {
}
