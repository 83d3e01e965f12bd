// Stand-in for the bundled PacketEvents, under the package names the plugin imports.
// The equipment a viewer sees on an entity.
package ru.pelririx.hcaptureevent.libs.packetevents.wrapper.play.server;

import java.util.List;

import ru.pelririx.hcaptureevent.libs.packetevents.protocol.packettype.PacketType;
import ru.pelririx.hcaptureevent.libs.packetevents.protocol.player.Equipment;
import ru.pelririx.hcaptureevent.libs.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerEntityEquipment extends PacketWrapper<WrapperPlayServerEntityEquipment> {
    private final int entityId;
    private final List<Equipment> equipment;

    public WrapperPlayServerEntityEquipment(int entityId, List<Equipment> equipment) {
        super(PacketType.Play.Server.ENTITY_EQUIPMENT);
        this.entityId = entityId;
        this.equipment = equipment;
    }

    public int getEntityId() {
        return entityId;
    }

    public List<Equipment> getEquipment() {
        return equipment;
    }
}
