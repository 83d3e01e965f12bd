// Stand-in for the bundled PacketEvents, under the package names the plugin imports.
// A channel per online player; an entity-equipment packet sent to a channel is printed for
// that viewer.
package ru.pelririx.hcaptureevent.libs.packetevents.manager.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import ru.pelririx.hcaptureevent.libs.packetevents.PacketEventsAPI;
import ru.pelririx.hcaptureevent.libs.packetevents.protocol.component.ComponentTypes;
import ru.pelririx.hcaptureevent.libs.packetevents.protocol.component.builtin.item.ItemDyeColor;
import ru.pelririx.hcaptureevent.libs.packetevents.protocol.player.Equipment;
import ru.pelririx.hcaptureevent.libs.packetevents.wrapper.PacketWrapper;
import ru.pelririx.hcaptureevent.libs.packetevents.wrapper.play.server.WrapperPlayServerEntityEquipment;

/**
 * PacketEvents writes any packet to the player's network channel without firing listeners; here
 * sendPacketSilently only prints entity-equipment packets for the viewer and returns without
 * effect for any other packet, and getChannel gives a marker record rather than a Netty channel.
 */
public class ProtocolManager {
    private final PacketEventsAPI<?> api;

    private record Channel(UUID player) {
    }

    public ProtocolManager(PacketEventsAPI<?> api) {
        this.api = api;
    }

    public Object getChannel(UUID player) {
        Player online = Bukkit.getPlayer(player);
        return online != null && online.isOnline() ? new Channel(player) : null;
    }

    public void sendPacketSilently(Object channel, PacketWrapper<?> packet) {
        if (!api.isInitialized()) {
            throw new IllegalStateException("PacketEvents is not initialized");
        }
        Player viewer = channel instanceof Channel c ? Bukkit.getPlayer(c.player()) : null;
        if (viewer == null || !(packet instanceof WrapperPlayServerEntityEquipment equipmentPacket)) {
            return;
        }
        String target = String.valueOf(equipmentPacket.getEntityId());
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getEntityId() == equipmentPacket.getEntityId()) {
                target = player.getName();
            }
        }
        List<String> slots = new ArrayList<>();
        for (Equipment equipment : equipmentPacket.getEquipment()) {
            ItemDyeColor dye = equipment.getItem().getComponentOr(ComponentTypes.DYED_COLOR, null);
            slots.add(equipment.getSlot().name().toLowerCase(Locale.ROOT) + "=" + equipment.getItem().getType().getName()
                    + (dye != null ? String.format(" #%06X", dye.getRgb()) : ""));
        }
        Bukkit.getServer().print(viewer.getName(), "equipment", target + " " + String.join(", ", slots));
    }
}
