/*
 * Answers leader questions for one capture from per-player progress in PlayerTracker and, in group
 * mode, from a group progress map handed in by the caller. Top-player lookups keep all online
 * entries tied at the highest value and pick one with ThreadLocalRandom, so ties can give
 * different answers between calls. Group membership comes from clanHook.getClanName compared
 * case-insensitively, and config.emptyValue stands for "no group" in every method that takes or
 * returns a group name.
 */
package ru.pelririx.hcaptureevent.capture.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;
import ru.pelririx.hcaptureevent.hooks.clan.ClanHook;
import ru.pelririx.hcaptureevent.utils.PlayerTracker;

public final class CaptureLeaderboard {

    private final CaptureConfig config;
    private final ClanHook clanHook;
    private final PlayerTracker playerTracker;
    /**
     * Held by reference, not copied; group-mode progress is read from it by exact key.
     */
    private final Map<String, Integer> groupProgressMap;

    public CaptureLeaderboard(CaptureConfig config, ClanHook clanHook,
                              PlayerTracker playerTracker, Map<String, Integer> groupProgressMap) {
        this.config = config;
        this.clanHook = clanHook;
        this.playerTracker = playerTracker;
        this.groupProgressMap = groupProgressMap;
    }

    /**
     * Offline players are skipped: A 5, B 8, C 8 gives candidates B and C. Empty when no tracked
     * player is online.
     */
    public Optional<Player> topPlayer() {
        // Starting at -1 lets an entry of 0 still become a candidate.
        int bestProgress = -1;
        List<Player> candidates = new ArrayList<>();

        for (Map.Entry<UUID, Integer> entry : playerTracker.getProgressMap().entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null) {
                continue;
            }
            if (entry.getValue() > bestProgress) {
                candidates.clear();
                bestProgress = entry.getValue();
            }
            if (entry.getValue() == bestProgress) {
                candidates.add(player);
            }
        }

        return Optional.ofNullable(randomPlayer(candidates));
    }

    /**
     * One best group is chosen at random before any member is checked, so this returns null when
     * that group has no online tracked member, even if another tied group has one.
     */
    public Player topPlayerFromBestGroup() {
        if (groupProgressMap.isEmpty()) {
            return null;
        }

        int bestProgress = -1;
        List<String> bestGroups = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : groupProgressMap.entrySet()) {
            if (entry.getValue() > bestProgress) {
                bestGroups.clear();
                bestProgress = entry.getValue();
            }
            if (entry.getValue() == bestProgress) {
                bestGroups.add(entry.getKey());
            }
        }

        String bestGroup = randomElement(bestGroups);
        return bestGroup != null ? topPlayerFromGroup(bestGroup).orElse(null) : null;
    }

    public Optional<Player> topPlayerFromGroup(String groupName) {
        if (groupName == null || groupName.equals(config.emptyValue)) {
            return Optional.empty();
        }

        int bestProgress = -1;
        List<Player> candidates = new ArrayList<>();
        for (Map.Entry<UUID, Integer> entry : playerTracker.getProgressMap().entrySet()) {
            if (!groupName.equalsIgnoreCase(clanHook.getClanName(entry.getKey()))) {
                continue;
            }

            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null) {
                continue;
            }
            if (entry.getValue() > bestProgress) {
                candidates.clear();
                bestProgress = entry.getValue();
            }
            if (entry.getValue() == bestProgress) {
                candidates.add(player);
            }
        }

        return Optional.ofNullable(randomPlayer(candidates));
    }

    /**
     * Reads online players rather than the progress map, so members with no progress are included
     * unless PlayerTracker marks them inactive.
     */
    public List<Player> activePlayersFromGroup(String groupName) {
        if (groupName == null || groupName.equals(config.emptyValue)) {
            return List.of();
        }

        List<Player> players = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player == null || !player.isOnline() || playerTracker.isInactivePlayer(player.getUniqueId())) {
                continue;
            }
            if (!groupName.equalsIgnoreCase(clanHook.getClanName(player.getUniqueId()))) {
                continue;
            }
            players.add(player);
        }
        return players;
    }

    public String ownerName(Player winner) {
        if (winner == null) {
            return config.emptyValue;
        }
        if (config.isGroupMode()) {
            String groupName = groupName(winner);
            // In group mode a winner without a group is named by player name.
            return groupName.equals(config.emptyValue) ? winner.getName() : groupName;
        }
        return winner.getName();
    }

    public String groupName(Player player) {
        return player != null ? clanHook.getClanName(player.getUniqueId()) : config.emptyValue;
    }

    /**
     * Outside group mode, members' progress is summed from the tracker, for example 3 and 4 give
     * 7, including offline members, since no online check is made here.
     */
    public int groupProgress(String groupName) {
        if (groupName == null || groupName.equals(config.emptyValue)) {
            return 0;
        }

        if (config.isGroupMode()) {
            return groupProgressMap.getOrDefault(groupName, 0);
        }

        int progress = 0;
        for (Map.Entry<UUID, Integer> entry : playerTracker.getProgressMap().entrySet()) {
            if (groupName.equalsIgnoreCase(clanHook.getClanName(entry.getKey()))) {
                progress += entry.getValue();
            }
        }
        return progress;
    }

    public Player randomPlayer(List<Player> players) {
        return randomElement(players);
    }

    private <T> T randomElement(List<T> values) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        // nextInt(size) gives each index in 0..size-1 the same chance.
        return values.get(ThreadLocalRandom.current().nextInt(values.size()));
    }
}
