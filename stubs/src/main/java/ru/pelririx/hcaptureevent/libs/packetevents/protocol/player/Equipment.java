// Stand-in for the bundled PacketEvents, under the package names the plugin imports.
package ru.pelririx.hcaptureevent.libs.packetevents.protocol.player;

import ru.pelririx.hcaptureevent.libs.packetevents.protocol.item.ItemStack;

public class Equipment {
    private final EquipmentSlot slot;
    private final ItemStack item;

    public Equipment(EquipmentSlot slot, ItemStack item) {
        this.slot = slot;
        this.item = item;
    }

    public EquipmentSlot getSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return item;
    }
}
