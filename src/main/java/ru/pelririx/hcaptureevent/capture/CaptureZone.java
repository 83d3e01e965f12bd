/*
 * Immutable bundle of a zone's display id, its config, and the manager and scheduler built from
 * it.
 */
package ru.pelririx.hcaptureevent.capture;

import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;
import ru.pelririx.hcaptureevent.managers.CaptureManager;
import ru.pelririx.hcaptureevent.utils.schedule.Scheduler;

public record CaptureZone(
        String id,
        CaptureConfig config,
        CaptureManager captureManager,
        Scheduler scheduler
) {
}
