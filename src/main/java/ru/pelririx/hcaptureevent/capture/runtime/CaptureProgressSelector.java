/*
 * Decides, on each capture tick, which players or clan groups gain progress from the players
 * currently in the zone. select builds contenders, one per player in solo mode or one per
 * qualifying clan in group mode, each carrying its current progress and its per-tick increment. It
 * then filters them through the pause, first-tick, capture-point and last-second rules. The
 * firstProgressTick flag, set by start and cleared by stop or by the first selection that gets
 * past the empty and pause checks, makes the opening tick reward one random contender. Group
 * progress comes from a map shared with the caller, which this class only reads.
 */
package ru.pelririx.hcaptureevent.capture.runtime;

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
    private final Map<String, Integer> groupProgressMap;

    /**
     * True from start until the first selection that gets past the empty and pause checks; stop
     * also clears it.
     */
    private boolean firstProgressTick;

    public CaptureProgressSelector(
            CaptureConfig config,
            ClanHook clanHook,
            PlayerTracker playerTracker,
            EventTimer eventTimer,
            Map<String, Integer> groupProgressMap
    ) {
        this.config = config;
        this.clanHook = clanHook;
        this.playerTracker = playerTracker;
        this.eventTimer = eventTimer;
        this.groupProgressMap = groupProgressMap;
    }

    public void start() {
        firstProgressTick = true;
    }

    public void stop() {
        firstProgressTick = false;
    }

    public List<ProgressContender> select(Collection<Player> players) {
        // With pause enabled in group mode, two different clans in the zone (compared ignoring
        // case) freeze progress for everyone, so an empty list is returned before any contenders
        // are built.
        if (config.isGroupMode() && config.pauseCapture && hasMultipleGroups(players)) {
            return List.of();
        }

        return selectProgressContenders(buildProgressContenders(players));
    }

    private List<ProgressContender> buildProgressContenders(Collection<Player> players) {
        // In solo mode every player is a contender keyed by their UUID string, with tracked
        // progress defaulting to 0 and a fixed increment of 1.
        if (!config.isGroupMode()) {
            List<ProgressContender> contenders = new ArrayList<>();

            for (Player player : players) {
                contenders.add(new ProgressContender(
                        player.getUniqueId().toString(),
                        List.of(player),
                        playerTracker.getProgressMap().getOrDefault(player.getUniqueId(), 0),
                        1
                ));
            }

            return contenders;
        }

        Map<String, List<Player>> playersByGroup = new LinkedHashMap<>();

        for (Player player : players) {
            String groupName = clanHook.getClanName(player.getUniqueId());

            // Players whose clan name equals the configured empty value count as clanless and are
            // left out of group mode entirely.
            if (!groupName.equals(config.emptyValue)) {
                playersByGroup.computeIfAbsent(groupName, key -> new ArrayList<>()).add(player);
            }
        }

        List<ProgressContender> contenders = new ArrayList<>();

        for (Map.Entry<String, List<Player>> entry : playersByGroup.entrySet()) {
            // Clans with fewer members in the zone than the configured minimum earn nothing this
            // tick; with a minimum of 2, a lone member's clan is skipped.
            if (entry.getValue().size() < config.getMinGroupPlayersInZone()) {
                continue;
            }

            // With group boost, the increment is the number of members present, so 3 members gain
            // 3 points per tick; without it, every clan gains 1.
            int increment = config.isGroupBoostEnabled() ? entry.getValue().size() : 1;

            contenders.add(new ProgressContender(
                    entry.getKey(),
                    entry.getValue(),
                    groupProgressMap.getOrDefault(entry.getKey(), 0),
                    increment
            ));
        }

        return contenders;
    }

    private boolean hasMultipleGroups(Collection<Player> players) {
        String firstGroup = null;

        for (Player player : players) {
            String groupName = clanHook.getClanName(player.getUniqueId());

            if (groupName.equals(config.emptyValue)) {
                continue;
            }

            if (firstGroup == null) {
                firstGroup = groupName;
                continue;
            }

            // Clan names are compared ignoring case here, while buildProgressContenders groups
            // players by exact name.
            if (!firstGroup.equalsIgnoreCase(groupName)) {
                return true;
            }
        }

        return false;
    }

    private List<ProgressContender> selectProgressContenders(List<ProgressContender> contenders) {
        if (contenders.isEmpty()) {
            return List.of();
        }

        // The pause check is repeated on the built list, so it also applies whenever more than one
        // contender survives grouping and the minimum-size filter.
        if (config.isGroupMode() && config.pauseCapture && contenders.size() > 1) {
            return List.of();
        }

        // The very first tick goes to a single randomly chosen contender
        if (firstProgressTick) {
            // Clearing the flag here means a first tick with a single contender also uses up the
            // random-start rule.
            firstProgressTick = false;
            return contenders.size() > 1
                    ? List.of(randomElement(contenders))
                    : contenders;
        }

        // Under the capture rule, if any contender would reach capture_points this tick, only the
        // highest projected total progresses, chosen at random among ties, so at most one
        // finishes. With 100 points, A at 98 with increment 3 projects 101 and B at 99 with
        // increment 1 projects 100, so only A advances.
        if (config.isCaptureRule()) {
            List<ProgressContender> finishing = getFinishingContenders(contenders);

            if (!finishing.isEmpty()) {
                return finishing.size() > 1
                        ? List.of(randomElement(finishing))
                        : finishing;
            }
        }

        // On the last second, a tie between projected leaders is broken at random
        if (config.isTimeRule() && eventTimer.timeLeft <= 1 && contenders.size() > 1) {
            List<ProgressContender> projectedLeaders = getProjectedLeadingContenders(contenders);

            // A single projected leader falls through, so every contender still progresses on the
            // last second.
            if (projectedLeaders.size() > 1) {
                return List.of(randomElement(projectedLeaders));
            }
        }

        // When no rule applies, all contenders progress together.
        return contenders;
    }

    private List<ProgressContender> getFinishingContenders(List<ProgressContender> contenders) {
        List<ProgressContender> finishing = new ArrayList<>();
        // The -1 start means the first contender at or above capture_points always resets the
        // list; contenders below the threshold are never counted.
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

    /**
     * Works like getFinishingContenders but without the threshold, returning every contender tied
     * for the highest projected total.
     */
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
        // Callers only pass non-empty lists, which nextInt needs because a bound of 0 throws
        // IllegalArgumentException.
        return values.get(ThreadLocalRandom.current().nextInt(values.size()));
    }

    /**
     * id is a UUID string in solo mode or a clan name in group mode; currentProgress is a snapshot
     * taken when the contender is built.
     */
    public record ProgressContender(
            String id,
            List<Player> players,
            int currentProgress,
            int increment
    ) {
    }
}
