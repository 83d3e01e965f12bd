/*
 * Runs one capture zone's event. startEvent resets every component and starts the timer,
 * selectors, tracker and displays. The periodic tickPlayers and tickSecond calls, and handleKill
 * on kills, then feed players into scoring and visuals, adding points either per player or per
 * clan group. endEvent picks a winner, records it, grants region access, pays rewards and calls
 * cleanup. The active flag gates every entry point, and it is checked again after steps that can
 * end the event partway through.
 */
package ru.pelririx.hcaptureevent.managers;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import ru.pelririx.hcaptureevent.actions.ActionExecutor;
import ru.pelririx.hcaptureevent.capture.CaptureBossBar;
import ru.pelririx.hcaptureevent.capture.CaptureProgressSelector;
import ru.pelririx.hcaptureevent.capture.CaptureRewards;
import ru.pelririx.hcaptureevent.capture.leader.CaptureLeaderTracker;
import ru.pelririx.hcaptureevent.capture.leader.CaptureLeaderboard;
import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;
import ru.pelririx.hcaptureevent.hooks.PacketEventsHook;
import ru.pelririx.hcaptureevent.hooks.clan.ClanHook;
import ru.pelririx.hcaptureevent.storage.HikariDatabase;
import ru.pelririx.hcaptureevent.utils.EventTimer;
import ru.pelririx.hcaptureevent.utils.ParticleDisplay;
import ru.pelririx.hcaptureevent.utils.PlayerTracker;

public class CaptureManager {
    private final String zoneId;
    private final CaptureConfig config;
    private final ActionExecutor actionExecutor;
    private final ClanHook clanHook;

    private final ParticleDisplay particleDisplay;
    private final RelationArmorManager relationArmorManager;
    private final ZoneGlowManager zoneGlowManager;
    private final HikariDatabase database;
    private final RegionAccessManager regionAccessManager;
    private final EventTimer eventTimer;
    /**
     * Maps group name to accumulated group points. The same map instance is handed to the
     * leaderboard and the progress selector, so additions and clears made here are what they read.
     */
    private final Map<String, Integer> groupProgressMap = new HashMap<>();
    private final CaptureLeaderboard leaderboard;
    private final CaptureProgressSelector progressSelector;
    private final CaptureRewards rewards;
    private final CaptureBossBar captureBossBar;
    private final CaptureLeaderTracker leaderTracker;
    public final PlayerTracker playerTracker;

    private boolean active;

    public CaptureManager(String zoneId, CaptureConfig config, ActionExecutor actionExecutor, ClanHook hClansHook,
                          ClanHook townyHook, PacketEventsHook packetEventsHook, HikariDatabase database,
                          RegionAccessManager regionAccessManager) {
        this.zoneId = zoneId;
        this.config = config;
        this.actionExecutor = actionExecutor;
        // The clan hook is chosen once, by towny mode, and every helper built below receives this
        // same hook.
        this.clanHook = config.isTownyMode() ? townyHook : hClansHook;
        this.particleDisplay = new ParticleDisplay(config);
        this.relationArmorManager = new RelationArmorManager(config, clanHook, packetEventsHook);
        this.zoneGlowManager = new ZoneGlowManager();
        this.database = database;
        this.regionAccessManager = regionAccessManager;
        // The timer is built before the tracker and the scoring helpers because each of them takes
        // it as a constructor argument.
        this.eventTimer = new EventTimer(config, this);
        this.playerTracker = new PlayerTracker(config, actionExecutor, clanHook, eventTimer);
        this.leaderboard = new CaptureLeaderboard(config, clanHook, playerTracker, groupProgressMap);
        this.progressSelector = new CaptureProgressSelector(config, clanHook, playerTracker, eventTimer, groupProgressMap);
        this.rewards = new CaptureRewards(config, actionExecutor, clanHook, playerTracker, eventTimer, leaderboard);
        this.captureBossBar = new CaptureBossBar(config, actionExecutor, eventTimer, leaderboard);
        this.leaderTracker = new CaptureLeaderTracker(config, actionExecutor, eventTimer, leaderboard);

    }

    public void startEvent() {
        // A second start while running is ignored. Without this, a restart would wipe live
        // progress.
        if (this.active) return;
        this.playerTracker.clear();
        // cleanup clears leftovers from any earlier run and sets active to false, so active only
        // becomes true below, after the selectors have started.
        cleanup();
        // Previous winners lose region access when a new event begins.
        this.regionAccessManager.revoke(zoneId, config);
        groupProgressMap.clear();
        this.progressSelector.start();
        this.leaderTracker.start();
        this.active = true;


        Collection<? extends Player> onlinePlayers = Bukkit.getOnlinePlayers();
        captureBossBar.setup(onlinePlayers);
        if (config.display_enable) {
            particleDisplay.start();
        }

        // The first online player, or null when nobody is online, serves as the subject and
        // location for the start actions. The remaining arguments pass zeros and empty strings,
        // apart from capture_time.
        Player example = onlinePlayers.stream().findFirst().orElse(null);
        Location loc = example != null ? example.getLocation() : null;
        actionExecutor.execute(example, config.actions_start, loc, 0,
                String.valueOf(config.capture_time), "", "0", "", "0",
                0L, 0.0, 0, "", "", "", 0, 0, "", "", 0, "");

        // The timer and player tracker start last, once active is already true.
        this.eventTimer.start();

        this.playerTracker.start();
    }

    public void endEvent(Player winner, int winnerPoints) {
        // Ignored when no event is running or there is no winner. The owner name from the
        // leaderboard is used for both the database record and the region grant.
        if (!this.active || winner == null) return;

        String owner = leaderboard.ownerName(winner);

        database.recordCapture(zoneId, owner, winner.getName());

        regionAccessManager.grant(zoneId, config, clanHook, owner);

        rewards.executeActions(winner, config.actions_stop, winnerPoints, 1);
        rewards.rewardTopPlayers();
        rewards.rewardWinnerGroup(winner);

        // cleanup sets active to false, so any later endEvent or scoring call in the same tick
        // returns early.
        cleanup();
    }

    /**
     * Used when no one has reached the capture points. In group mode the top player of the best
     * group wins first. Otherwise, or if there is no such player, the overall top player wins.
     * With nobody at all, the event only cleans up and gives no rewards.
     */
    public void endEvent() {
        if (!active) return;
        if (config.isGroupMode()) {
            Player winner = leaderboard.topPlayerFromBestGroup();

            if (winner != null) {
                endEvent(winner, playerTracker.getProgressMap().get(winner.getUniqueId()));
                return;
            }
        }
        leaderboard.topPlayer().ifPresentOrElse(topPlayer ->
                        endEvent(topPlayer, playerTracker.getProgressMap().get(topPlayer.getUniqueId())),
                this::cleanup);
    }

    /**
     * Stops every component and clears group points. It runs both before a start and after an end.
     */
    public void cleanup() {
        this.eventTimer.stop();
        this.relationArmorManager.restoreAll();
        this.zoneGlowManager.restoreAll();
        this.playerTracker.stop();
        this.particleDisplay.stop();
        this.captureBossBar.cleanup();
        this.progressSelector.stop();
        this.leaderTracker.stop();
        this.groupProgressMap.clear();
        this.active = false;
    }

    public boolean isActive() {
        return this.active;
    }

    public UUID getLeader() {
        return this.leaderTracker.leader();
    }

    public boolean hasVisuals(Player player) {
        return relationArmorManager.hasPlayer(player) || zoneGlowManager.hasPlayer(player);
    }

    public boolean restorePlayerVisuals(Player player) {
        // The non-short-circuit | makes both managers restore the player even when the first one
        // already returns true.
        return relationArmorManager.restorePlayer(player) | zoneGlowManager.restorePlayer(player);
    }

    public boolean restoreDeadPlayerVisuals(Player player) {
        return relationArmorManager.restorePlayer(player) | zoneGlowManager.restoreDeadPlayer(player);
    }

    public void clearDeadPlayerVisuals(Player player) {
        zoneGlowManager.clearDeadPlayer(player);
    }

    /**
     * Each gate on active stops the tick once the event has ended partway through. For example, a
     * capture inside updateProgress calls endEvent, which clears active.
     */
    public void tickPlayers(
            Collection<Player> playersInWorld,
            Map<UUID, Player> onlinePlayers
    ) {
        if (!active) {
            return;
        }
        List<Player> playersInZone = playerTracker.tickPlayers(
                playersInWorld,
                onlinePlayers
        );

        if (!active) {
            return;
        }
        // Points for standing in the zone are only given under time scoring.
        if (config.isTimeScoring()) {
            updateProgress(playersInZone);

            if (!active) {
                return;
            }

        }
        // Relation armor depends on group membership, so it is only refreshed in group mode.
        if (config.relationArmor_enable && config.isGroupMode()) {
            relationArmorManager.refresh(playersInZone);
        }

        if (config.zoneGlow_enable) {
            zoneGlowManager.refresh(playersInZone);
        }

    }

    /**
     * Returns true only when the kill was scored. Both players must be active in the tracker.
     */
    public boolean handleKill(Player killer, Player victim) {
        if (!active || !config.isKillScoring() || killer == null || victim == null) {
            return false;
        }
        if (playerTracker.isInactivePlayer(killer.getUniqueId())
                || playerTracker.isInactivePlayer(victim.getUniqueId())) {
            return false;
        }
        // In group mode both players need a clan other than emptyValue, and the clans must differ
        // ignoring case. The killer's clan also needs enough active players: with a minimum of 3
        // and only 2 active, the kill earns nothing.
        if (config.isGroupMode()) {
            String killerClan = clanHook.getClanName(killer.getUniqueId());
            String victimClan = clanHook.getClanName(victim.getUniqueId());
            if (killerClan.equals(config.emptyValue)
                    || victimClan.equals(config.emptyValue)
                    || killerClan.equalsIgnoreCase(victimClan)) {
                return false;
            }
            if (leaderboard.activePlayersFromGroup(killerClan).size() < config.getMinGroupPlayersInZone()) {
                return false;
            }

            addGroupProgress(killerClan, List.of(killer), config.scoring_killPoints);

            return true;
        }
        // Self-kills are only rejected here in solo mode. In group mode the same-clan check
        // already excludes them.
        if (killer.getUniqueId().equals(victim.getUniqueId())) {
            return false;
        }
        int newPoints = rewards.addPlayerProgress(killer, config.scoring_killPoints);

        leaderTracker.updatePlayer(killer, newPoints);

        // Under the capture rule, reaching capture_points ends the event at once. For example, 95
        // points plus 10 for a kill gives 105, which is at least 100, so the killer wins.
        if (config.isCaptureRule() && newPoints >= config.capture_points) {
            endEvent(killer, newPoints);
        }
        return true;
    }

    /**
     * Returns true only during an active towny-mode event, when both players are active in the
     * tracker and share a nation.
     */
    public boolean shouldAllowTownyNationFight(
            Player attacker,
            Player victim
    ) {
        if (
                !active
                        || !config.isTownyMode()
                        || attacker == null
                        || victim == null
        ) {
            return false;
        }
        if (
                playerTracker.isInactivePlayer(attacker.getUniqueId())
                        || playerTracker.isInactivePlayer(victim.getUniqueId())
        ) {
            return false;
        }

        return clanHook.isSameNation(attacker.getUniqueId(), victim.getUniqueId());
    }

    public void tickSecond(Collection<? extends Player> onlinePlayers, Collection<Player> playersInWorld) {
        if (!active) {
            return;
        }
        // The boss bar shows the current leader, the leader's group and progress from the leader
        // tracker.
        captureBossBar.update(
                onlinePlayers,
                leaderTracker.leader(),
                leaderTracker.leaderGroup(),
                leaderTracker.leaderProgress()
        );
        if (config.display_enable) {
            particleDisplay.tick(playersInWorld);
        }
        // The timer advances after the display updates for this second.
        eventTimer.tick();
    }

    /**
     * The selector decides which players or groups count and how much each earns. The loop stops
     * as soon as an award ends the event.
     */
    public void updateProgress(Collection<Player> playersInZone) {
        if (!active || playersInZone == null || playersInZone.isEmpty()) {
            return;
        }
        List<CaptureProgressSelector.ProgressContender> contenders = progressSelector.select(playersInZone);
        for (CaptureProgressSelector.ProgressContender contender : contenders) {
            if (!active) {
                return;
            }
            if (config.isGroupMode()) {
                addGroupProgress(
                        contender.id(),
                        contender.players(),
                        contender.increment()
                );
            } else {
                addPlayerContenderProgress(contender);
            }
        }
    }

    /**
     * Players are handled in order. The first null or offline player, or a capture, stops the
     * loop, so later players in the same contender get nothing on this pass.
     */
    private void addPlayerContenderProgress(CaptureProgressSelector.ProgressContender contender) {
        for (Player player : contender.players()) {
            if (!active || player == null || !player.isOnline()) {
                return;
            }
            int newPoints = rewards.addPlayerProgress(player, contender.increment());

            leaderTracker.updatePlayer(player, newPoints);
            if (config.isCaptureRule() && newPoints >= config.capture_points) {
                endEvent(player, newPoints);
                return;
            }
        }
    }

    private void addGroupProgress(String groupName, List<Player> players, int increment) {
        // merge adds the increment to the group total and returns the new total. A group at 95
        // given 10 moves to 105, counted before any player is checked.
        int newPoints = groupProgressMap.merge(groupName, increment, Integer::sum);
        for (Player player : players) {
            if (!active || player == null || !player.isOnline()) {
                return;
            }
            rewards.addPlayerProgress(player, increment);
        }
        // Once the group total passes capture_points, the group's top player among these players
        // wins with their personal points, or 0 if they have none. If no winner is found, the
        // leader tracker is still left unchanged.
        if (config.isCaptureRule() && newPoints >= config.capture_points) {
            Player winnerPlayer = leaderboard.topPlayerFromGroup(players);
            if (winnerPlayer != null) {
                int playerPoints = playerTracker.getProgressMap().getOrDefault(winnerPlayer.getUniqueId(), 0);
                endEvent(winnerPlayer, playerPoints);
            }
            return;
        }
        Player leader = leaderboard.topPlayerFromGroup(players);
        leaderTracker.updateGroup(groupName, leader, newPoints);
    }

}
