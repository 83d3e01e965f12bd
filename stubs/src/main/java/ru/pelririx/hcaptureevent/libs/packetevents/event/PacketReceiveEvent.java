// Stand-in for the bundled PacketEvents, under the package names the plugin imports.
// A packet received from a client, with its type.
package ru.pelririx.hcaptureevent.libs.packetevents.event;

import ru.pelririx.hcaptureevent.libs.packetevents.protocol.packettype.PacketTypeCommon;

public class PacketReceiveEvent {
    private final PacketTypeCommon packetType;

    public PacketReceiveEvent(PacketTypeCommon packetType) {
        this.packetType = packetType;
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }
}
