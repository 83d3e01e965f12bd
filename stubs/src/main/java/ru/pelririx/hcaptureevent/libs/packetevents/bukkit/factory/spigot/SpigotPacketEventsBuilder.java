// Stand-in for the bundled PacketEvents, under the package names the plugin imports.
package ru.pelririx.hcaptureevent.libs.packetevents.bukkit.factory.spigot;

import org.bukkit.plugin.Plugin;

import ru.pelririx.hcaptureevent.libs.packetevents.PacketEventsAPI;
import ru.pelririx.hcaptureevent.libs.packetevents.settings.PacketEventsSettings;

public final class SpigotPacketEventsBuilder {
    private SpigotPacketEventsBuilder() {
    }

    public static PacketEventsAPI<Plugin> build(Plugin plugin, PacketEventsSettings settings) {
        return new PacketEventsAPI<>();
    }
}
