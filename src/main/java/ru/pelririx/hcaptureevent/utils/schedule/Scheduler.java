/*
 * Starts capture events at configured clock times. Each tick formats the current time with the
 * configured pattern and time zone and looks it up among the start times; a match with enough
 * players online starts the event, and a match without enough players runs the minimum-players
 * actions instead. The constructor loads the schedule, and reloadSchedule copies the configured
 * start times again.
 */
package ru.pelririx.hcaptureevent.utils.schedule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import ru.pelririx.hcaptureevent.actions.ActionExecutor;
import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;
import ru.pelririx.hcaptureevent.managers.CaptureManager;

public class Scheduler {
    private final CaptureConfig config;
    private final CaptureManager captureManager;
    /**
     * Matched by exact string, so entries must be written in the time_format pattern; with HH:mm,
     * a clock at 18:30 formats as "18:30" and matches only that entry.
     */
    private final Set<String> timeSchedule = new HashSet<>();
    private final SimpleDateFormat timeFormatter;
    private final ActionExecutor actionExecutor;

    public Scheduler(CaptureConfig config, CaptureManager captureManager, ActionExecutor actionExecutor) {
        this.config = config;
        this.captureManager = captureManager;
        this.actionExecutor = actionExecutor;

        timeFormatter = new SimpleDateFormat(config.time_format);
        timeFormatter.setTimeZone(TimeZone.getTimeZone(config.time_zone));

        reloadSchedule();
    }

    /**
     * Acts on each tick whose formatted time matches, so how many times it acts per scheduled time
     * depends on the tick rate and the pattern's resolution.
     */
    public void tick(int onlinePlayers) {
        String currentTime = getTime();
        if (timeSchedule.contains(currentTime)) {
            if (onlinePlayers >= config.minPlayers) {
                captureManager.startEvent();
            } else {
                // No player or location is given, so these actions run without a target.
                actionExecutor.execute(null, config.actions_minPlayers, null, 0, "", "", "0", "", "0", 0L, 0D, 0, "", "", "", 0, 0, "", "", 0, "");
            }
        }
    }

    public void reloadSchedule() {
        timeSchedule.clear();
        timeSchedule.addAll(config.time_start);
    }

    public String getTime() {
        try {
            return timeFormatter.format(new Date());
        } catch (Exception e) {
            // On a formatting failure "00:00" is returned and looked up like any formatted time.
            return "00:00";
        }
    }
}
