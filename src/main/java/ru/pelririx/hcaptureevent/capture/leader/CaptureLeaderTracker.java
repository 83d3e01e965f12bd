/*
 * Tracks the current capture leader (a player, or a player standing for a clan) and runs the
 * configured leader-change actions when that leader changes, at most once per configured interval.
 * Call start() before feeding progress through updatePlayer or updateGroup, and call stop()
 * afterwards; both reset the shared leader, announced and progress fields. Each update first
 * decides the leader, then passes a time throttle, then compares the leader with what was last
 * announced. announce() builds its placeholder values from CaptureLeaderboard and EventTimer and
 * hands them to ActionExecutor.
 */
package ru.pelririx.hcaptureevent.capture.leader;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import ru.pelririx.hcaptureevent.actions.ActionExecutor;
import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;
import ru.pelririx.hcaptureevent.utils.EventTimer;

public final class CaptureLeaderTracker {
    private final ActionExecutor actionExecutor;
    private final CaptureConfig config;
    private final EventTimer eventTimer;
    private final CaptureLeaderboard leaderboard;

    private UUID leader;
    private UUID announcedLeader;
    private String leaderGroup;
    private String announcedLeaderGroup;
    /**
     * Both update paths share this field. After updatePlayer it holds one player's progress, after
     * updateGroup a clan's, and each path compares against whatever the other stored last.
     */
    private int leaderProgress;
    private long lastCheckMillis = 0L;

    public CaptureLeaderTracker(
            CaptureConfig config,
            ActionExecutor actionExecutor,
            EventTimer eventTimer,
            CaptureLeaderboard leaderboard
    ) {
        this.actionExecutor = actionExecutor;
        this.config = config;
        this.eventTimer = eventTimer;
        this.leaderboard = leaderboard;
    }

    public void start() {
        this.leader = null;
        this.announcedLeader = null;
        this.leaderGroup = null;
        this.announcedLeaderGroup = null;
        this.leaderProgress = 0;
        this.lastCheckMillis = System.currentTimeMillis();
    }

    public void stop() {
        this.leader = null;
        this.announcedLeader = null;
        this.leaderGroup = null;
        this.announcedLeaderGroup = null;
        this.leaderProgress = 0;
        this.lastCheckMillis = 0L;
    }

    public void updatePlayer(Player player, int playerProgress) {
        UUID playerId = player.getUniqueId();
        // The current leader may change its own progress in either direction. Another player takes
        // over only with strictly greater progress, so on a tie the leader stays: with the leader
        // at 10, a rival at 10 is ignored and a rival at 11 takes over.
        if (this.leader == null || Objects.equals(this.leader, playerId) || playerProgress > this.leaderProgress) {
            this.leader = playerId;
            this.leaderProgress = playerProgress;
        }

        // The throttle runs before the already-announced check, so a call that passes it restarts
        // the window even when nothing gets announced. An offline leader is also left unannounced,
        // and a later call can try again.
        if (shouldSkipAnnounce()) return;
        if (this.leader == null || Objects.equals(this.announcedLeader, this.leader)) return;

        Player announcedLeaderPlayer = Bukkit.getPlayer(this.leader);
        if (announcedLeaderPlayer == null) return;

        this.announcedLeader = this.leader;
        announce(announcedLeaderPlayer);
    }

    public void updateGroup(String clanName, Player player, int clanProgress) {
        if (clanName == null || clanName.equals(config.emptyValue)) return;
        if (player == null) return;

        // Clan names compare ignoring case, and a different clan must beat leaderProgress
        // strictly. When the same clan reports, the calling player becomes leader and the clan's
        // progress is overwritten, even if it is lower.
        boolean sameLeaderGroup = this.leaderGroup != null && this.leaderGroup.equalsIgnoreCase(clanName);
        if (this.leaderGroup != null && !sameLeaderGroup && clanProgress <= this.leaderProgress) return;

        this.leaderGroup = clanName;
        this.leader = player.getUniqueId();
        this.leaderProgress = clanProgress;

        if (shouldSkipAnnounce()) return;
        // equalsIgnoreCase returns false for a null announcedLeaderGroup, so the first clan to
        // pass the throttle gets announced.
        if (this.leaderGroup == null || isGroupAnnounced()) return;

        this.announcedLeaderGroup = this.leaderGroup;
        this.announcedLeader = this.leader;
        announce(player);
    }

    public UUID leader() {
        return this.leader;
    }

    public String leaderGroup() {
        return this.leaderGroup;
    }

    public int leaderProgress() {
        return this.leaderProgress;
    }

    private boolean shouldSkipAnnounce() {
        long now = System.currentTimeMillis();
        // The interval is configured in seconds. With 5 it is 5000 ms: if the window opened at
        // t=0, a call at t=3000 is skipped, and a call at t=6000 passes and moves the window start
        // to 6000.
        long intervalMillis = config.leaderChangeInterval * 1000L;
        if (now - this.lastCheckMillis < intervalMillis) {
            return true;
        } else {
            this.lastCheckMillis = now;
            return false;
        }
    }

    private boolean isGroupAnnounced() {
        return this.leaderGroup.equalsIgnoreCase(this.announcedLeaderGroup);
    }

    private void announce(Player player) {
        // The clan name and its progress go into two placeholder slots each. The arguments are
        // positional, so their order must match ActionExecutor.execute.
        String groupName = this.leaderboard.groupName(player);
        String groupProgress = String.valueOf(this.leaderboard.groupProgress(groupName));

        this.actionExecutor.execute(
                player, config.actions_leaderChange, player.getLocation(),
                this.leaderProgress,
                String.valueOf(this.eventTimer.timeLeft),
                groupName, groupProgress,
                groupName, groupProgress,
                config.hclans_expReward,
                config.towny_moneyReward,
                config.towny_bonusBlocksReward,
                this.leaderboard.ownerName(player),
                player.getName(),
                config.capture_rule,
                config.capture_points,
                0,
                "",
                "",
                0,
                ""
        );
    }
}
