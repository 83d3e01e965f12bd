// Stand-in for the bundled PacketEvents, under the package names the plugin imports.
// Load, init and terminate, and the protocol manager.
package ru.pelririx.hcaptureevent.libs.packetevents;

import java.util.logging.Logger;

import ru.pelririx.hcaptureevent.libs.packetevents.manager.protocol.ProtocolManager;

/**
 * Load, init and terminate here only set flags and log, whereas PacketEvents hooks into and
 * releases the server's network pipeline.
 */
public class PacketEventsAPI<T> {
    private final ProtocolManager protocolManager = new ProtocolManager(this);
    private final Logger logger = Logger.getLogger("PacketEvents");
    private boolean loaded;
    private boolean initialized;
    private boolean terminated;

    public void load() {
        loaded = true;
        logger.info("Loaded");
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void init() {
        if (!loaded) {
            throw new IllegalStateException("PacketEvents is not loaded");
        }
        initialized = true;
        logger.info("Initialized");
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void terminate() {
        initialized = false;
        terminated = true;
        logger.info("Terminated");
    }

    public boolean isTerminated() {
        return terminated;
    }

    public ProtocolManager getProtocolManager() {
        return protocolManager;
    }
}
