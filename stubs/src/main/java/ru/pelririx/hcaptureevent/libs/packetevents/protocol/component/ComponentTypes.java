// Stand-in for the bundled PacketEvents, under the package names the plugin imports.
package ru.pelririx.hcaptureevent.libs.packetevents.protocol.component;

import ru.pelririx.hcaptureevent.libs.packetevents.protocol.component.builtin.item.ItemDyeColor;

public final class ComponentTypes {
    public static final ComponentType<ItemDyeColor> DYED_COLOR = new ComponentType<>("dyed_color");

    private ComponentTypes() {
    }
}
