/*
 * Decides, when ticked, whether a zone's capture event starts. It compares the current time,
 * formatted with the configured pattern and time zone, against the configured start times. On a
 * match it starts the event if enough players are online, and otherwise runs the configured
 * min-players actions.
 */
package ru.pelririx.hcaptureevent.schedule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import ru.pelririx.hcaptureevent.actions.ActionExecutor;
import ru.pelririx.hcaptureevent.config.Config;
import ru.pelririx.hcaptureevent.manager.CaptureManager;

public class Scheduler {
    private final Config config;
    private final CaptureManager captureManager;
    /**
     * Matching is exact string equality, so entries must be written in the same pattern as
     * time_format.
     */
    private final Set<String> timeSchedule = new HashSet<>();
    private final SimpleDateFormat timeFormatter;
    private final ActionExecutor actionExecutor;

    public Scheduler(Config config, CaptureManager captureManager, ActionExecutor actionExecutor) {
        this.config = config;
        this.captureManager = captureManager;
        this.actionExecutor = actionExecutor;
        this.timeFormatter = new SimpleDateFormat(config.time_format);
        this.timeFormatter.setTimeZone(TimeZone.getTimeZone(config.time_zone));
        reloadSchedule();
    }

    public void tick(int onlinePlayers) {
        String currentTime = getTime();
        if (timeSchedule.contains(currentTime)) {
            // The comparison is strict. With minPlayers 5, five online players run
            // actions_minPlayers instead of starting the event.
            if (onlinePlayers > config.minPlayers) {
                captureManager.startEvent();
            } else {
                actionExecutor.execute(null, config.actions_minPlayers, null, 0, "0");
            }
        }
    }

    /**
     * Start times are copied, so later edits to config.time_start take effect only after this
     * runs.
     */
    public void reloadSchedule() {
        timeSchedule.clear();
        timeSchedule.addAll(config.time_start);
    }

    public String getTime() {
        try {
            return timeFormatter.format(new Date());
        } catch (Exception e) {
            // If formatting fails, this returns "00:00", which starts the event when that string
            // is in the schedule.
            return "00:00";
        }
    }
}
