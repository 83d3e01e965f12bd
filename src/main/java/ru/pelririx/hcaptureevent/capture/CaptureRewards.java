/*
 * Hands out capture rewards. Place rewards go by ranking on the progress tracker, and a group
 * reward goes to the winner's clan through the clan hook. Level actions fire when a player's total
 * hits a configured value exactly, and progress actions fire on multiples of five. Every action
 * list runs through executeActions, which fills placeholders from the leaderboard, timer and zone
 * config.
 */
package ru.pelririx.hcaptureevent.capture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import ru.pelririx.hcaptureevent.actions.ActionExecutor;
import ru.pelririx.hcaptureevent.capture.leader.CaptureLeaderboard;
import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;
import ru.pelririx.hcaptureevent.hooks.clan.ClanHook;
import ru.pelririx.hcaptureevent.utils.EventTimer;
import ru.pelririx.hcaptureevent.utils.PlayerTracker;

public final class CaptureRewards {

    private final CaptureConfig config;
    private final ActionExecutor actionExecutor;
    private final ClanHook clanHook;
    private final PlayerTracker playerTracker;
    private final EventTimer eventTimer;
    private final CaptureLeaderboard leaderboard;

    public CaptureRewards(
            CaptureConfig config,
            ActionExecutor actionExecutor,
            ClanHook clanHook,
            PlayerTracker playerTracker,
            EventTimer eventTimer,
            CaptureLeaderboard leaderboard
    ) {
        this.config = config;
        this.actionExecutor = actionExecutor;
        this.clanHook = clanHook;
        this.playerTracker = playerTracker;
        this.eventTimer = eventTimer;
        this.leaderboard = leaderboard;
    }

    public void rewardTopPlayers() {
        if (config.place_rewards.isEmpty()) return;

        List<Map.Entry<UUID, Integer>> entries = new ArrayList<>(playerTracker.getProgressMap().entrySet());
        // Sorts by progress, highest first. List.sort is stable, so tied players keep the map's
        // iteration order.
        entries.sort((a, b) -> b.getValue().compareTo(a.getValue()));

        for (int i = 0; i < entries.size(); i++) {
            // Place is index plus one. An offline player's place is skipped rather than passed to
            // the next player, and places without rewards are skipped too.
            int placeNum = i + 1;
            List<String> rewards = config.place_rewards.get(placeNum);
            if (rewards == null || rewards.isEmpty()) continue;
            Player player = Bukkit.getPlayer(entries.get(i).getKey());
            if (player != null) {
                executeActions(player, rewards, entries.get(i).getValue(), placeNum);
            }
        }
    }

    public void rewardWinnerGroup(Player winner) {
        if (!config.isGroupMode() || winner == null) return;

        String groupName = clanHook.getClanName(winner.getUniqueId());
        // A clan name equal to the config's emptyValue means the winner has no group, so nothing
        // is rewarded.
        if (groupName.equals(config.emptyValue)) {
            return;
        }
        clanHook.reward(groupName, config);
    }

    public int addPlayerProgress(Player player, int amount) {
        int progress = playerTracker.addProgress(player.getUniqueId(), amount);

        // Fires only when the new total equals a configured level exactly. Going from 3 to 6 with
        // amount 3 skips levels 4 and 5.
        if (config.level_rewards.containsKey(progress)) {
            executeActions(player, config.level_rewards.get(progress), progress, 0);
        }

        // Runs on every multiple of five. For example, 8 to 10 fires at 10, but 3 to 6 with amount
        // 3 passes 5 without firing.
        if (progress % 5 == 0) {
            executeActions(player, config.actions_progress, progress, 0);
        }

        return progress;
    }

    /**
     * Place is 0 for level and progress actions, and 1 or above only from rewardTopPlayers.
     */
    public void executeActions(Player player, List<String> actions, int progress, int place) {
        // The leaderboard's group name and that group's progress fill two pairs of arguments in
        // the executor call.
        String groupName = leaderboard.groupName(player);
        String groupProgress = String.valueOf(leaderboard.groupProgress(groupName));

        actionExecutor.execute(
                player, actions, player.getLocation(), progress,
                String.valueOf(eventTimer.timeLeft),
                groupName, groupProgress,
                groupName, groupProgress,
                config.hclans_expReward, config.towny_moneyReward, config.towny_bonusBlocksReward,
                leaderboard.ownerName(player), player.getName(), config.capture_rule, config.capture_points, place,
                "", "",
                0, ""
        );
    }
}
