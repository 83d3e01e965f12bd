/*
 * Tracks the current capture leader (player, group in group mode, and progress) and announces
 * changes through the leaderChange actions, at most once per leaderChangeInterval seconds. start
 * resets the state and opens the first throttle window; stop clears everything. updatePlayer and
 * updateGroup receive progress reports and may replace the leader, while the announced fields
 * remember what was last announced so the same leader is not announced twice. Readers get the
 * state through leader, leaderGroup and leaderProgress.
 */
package ru.pelririx.hcaptureevent.capture.runtime;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import ru.pelririx.hcaptureevent.actions.ActionExecutor;
import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;
import ru.pelririx.hcaptureevent.utils.EventTimer;

public final class CaptureLeaderTracker {

    private final CaptureConfig config;
    private final ActionExecutor actionExecutor;
    private final EventTimer eventTimer;
    private final CaptureLeaderboard leaderboard;

    private UUID leader;
    private UUID announcedLeader;
    private String leaderGroup;
    private String announcedLeaderGroup;
    /**
     * Start of the current throttle window; shouldSkipAnnounce compares against it and resets it.
     */
    private long lastCheckMillis;
    private int leaderProgress;

    public CaptureLeaderTracker(CaptureConfig config, ActionExecutor actionExecutor,
                                EventTimer eventTimer, CaptureLeaderboard leaderboard) {
        this.config = config;
        this.actionExecutor = actionExecutor;
        this.eventTimer = eventTimer;
        this.leaderboard = leaderboard;
    }

    public void start() {
        leader = null;
        announcedLeader = null;
        leaderGroup = null;
        announcedLeaderGroup = null;
        leaderProgress = 0;
        // Using now rather than 0 means nothing is announced during the first leaderChangeInterval
        // seconds.
        lastCheckMillis = System.currentTimeMillis();
    }

    public void stop() {
        leader = null;
        announcedLeader = null;
        leaderGroup = null;
        announcedLeaderGroup = null;
        leaderProgress = 0;
        lastCheckMillis = 0L;
    }

    public void updatePlayer(Player player, int progress) {
        UUID playerId = player.getUniqueId();
        // A tie keeps the incumbent: leader A at 10 and B reporting 10 leaves A, while B reporting
        // 11 takes over. The leader's own report always overwrites, even with a lower value.
        if (leader == null || Objects.equals(leader, playerId) || progress > leaderProgress) {
            leader = playerId;
            leaderProgress = progress;
        }

        // The throttle runs before the already-announced check and restarts its window whenever it
        // passes, so a call that announces nothing still uses up the interval.
        if (shouldSkipAnnounce()) {
            return;
        }

        if (leader == null || Objects.equals(announcedLeader, leader)) {
            return;
        }

        Player leaderPlayer = Bukkit.getPlayer(leader);
        // An offline leader is not marked announced, so a later call retries.
        if (leaderPlayer == null) {
            return;
        }

        announcedLeader = leader;
        announce(leaderPlayer);
    }

    public void updateGroup(String groupName, Player player, int groupProgress) {
        if (groupName == null || groupName.equals(config.emptyValue) || player == null) {
            return;
        }

        boolean sameGroup = leaderGroup != null && leaderGroup.equalsIgnoreCase(groupName);
        // A different group takes over only with strictly higher progress; the leading group
        // always updates, even downward, and its reporting player becomes the leader.
        if (leaderGroup != null && !sameGroup && groupProgress <= leaderProgress) {
            return;
        }

        leaderGroup = groupName;
        leader = player.getUniqueId();
        leaderProgress = groupProgress;

        if (shouldSkipAnnounce()) {
            return;
        }

        // Only a change of group is announced, compared case-insensitively; a new top player
        // inside the same group is not.
        if (leaderGroup == null || isGroupAnnounced()) {
            return;
        }

        announcedLeaderGroup = leaderGroup;
        announcedLeader = leader;
        announce(player);
    }

    public UUID leader() {
        return leader;
    }

    public String leaderGroup() {
        return leaderGroup;
    }

    public int leaderProgress() {
        return leaderProgress;
    }

    private boolean shouldSkipAnnounce() {
        long now = System.currentTimeMillis();
        // Seconds to milliseconds, e.g. 5 s becomes 5000 ms.
        long checkIntervalMillis = config.leaderChangeInterval * 1000L;
        if (now - lastCheckMillis < checkIntervalMillis) {
            return true;
        }

        lastCheckMillis = now;
        return false;
    }

    private boolean isGroupAnnounced() {
        // announcedLeaderGroup starts null, and equalsIgnoreCase(null) is false, so the first
        // group is announced.
        return leaderGroup.equalsIgnoreCase(announcedLeaderGroup);
    }

    private void announce(Player player) {
        String groupName = leaderboard.groupName(player);
        String groupProgress = String.valueOf(leaderboard.groupProgress(groupName));
        // The group name and progress fill both the clan and town slots; reward values come
        // straight from config.
        actionExecutor.execute(player, config.actions_leaderChange, player.getLocation(), leaderProgress,
                String.valueOf(eventTimer.timeLeft), groupName, groupProgress,
                groupName, groupProgress,
                config.hclans_expReward, config.towny_moneyReward, config.towny_bonusBlocksReward,
                leaderboard.ownerName(player), player.getName(), config.capture_rule, config.capture_points,
                0, "", "", 0, "");
    }
}
