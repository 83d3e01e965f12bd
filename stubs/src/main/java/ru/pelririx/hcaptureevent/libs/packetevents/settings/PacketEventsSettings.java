// Stand-in for the bundled PacketEvents, under the package names the plugin imports.
// The stand-in has no updates, kicks, debug output or statistics, so the settings are accepted
// and have nothing to change.
package ru.pelririx.hcaptureevent.libs.packetevents.settings;

public class PacketEventsSettings {
    public PacketEventsSettings checkForUpdates(boolean value) {
        return this;
    }

    public PacketEventsSettings kickOnPacketException(boolean value) {
        return this;
    }

    public PacketEventsSettings kickIfTerminated(boolean value) {
        return this;
    }

    public PacketEventsSettings debug(boolean value) {
        return this;
    }

    public PacketEventsSettings fullStackTrace(boolean value) {
        return this;
    }

    public PacketEventsSettings bStats(boolean value) {
        return this;
    }

}
