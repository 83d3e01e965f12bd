// Stand-in for the bundled PacketEvents, under the package names the plugin imports.
// The packet types the plugin names.
package ru.pelririx.hcaptureevent.libs.packetevents.protocol.packettype;

public final class PacketType {
    private PacketType() {
    }

    public static final class Status {
        private Status() {
        }

        public enum Client implements PacketTypeCommon {
            REQUEST;

            @Override
            public String getName() {
                return name();
            }
        }
    }

    public static final class Play {
        private Play() {
        }

        public enum Server implements PacketTypeCommon {
            ENTITY_EQUIPMENT;

            @Override
            public String getName() {
                return name();
            }
        }
    }
}
