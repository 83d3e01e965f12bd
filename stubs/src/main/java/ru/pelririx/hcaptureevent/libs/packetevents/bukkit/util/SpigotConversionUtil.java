// Stand-in for the bundled PacketEvents, under the package names the plugin imports.
// Bukkit items to protocol items.
package ru.pelririx.hcaptureevent.libs.packetevents.bukkit.util;

import ru.pelririx.hcaptureevent.libs.packetevents.protocol.item.ItemStack;
import ru.pelririx.hcaptureevent.libs.packetevents.protocol.item.type.ItemTypes;

public final class SpigotConversionUtil {
    private SpigotConversionUtil() {
    }

    public static ItemStack fromBukkitItemStack(org.bukkit.inventory.ItemStack item) {
        return ItemStack.builder().type(ItemTypes.getByName(item.getType().name())).amount(item.getAmount()).build();
    }
}
