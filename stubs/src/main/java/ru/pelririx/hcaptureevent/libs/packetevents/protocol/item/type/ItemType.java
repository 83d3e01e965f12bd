// Stand-in for the bundled PacketEvents, under the package names the plugin imports.
package ru.pelririx.hcaptureevent.libs.packetevents.protocol.item.type;

public record ItemType(String name) {
    public String getName() {
        return name;
    }
}
