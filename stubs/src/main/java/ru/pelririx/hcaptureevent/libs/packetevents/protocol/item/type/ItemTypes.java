// Stand-in for the bundled PacketEvents, under the package names the plugin imports.
package ru.pelririx.hcaptureevent.libs.packetevents.protocol.item.type;

import java.util.Locale;

/**
 * getByName builds a type for any name; PacketEvents looks names up in a registry.
 */
public final class ItemTypes {
    public static final ItemType AIR = new ItemType("air");
    public static final ItemType LEATHER_HELMET = new ItemType("leather_helmet");
    public static final ItemType LEATHER_CHESTPLATE = new ItemType("leather_chestplate");
    public static final ItemType LEATHER_LEGGINGS = new ItemType("leather_leggings");
    public static final ItemType LEATHER_BOOTS = new ItemType("leather_boots");

    private ItemTypes() {
    }

    public static ItemType getByName(String name) {
        return new ItemType(name.toLowerCase(Locale.ROOT));
    }
}
