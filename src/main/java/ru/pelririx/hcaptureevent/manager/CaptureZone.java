/*
 * Groups a zone's id with its config, capture manager and scheduler.
 */
package ru.pelririx.hcaptureevent.manager;

import ru.pelririx.hcaptureevent.config.Config;
import ru.pelririx.hcaptureevent.schedule.Scheduler;

public record CaptureZone(String id, Config config, CaptureManager captureManager, Scheduler scheduler) {
}
