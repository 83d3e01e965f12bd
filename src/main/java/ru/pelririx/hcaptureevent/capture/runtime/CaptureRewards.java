/*
 * Hands out capture rewards and advances each player's progress. addPlayerProgress adds to the
 * player's tracked total and fires level and periodic action lists; rewardTopPlayers ranks tracked
 * progress to give place rewards; rewardWinnerGroup passes the winner's clan to the clan hook.
 * Every action list goes through executeActions, which gathers group name, group progress, owner
 * name and time left before calling the action executor.
 */
package ru.pelririx.hcaptureevent.capture.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import ru.pelririx.hcaptureevent.actions.ActionExecutor;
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
        if (config.place_rewards.isEmpty()) {
            return;
        }

        List<Map.Entry<UUID, Integer>> entries = new ArrayList<>(playerTracker.getProgressMap().entrySet());
        // The sort orders progress from highest to lowest; because List.sort is stable, players
        // with equal progress keep the progress map's iteration order.
        entries.sort((first, second) -> second.getValue().compareTo(first.getValue()));

        for (int i = 0; i < entries.size(); i++) {
            int place = i + 1;
            List<String> rewards = config.place_rewards.get(place);

            // Places with no configured rewards are skipped, but later places are still checked.
            if (rewards == null || rewards.isEmpty()) {
                continue;
            }

            Player player = Bukkit.getPlayer(entries.get(i).getKey());

            // An offline player's reward is dropped; it does not pass to the next player in the
            // ranking.
            if (player != null) {
                executeActions(player, rewards, entries.get(i).getValue(), place);
            }
        }
    }

    public void rewardWinnerGroup(Player winner) {
        if (!config.isGroupMode() || winner == null) {
            return;
        }

        String groupName = clanHook.getClanName(winner.getUniqueId());

        // A winner whose clan name equals the empty value gets no group reward.
        if (!groupName.equals(config.emptyValue)) {
            clanHook.reward(groupName, config);
        }
    }

    public int addPlayerProgress(Player player, int amount) {
        int progress = playerTracker.addProgress(player.getUniqueId(), amount);

        // Level rewards fire only when the new total exactly equals a configured key, so with key
        // 10, going from 9 to 12 in one step skips it.
        if (config.level_rewards.containsKey(progress)) {
            executeActions(player, config.level_rewards.get(progress), progress, 0);
        }

        // Periodic actions run when the total lands on a multiple of 5; going from 4 to 6 skips 5.
        if (progress % 5 == 0) {
            executeActions(player, config.actions_progress, progress, 0);
        }

        return progress;
    }

    /**
     * place is 0 for level and periodic actions and 1-based for place rewards; the group name and
     * group progress are each passed to the executor twice.
     */
    public void executeActions(Player player, List<String> actions, int progress, int place) {
        String groupName = leaderboard.groupName(player);
        String groupProgress = String.valueOf(leaderboard.groupProgress(groupName));

        actionExecutor.execute(
                player,
                actions,
                player.getLocation(),
                progress,
                String.valueOf(eventTimer.timeLeft),
                groupName,
                groupProgress,
                groupName,
                groupProgress,
                config.hclans_expReward,
                config.towny_moneyReward,
                config.towny_bonusBlocksReward,
                leaderboard.ownerName(player),
                player.getName(),
                config.capture_rule,
                config.capture_points,
                place,
                "",
                "",
                0,
                ""
        );
    }
}
