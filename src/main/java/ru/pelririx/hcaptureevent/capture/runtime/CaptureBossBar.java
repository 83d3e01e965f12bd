/*
 * Shows one capture event on a server boss bar and keeps the bar's viewers in step with the
 * configured worlds. setup builds the bar from config names, fills the title with starting values,
 * applies the world filter and flags, and then adds eligible players. update rewrites the title
 * and fill from the leader data it is given and re-syncs viewers. cleanup removes the bar and
 * resets the world filter. The viewers set records who has been added, so the bar is only touched
 * when a player's state changes, and update does nothing until setup has built a bar.
 */
package ru.pelririx.hcaptureevent.capture.runtime;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

import ru.pelririx.hcaptureevent.actions.ActionExecutor;
import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;
import ru.pelririx.hcaptureevent.utils.EventTimer;

public final class CaptureBossBar {

    private final CaptureConfig config;
    private final ActionExecutor actionExecutor;
    private final EventTimer eventTimer;
    private final CaptureLeaderboard leaderboard;

    /**
     * UUIDs of players currently added to the bar; syncPlayers uses the boolean results of add and
     * remove so addPlayer and removePlayer run only on a change.
     */
    private final Set<UUID> viewers = new HashSet<>();
    /**
     * Lower-cased world names; when it is empty after configureWorlds, allWorldsAllowed stays true
     * and every world shows the bar.
     */
    private final Set<String> allowedWorlds = new HashSet<>();

    private BossBar bossBar;
    private boolean allWorldsAllowed = true;

    public CaptureBossBar(CaptureConfig config, ActionExecutor actionExecutor,
                          EventTimer eventTimer, CaptureLeaderboard leaderboard) {
        this.config = config;
        this.actionExecutor = actionExecutor;
        this.eventTimer = eventTimer;
        this.leaderboard = leaderboard;
    }

    public void setup(Collection<? extends Player> onlinePlayers) {
        if (!config.bossbar_enable) {
            return;
        }

        // Dropping any earlier bar first means a repeated setup leaves one visible bar and an
        // empty viewer set, so every allowed player is added again.
        cleanup();
        // Color and style names are upper-cased before valueOf, so "red" becomes RED; a name that
        // matches no constant throws IllegalArgumentException here, unlike flags, which are
        // skipped.
        bossBar = Bukkit.createBossBar(
                initialTitle(getPlaceholderContext(onlinePlayers)),
                BarColor.valueOf(config.bossbar_color.toUpperCase(Locale.ROOT)),
                BarStyle.valueOf(config.bossbar_style.toUpperCase(Locale.ROOT))
        );

        // The world filter must be filled before syncPlayers, because isAllowed reads it.
        configureWorlds();
        configureFlags();
        bossBar.setVisible(true);
        syncPlayers(onlinePlayers);
    }

    public void update(Collection<? extends Player> onlinePlayers, UUID leader, String leaderGroup, int leaderProgress) {
        if (!config.bossbar_enable || bossBar == null) {
            return;
        }

        Player leaderPlayer = getLeaderPlayer(leader, leaderGroup);
        String groupName = getGroupName(leaderPlayer, leaderGroup);
        // The leader is preferred as context so player-specific placeholders resolve for the
        // leader; otherwise the first online player is used, or null when nobody is online.
        Player placeholderContext = leaderPlayer != null ? leaderPlayer : getPlaceholderContext(onlinePlayers);

        bossBar.setTitle(title(placeholderContext, leaderPlayer, groupName, leaderProgress));
        bossBar.setProgress(progress(leaderGroup, leaderProgress));
        // Re-syncing on every update picks up joins, quits and world changes since the last call.
        syncPlayers(onlinePlayers);
    }

    /**
     * Can be called when no bar exists; it still clears viewers and the world filter.
     */
    public void cleanup() {
        if (bossBar != null) {
            bossBar.removeAll();
            bossBar.setVisible(false);
            bossBar = null;
        }

        viewers.clear();
        allowedWorlds.clear();
        allWorldsAllowed = true;
    }

    /**
     * With no leader yet, names get emptyValue, progress gets 0 and {timeLeft} gets the full
     * capture_time.
     */
    private String initialTitle(Player placeholderContext) {
        String rawTitle = config.bossbar_title
                .replace("{leader}", config.emptyValue)
                .replace("{progress}", "0")
                .replace("{timeLeft}", String.valueOf(config.capture_time))
                .replace("{captureRule}", config.capture_rule)
                .replace("{capturePoints}", String.valueOf(config.capture_points))
                .replace("{clan}", config.emptyValue)
                .replace("{clanProgress}", "0")
                .replace("{town}", config.emptyValue)
                .replace("{townProgress}", "0");

        return actionExecutor.formatWithPlaceholders(rawTitle, placeholderContext);
    }

    /**
     * {clan} and {town} both receive groupName and the same groupProgress, so one title template
     * works in either group mode; each token is replaced literally wherever it appears before
     * formatWithPlaceholders runs.
     */
    private String title(Player placeholderContext, Player leaderPlayer, String groupName, int leaderProgress) {
        String leaderName = leaderPlayer != null ? leaderPlayer.getName() : config.emptyValue;
        int groupProgress = leaderboard.groupProgress(groupName);

        String rawTitle = config.bossbar_title
                .replace("{timeLeft}", String.valueOf(eventTimer.timeLeft))
                .replace("{leader}", leaderName)
                .replace("{progress}", String.valueOf(leaderProgress))
                .replace("{captureRule}", config.capture_rule)
                .replace("{capturePoints}", String.valueOf(config.capture_points))
                .replace("{clan}", groupName)
                .replace("{clanProgress}", String.valueOf(groupProgress))
                .replace("{town}", groupName)
                .replace("{townProgress}", String.valueOf(groupProgress));

        return actionExecutor.formatWithPlaceholders(rawTitle, placeholderContext);
    }

    /**
     * With a known group in group mode, the group's top online player is used, falling back to the
     * leader UUID's online player; otherwise only that UUID is looked up, giving null when it is
     * absent or offline.
     */
    private Player getLeaderPlayer(UUID leader, String leaderGroup) {
        if (!config.isGroupMode()) {
            return leader != null ? Bukkit.getPlayer(leader) : null;
        }
        if (leaderGroup == null) {
            return leader != null ? Bukkit.getPlayer(leader) : null;
        }
        return leaderboard.topPlayerFromGroup(leaderGroup)
                .orElseGet(() -> leader != null ? Bukkit.getPlayer(leader) : null);
    }

    /**
     * Outside group mode the group comes from the leader's clan via the leaderboard, which yields
     * emptyValue for a null leader.
     */
    private String getGroupName(Player leaderPlayer, String leaderGroup) {
        if (config.isGroupMode()) {
            return leaderGroup != null ? leaderGroup : config.emptyValue;
        }
        return leaderboard.groupName(leaderPlayer);
    }

    /**
     * Capture rule: capture_points 200 and progress 50 give 0.25, while 250 is capped at 1.0.
     * Timer mode: 30 of 120 seconds left gives 0.25, so the bar empties as time runs down. The cap
     * matters because BossBar.setProgress rejects values above 1.0.
     */
    private double progress(String leaderGroup, int leaderProgress) {
        if (config.isCaptureRule()) {
            int progress = config.isGroupMode() ? leaderboard.groupProgress(leaderGroup) : leaderProgress;
            return Math.min(1.0, (double) progress / config.capture_points);
        }
        return Math.min(1.0, (double) eventTimer.timeLeft / config.capture_time);
    }

    private void configureWorlds() {
        for (String world : config.bossbar_worlds) {
            // Null and blank entries are ignored, so a list of only blanks leaves every world
            // allowed.
            if (world != null && !world.isBlank()) {
                allowedWorlds.add(world.toLowerCase(Locale.ROOT));
            }
        }
        allWorldsAllowed = allowedWorlds.isEmpty();
    }

    private void configureFlags() {
        for (String rawFlag : config.bossbar_flags) {
            // An unknown flag name is skipped.
            try {
                bossBar.addFlag(BarFlag.valueOf(rawFlag.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private void syncPlayers(Collection<? extends Player> onlinePlayers) {
        for (Player player : onlinePlayers) {
            boolean allowed = isAllowed(player);
            UUID uuid = player.getUniqueId();
            // A player already in viewers and still allowed matches neither branch, so nothing is
            // sent again.
            if (allowed && viewers.add(uuid)) {
                bossBar.addPlayer(player);
                continue;
            }
            if (!allowed && viewers.remove(uuid)) {
                bossBar.removePlayer(player);
            }
        }

        // Offline UUIDs are dropped so a player who rejoins counts as new and is added to the bar
        // again.
        viewers.removeIf(uuid -> {
            Player player = Bukkit.getPlayer(uuid);
            return player == null || !player.isOnline();
        });
    }

    private boolean isAllowed(Player player) {
        // World names are compared case-insensitively against the lower-cased filter.
        return allWorldsAllowed || allowedWorlds.contains(player.getWorld().getName().toLowerCase(Locale.ROOT));
    }

    /**
     * Returns the first player in the collection's iteration order, or null when it is empty.
     */
    private Player getPlaceholderContext(Collection<? extends Player> onlinePlayers) {
        for (Player player : onlinePlayers) {
            return player;
        }
        return null;
    }
}
