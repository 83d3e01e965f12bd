/*
 * Wraps the status-phase client request packet, which has no fields: one constructor builds it
 * from a received packet event, the other creates an outgoing request, and read, write and copy
 * have nothing to transfer.
 */
package ru.pelririx.hcaptureevent.libs.packetevents.wrapper.status.client;

import ru.pelririx.hcaptureevent.libs.packetevents.event.PacketReceiveEvent;
import ru.pelririx.hcaptureevent.libs.packetevents.protocol.packettype.PacketType;
import ru.pelririx.hcaptureevent.libs.packetevents.wrapper.PacketWrapper;

public class WrapperStatusClientRequest extends PacketWrapper<WrapperStatusClientRequest> {
    public WrapperStatusClientRequest(PacketReceiveEvent event) {
        super(event);
    }

    public WrapperStatusClientRequest() {
        super(PacketType.Status.Client.REQUEST);
    }

    @Override
    public void read() {

    }

    @Override
    public void write() {

    }

    @Override
    public void copy(WrapperStatusClientRequest wrapper) {

    }
}
