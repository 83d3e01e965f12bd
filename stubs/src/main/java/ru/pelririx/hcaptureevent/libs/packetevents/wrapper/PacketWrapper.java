// Stand-in for the bundled PacketEvents, under the package names the plugin imports.
// A packet of one type; subclasses read, write and copy their fields.
package ru.pelririx.hcaptureevent.libs.packetevents.wrapper;

import ru.pelririx.hcaptureevent.libs.packetevents.event.PacketReceiveEvent;
import ru.pelririx.hcaptureevent.libs.packetevents.protocol.packettype.PacketTypeCommon;

public class PacketWrapper<T extends PacketWrapper<T>> {
    private final PacketTypeCommon packetType;

    public PacketWrapper(PacketReceiveEvent event) {
        this(event.getPacketType());
        read();
    }

    public PacketWrapper(PacketTypeCommon packetType) {
        this.packetType = packetType;
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    public void read() {
    }

    public void write() {
    }

    public void copy(T wrapper) {
    }
}
