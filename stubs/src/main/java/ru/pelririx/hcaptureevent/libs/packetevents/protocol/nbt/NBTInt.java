// Stand-in for the bundled PacketEvents, under the package names the plugin imports.
package ru.pelririx.hcaptureevent.libs.packetevents.protocol.nbt;

public class NBTInt extends NBT {
    private final int value;

    public NBTInt(int value) {
        this.value = value;
    }

    public int getAsInt() {
        return value;
    }
}
