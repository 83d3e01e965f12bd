// Stand-in for the bundled PacketEvents, under the package names the plugin imports.
package ru.pelririx.hcaptureevent.libs.packetevents.settings;

public class PacketEventsSettings {
    private boolean checkForUpdates = true;
    private boolean kickOnPacketException = true;
    private boolean kickIfTerminated = true;
    private boolean debug;
    private boolean fullStackTrace;
    private boolean bStats = true;

    public PacketEventsSettings checkForUpdates(boolean value) {
        checkForUpdates = value;
        return this;
    }

    public PacketEventsSettings kickOnPacketException(boolean value) {
        kickOnPacketException = value;
        return this;
    }

    public PacketEventsSettings kickIfTerminated(boolean value) {
        kickIfTerminated = value;
        return this;
    }

    public PacketEventsSettings debug(boolean value) {
        debug = value;
        return this;
    }

    public PacketEventsSettings fullStackTrace(boolean value) {
        fullStackTrace = value;
        return this;
    }

    public PacketEventsSettings bStats(boolean value) {
        bStats = value;
        return this;
    }

    @Override
    public String toString() {
        return "updates=" + checkForUpdates + " kickOnException=" + kickOnPacketException + " kickIfTerminated="
                + kickIfTerminated + " debug=" + debug + " fullStackTrace=" + fullStackTrace + " bStats=" + bStats;
    }
}
