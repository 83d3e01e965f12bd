// Stand-in for the bundled PacketEvents, under the package names the plugin imports.
package ru.pelririx.hcaptureevent.libs.packetevents.protocol.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class NBTCompound extends NBT {
    private final Map<String, NBT> tags = new LinkedHashMap<>();

    public void setTag(String key, NBT tag) {
        tags.put(key, tag);
    }
}
