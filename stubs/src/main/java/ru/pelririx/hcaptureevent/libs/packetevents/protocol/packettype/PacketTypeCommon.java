// Stand-in for the bundled PacketEvents, under the package names the plugin imports.
package ru.pelririx.hcaptureevent.libs.packetevents.protocol.packettype;

public interface PacketTypeCommon {
    String getName();
}
