/*
 * Counts down a capture's remaining time: start loads capture_time, each tick subtracts one while
 * active and the time rule is on, and reaching zero clamps the count at zero and ends the event
 * through the capture manager.
 */
package ru.pelririx.hcaptureevent.utils;

import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;
import ru.pelririx.hcaptureevent.managers.CaptureManager;

public class EventTimer {
    private final CaptureConfig config;
    private final CaptureManager captureManager;

    /**
     * Read directly by PlayerTracker, which passes it as text to every action it runs.
     */
    public int timeLeft;
    private boolean active;

    public EventTimer(CaptureConfig config, CaptureManager captureManager) {
        this.config = config;
        this.captureManager = captureManager;
    }

    public void start() {
        timeLeft = config.capture_time;
        active = true;
    }

    public void tick() {
        if (!active || !config.isTimeRule()) {
            return;
        }

        timeLeft--;
        if (timeLeft <= 0) {
            timeLeft = 0;
            captureManager.endEvent();
        }
    }

    public void stop() {
        active = false;
    }
}
