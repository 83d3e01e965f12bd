/*
 * Answers ranking questions for a capture: the best player overall, the best clan and its best
 * player, a clan's active members, and the names and clan progress used in placeholders.
 * Individual progress comes from PlayerTracker's progress map and clan names from ClanHook. In
 * group mode clan totals come from the injected map; otherwise they are summed from player
 * progress. Every ranking keeps all entries tied at the top and lets randomElement break the tie,
 * so equal scores can give a different pick on each call.
 */
package ru.pelririx.hcaptureevent.capture.leader;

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
    private final ClanHook clanHook;
    private final CaptureConfig config;
    private final PlayerTracker playerTracker;
    /**
     * Keyed by clan name and held by reference from the constructor, so reads see updates made by
     * whoever else holds the map.
     */
    private final Map<String, Integer> groupProgressMap;

    public CaptureLeaderboard(
            CaptureConfig config,
            ClanHook clanHook,
            PlayerTracker playerTracker,
            Map<String, Integer> groupProgressMap
    ) {
        this.clanHook = clanHook;
        this.config = config;
        this.playerTracker = playerTracker;
        this.groupProgressMap = groupProgressMap;
    }

    public Optional<Player> topPlayer() {
        // Starting at -1 lets a progress of 0 qualify, and offline players are skipped before
        // ranking. For example, {A:5, B:7, C:7} leaves [B, C], and one of them is picked at
        // random.
        int bestProgress = -1;
        List<Player> bestPlayers = new ArrayList<>();

        for (Map.Entry<UUID, Integer> entry : playerTracker.getProgressMap().entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null) continue;

            if (entry.getValue() > bestProgress) {
                bestPlayers.clear();
                bestProgress = entry.getValue();
            }
            // This check comes after the reset above, so the entry that raised the bar becomes the
            // first member of the new tie list.
            if (entry.getValue() == bestProgress) {
                bestPlayers.add(player);
            }
        }

        return Optional.ofNullable(randomPlayer(bestPlayers));
    }

    public Player topPlayerFromBestGroup() {
        if (groupProgressMap.isEmpty()) return null;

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
        // Can return null even when a best clan exists, if none of its tracked players is online.
        return bestGroup != null ? topPlayerFromGroup(bestGroup).orElse(null) : null;
    }

    public Optional<Player> topPlayerFromGroup(String groupName) {
        if (groupName == null || groupName.equals(config.emptyValue)) return Optional.empty();

        int bestProgress = -1;
        List<Player> bestPlayers = new ArrayList<>();

        for (Map.Entry<UUID, Integer> entry : playerTracker.getProgressMap().entrySet()) {
            // Clan membership is matched ignoring case against ClanHook, for every tracked id
            // whether online or not.
            if (!groupName.equalsIgnoreCase(clanHook.getClanName(entry.getKey()))) continue;

            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null) continue;

            if (entry.getValue() > bestProgress) {
                bestPlayers.clear();
                bestProgress = entry.getValue();
            }
            if (entry.getValue() == bestProgress) {
                bestPlayers.add(player);
            }
        }

        return Optional.ofNullable(randomPlayer(bestPlayers));
    }

    public Player topPlayerFromGroup(List<Player> group) {
        int bestProgress = -1;
        List<Player> bestPlayers = new ArrayList<>();

        for (Player player : group) {
            if (player == null || !player.isOnline()) continue;

            // Players missing from the progress map rank as 0.
            int playerProgress = playerTracker.getProgressMap().getOrDefault(player.getUniqueId(), 0);
            if (playerProgress > bestProgress) {
                bestPlayers.clear();
                bestProgress = playerProgress;
            }
            if (playerProgress == bestProgress) {
                bestPlayers.add(player);
            }
        }

        return randomPlayer(bestPlayers);
    }

    public List<Player> activePlayersFromGroup(String groupName) {
        if (groupName == null || groupName.equals(config.emptyValue)) return List.of();

        List<Player> result = new ArrayList<>();
        // Walks eligiblePlayerIds rather than the progress map, so members with no recorded
        // progress are included.
        for (UUID uuid : playerTracker.eligiblePlayerIds()) {
            if (!groupName.equalsIgnoreCase(this.clanHook.getClanName(uuid))) continue;

            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                result.add(player);
            }
        }
        return result;
    }

    public String ownerName(Player player) {
        if (player == null) return config.emptyValue;

        if (config.isGroupMode()) {
            String groupName = groupName(player);
            // A player whose clan name equals emptyValue falls back to their own name.
            return groupName.equals(config.emptyValue) ? player.getName() : groupName;
        } else {
            return player.getName();
        }
    }

    public String groupName(Player player) {
        return player != null ? clanHook.getClanName(player.getUniqueId()) : config.emptyValue;
    }

    public int groupProgress(String groupName) {
        if (groupName == null || groupName.equals(config.emptyValue)) return 0;

        // Group mode reads the clan total from the injected map, with 0 when it is absent.
        // Otherwise members' individual progress is summed, matching the name ignoring case: two
        // members at 3 and 4 give 7.
        if (config.isGroupMode()) {
            return groupProgressMap.getOrDefault(groupName, 0);
        } else {
            int totalProgress = 0;
            for (Map.Entry<UUID, Integer> entry : playerTracker.getProgressMap().entrySet()) {
                if (groupName.equalsIgnoreCase(clanHook.getClanName(entry.getKey()))) {
                    totalProgress += entry.getValue();
                }
            }
            return totalProgress;
        }
    }

    public Player randomPlayer(List<Player> players) {
        return randomElement(players);
    }

    private <T> T randomElement(List<T> elements) {
        // Returns null for a null or empty list; the Optional-returning callers turn that into
        // Optional.empty().
        if (elements == null || elements.isEmpty()) return null;
        return elements.get(ThreadLocalRandom.current().nextInt(elements.size()));
    }
}
