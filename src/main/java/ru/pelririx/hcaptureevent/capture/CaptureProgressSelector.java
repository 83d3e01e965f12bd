/*
 * Decides on each call which contenders in a zone gain capture progress. select builds contenders
 * either per player, reading PlayerTracker progress, or per group, reading the shared
 * groupProgressMap. selectProgressContenders then narrows the list through the pause rule, one
 * random winner on the first progress tick after start, a tie-break among those about to reach
 * capture_points, and a tie-break in the final second under the time rule. start must be called
 * when an event begins to arm the first-tick draw. Progress is only read here; each contender
 * carries its current value and the increment that may be applied to it.
 */
package ru.pelririx.hcaptureevent.capture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.entity.Player;

import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;
import ru.pelririx.hcaptureevent.hooks.clan.ClanHook;
import ru.pelririx.hcaptureevent.utils.EventTimer;
import ru.pelririx.hcaptureevent.utils.PlayerTracker;

public final class CaptureProgressSelector {
    private final CaptureConfig config;
    private final ClanHook clanHook;
    private final PlayerTracker playerTracker;
    private final EventTimer eventTimer;
    /**
     * Shared group progress map owned elsewhere; this class only reads it.
     */
    private final Map<String, Integer> groupProgressMap;

    /**
     * Set by start and cleared by the first selection that has at least one contender.
     */
    private boolean firstProgressTick;

    public CaptureProgressSelector(CaptureConfig config,
                                   ClanHook clanHook,
                                   PlayerTracker playerTracker,
                                   EventTimer eventTimer,
                                   Map<String, Integer> groupProgressMap) {
        this.config = config;
        this.clanHook = clanHook;
        this.playerTracker = playerTracker;
        this.eventTimer = eventTimer;
        this.groupProgressMap = groupProgressMap;
    }

    public void start() {
        this.firstProgressTick = true;
    }

    public void stop() {
        this.firstProgressTick = false;
    }

    public List<ProgressContender> select(Collection<Player> players) {
        return selectProgressContenders(config.isGroupMode()
                ? buildGroupProgressContenders(players)
                : buildPlayerProgressContenders(players));
    }

    private List<ProgressContender> buildPlayerProgressContenders(Collection<Player> players) {
        List<ProgressContender> contenders = new ArrayList<>();
        for (Player player : players) {
            contenders.add(new ProgressContender(
                    player.getUniqueId().toString(),
                    List.of(player),
                    playerTracker.getProgressMap().getOrDefault(player.getUniqueId(), 0),
                    1));
        }
        return contenders;
    }

    private List<ProgressContender> buildGroupProgressContenders(Collection<Player> players) {
        Map<String, List<Player>> playersByGroup = new LinkedHashMap<>();
        for (Player player : players) {
            String groupName = clanHook.getClanName(player.getUniqueId());
            // Players without a group are left out and never block or pause a capture.
            if (!groupName.equals(config.emptyValue)) {
                playersByGroup.computeIfAbsent(groupName, key -> new ArrayList<>()).add(player);
            }
        }

        // With pauseCapture, any two groups in the zone stop progress, even if one is below the
        // minimum size. For example, 3 members of A and 1 of B return an empty list.
        if (config.pauseCapture && playersByGroup.size() > 1) {
            return List.of();
        }

        List<ProgressContender> contenders = new ArrayList<>();
        for (Map.Entry<String, List<Player>> entry : playersByGroup.entrySet()) {
            // Groups under the minimum are skipped here but were still counted for the pause check
            // above.
            if (entry.getValue().size() < config.getMinGroupPlayersInZone()) {
                continue;
            }

            // With group boost, a group of 3 players in the zone gains 3 per tick; otherwise every
            // group gains 1.
            int increment = config.isGroupBoostEnabled() ? entry.getValue().size() : 1;
            contenders.add(new ProgressContender(
                    entry.getKey(),
                    entry.getValue(),
                    groupProgressMap.getOrDefault(entry.getKey(), 0),
                    increment));
        }

        return contenders;
    }

    private List<ProgressContender> selectProgressContenders(List<ProgressContender> contenders) {
        if (contenders.isEmpty()) {
            return List.of();
        }
        // Applies the pause again after the minimum-size filter; in player mode several players
        // always progress together.
        if (config.isGroupMode() && config.pauseCapture && contenders.size() > 1) {
            return List.of();
        }

        // On the first tick after start only one contender, chosen at random, progresses, so
        // simultaneous entrants do not all gain at once.
        if (firstProgressTick) {
            firstProgressTick = false;
            return contenders.size() > 1 ? List.of(randomElement(contenders)) : contenders;
        }

        if (config.isCaptureRule()) {
            // With capture_points 100: A at 98 plus 3 gives 101, B at 99 plus 1 gives 100, and C
            // at 50 plus 1 gives 51. Only A finishes. If two contenders both project 101, one of
            // them is picked at random.
            List<ProgressContender> finishing = getFinishingContenders(contenders);
            if (!finishing.isEmpty()) {
                return finishing.size() > 1 ? List.of(randomElement(finishing)) : finishing;
            }
        }

        // In the last second of a time-rule capture, if the highest projected totals tie, only one
        // random leader progresses so the event ends with one leader.
        if (config.isTimeRule() && eventTimer.timeLeft <= 1 && contenders.size() > 1) {
            List<ProgressContender> projectedLeaders = getProjectedLeadingContenders(contenders);
            if (projectedLeaders.size() > 1) {
                return List.of(randomElement(projectedLeaders));
            }
        }

        return contenders;
    }

    private List<ProgressContender> getFinishingContenders(List<ProgressContender> contenders) {
        List<ProgressContender> finishing = new ArrayList<>();
        // Starts below any real total, so the first contender that reaches capture_points becomes
        // the best.
        int bestProjectedProgress = -1;

        for (ProgressContender contender : contenders) {
            int projectedProgress = contender.currentProgress() + contender.increment();
            if (projectedProgress < config.capture_points) {
                continue;
            }

            if (projectedProgress > bestProjectedProgress) {
                finishing.clear();
                bestProjectedProgress = projectedProgress;
            }
            if (projectedProgress == bestProjectedProgress) {
                finishing.add(contender);
            }
        }

        return finishing;
    }

    private List<ProgressContender> getProjectedLeadingContenders(List<ProgressContender> contenders) {
        int bestProgress = -1;
        List<ProgressContender> tied = new ArrayList<>();

        for (ProgressContender contender : contenders) {
            int projectedProgress = contender.currentProgress() + contender.increment();
            if (projectedProgress > bestProgress) {
                tied.clear();
                bestProgress = projectedProgress;
            }
            if (projectedProgress == bestProgress) {
                tied.add(contender);
            }
        }

        return tied;
    }

    private <T> T randomElement(List<T> values) {
        return values.get(ThreadLocalRandom.current().nextInt(values.size()));
    }

    /**
     * The id is a player's UUID string or a group name; players lists who is counted, and
     * increment is the gain for one tick.
     */
    public record ProgressContender(String id, List<Player> players, int currentProgress, int increment) {
    }
}
