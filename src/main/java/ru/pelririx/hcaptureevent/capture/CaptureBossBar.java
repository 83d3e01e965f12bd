/*
 * Maintains one Adventure boss bar for a capture event. setup builds it from config with a
 * starting title, colour, overlay and flags, then shows it to online players in allowed worlds.
 * Each update call rewrites the title and the fill, and every fifth call re-syncs who sees the
 * bar. cleanup hides the bar from the players tracked in viewers and resets all state. While boss
 * bars are disabled, or before setup has built the bar, bossBar is null and update returns at
 * once.
 */
package ru.pelririx.hcaptureevent.capture;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import ru.pelririx.hcaptureevent.actions.ActionExecutor;
import ru.pelririx.hcaptureevent.capture.leader.CaptureLeaderboard;
import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;
import ru.pelririx.hcaptureevent.utils.EventTimer;
import ru.pelririx.hcaptureevent.utils.MMSupport;

public final class CaptureBossBar {
    private final CaptureConfig config;
    private final ActionExecutor actionExecutor;
    private final EventTimer eventTimer;
    private final CaptureLeaderboard leaderboard;

    private BossBar bossBar;
    /**
     * UUIDs that have been shown the bar; sync and cleanup use it to hide the bar only from
     * players who actually have it.
     */
    private final Set<UUID> viewers = new HashSet<>();
    private final Set<String> allowedWorlds = new HashSet<>();
    /**
     * True when bossbar_worlds has no non-blank entry, so every world shows the bar.
     */
    private boolean allWorldsAllowed = true;
    /**
     * Counts update calls; it resets to 0 whenever it reaches 5 and players are re-synced.
     */
    private int syncTick;

    public CaptureBossBar(CaptureConfig config, ActionExecutor actionExecutor, EventTimer eventTimer, CaptureLeaderboard leaderboard) {
        this.config = config;
        this.actionExecutor = actionExecutor;
        this.eventTimer = eventTimer;
        this.leaderboard = leaderboard;
    }

    public void setup(Collection<? extends Player> onlinePlayers) {
        if (!config.bossbar_enable) {
            return;
        }

        // Calling cleanup first means a repeated setup hides the old bar and clears the old world
        // filter before the new bar is built; otherwise the old bar would stay on screens.
        cleanup();

        // The bar starts full at 1.0. The colour name is uppercased to match the enum constant,
        // and an unknown name makes valueOf throw out of setup, leaving bossBar null.
        bossBar = BossBar.bossBar(
                initialTitle(getPlaceholderContext(onlinePlayers)),
                1.0f,
                BossBar.Color.valueOf(config.bossbar_color.toUpperCase(Locale.ROOT)),
                overlay()
        );
        configureWorlds();
        configureFlags();
        syncPlayers(onlinePlayers);
    }

    public void update(Collection<? extends Player> onlinePlayers, UUID leader, String leaderGroup, int leaderProgress) {
        if (!config.bossbar_enable || bossBar == null) {
            return;
        }

        // Bukkit.getPlayer returns null for an offline leader; the title then shows emptyValue as
        // the leader name.
        Player leaderPlayer = getLeaderPlayer(leader);
        String groupName = getGroupName(leaderPlayer, leaderGroup);
        // Placeholders resolve against the leader, else the first online player, else null when
        // nobody is online.
        Player placeholderContext = leaderPlayer != null ? leaderPlayer : getPlaceholderContext(onlinePlayers);

        bossBar.name(title(placeholderContext, leaderPlayer, groupName, leaderProgress));
        bossBar.progress(progress(leaderGroup, leaderProgress));

        // Title and fill change on every call, but visibility is only rechecked on calls 5, 10, 15
        // and so on, which limits the world checks.
        if (++syncTick >= 5) {
            syncTick = 0;
            syncPlayers(onlinePlayers);
        }
    }

    public void cleanup() {
        if (bossBar != null) {
            for (UUID uuid : viewers) {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) {
                    player.hideBossBar(bossBar);
                }
            }
            // Viewers who are offline cannot be found by getPlayer and are simply dropped by the
            // clear below.
            bossBar = null;
        }

        viewers.clear();
        allowedWorlds.clear();
        allWorldsAllowed = true;
        syncTick = 0;
    }

    /**
     * Fills the template before any progress exists: the leader, clan and town become emptyValue,
     * the counters become 0 and timeLeft is the full capture_time.
     */
    private Component initialTitle(Player placeholderContext) {
        return MMSupport.component(actionExecutor.formatWithPlaceholders(config.bossbar_title
                .replace("{leader}", config.emptyValue)
                .replace("{progress}", "0")
                .replace("{timeLeft}", String.valueOf(config.capture_time))
                .replace("{captureRule}", config.capture_rule)
                .replace("{capturePoints}", String.valueOf(config.capture_points))
                .replace("{clan}", config.emptyValue)
                .replace("{clanProgress}", "0")
                .replace("{town}", config.emptyValue)
                .replace("{townProgress}", "0"), placeholderContext));
    }

    private Component title(Player placeholderContext, Player leaderPlayer, String groupName, int leaderProgress) {
        String leaderName = leaderPlayer != null ? leaderPlayer.getName() : config.emptyValue;
        // {clan} and {town} both receive the same group name and progress, so one template works
        // in either group mode.
        int groupProgress = leaderboard.groupProgress(groupName);
        return MMSupport.component(actionExecutor.formatWithPlaceholders(config.bossbar_title
                .replace("{timeLeft}", String.valueOf(eventTimer.timeLeft))
                .replace("{leader}", leaderName)
                .replace("{progress}", String.valueOf(leaderProgress))
                .replace("{captureRule}", config.capture_rule)
                .replace("{capturePoints}", String.valueOf(config.capture_points))
                .replace("{clan}", groupName)
                .replace("{clanProgress}", String.valueOf(groupProgress))
                .replace("{town}", groupName)
                .replace("{townProgress}", String.valueOf(groupProgress)), placeholderContext));
    }

    private Player getLeaderPlayer(UUID leader) {
        return leader != null ? Bukkit.getPlayer(leader) : null;
    }

    /**
     * In group mode the caller's leaderGroup is used; otherwise the leaderboard maps the leader
     * player, possibly null, to a group name.
     */
    private String getGroupName(Player leaderPlayer, String leaderGroup) {
        if (config.isGroupMode()) {
            return leaderGroup != null ? leaderGroup : config.emptyValue;
        }

        return leaderboard.groupName(leaderPlayer);
    }

    /**
     * Under the capture rule the fill is progress / capture_points, capped at 1. For example, 30
     * of 120 gives 0.25, and in group mode the leaderboard's group total is used. Otherwise the
     * bar drains with the remaining time, for example 45 of 90 seconds gives 0.5.
     */
    private float progress(String leaderGroup, int leaderProgress) {
        if (config.isCaptureRule()) {
            int progress = config.isGroupMode() ? leaderboard.groupProgress(leaderGroup) : leaderProgress;
            return (float) Math.min(1.0D, (double) progress / config.capture_points);
        }

        return (float) Math.min(1.0D, (double) eventTimer.timeLeft / config.capture_time);
    }

    /**
     * Maps the SOLID and SEGMENTED_n style names to Adventure overlays; any other name goes to
     * Overlay.valueOf and throws if it is unknown.
     */
    private BossBar.Overlay overlay() {
        return switch (config.bossbar_style.toUpperCase(Locale.ROOT)) {
            case "SOLID" -> BossBar.Overlay.PROGRESS;
            case "SEGMENTED_6" -> BossBar.Overlay.NOTCHED_6;
            case "SEGMENTED_10" -> BossBar.Overlay.NOTCHED_10;
            case "SEGMENTED_12" -> BossBar.Overlay.NOTCHED_12;
            case "SEGMENTED_20" -> BossBar.Overlay.NOTCHED_20;
            default -> BossBar.Overlay.valueOf(config.bossbar_style.toUpperCase(Locale.ROOT));
        };
    }

    private void configureWorlds() {
        for (String world : config.bossbar_worlds) {
            if (world != null && !world.isBlank()) {
                // Stored in lowercase so that isAllowed compares world names case-insensitively.
                allowedWorlds.add(world.toLowerCase(Locale.ROOT));
            }
        }
        allWorldsAllowed = allowedWorlds.isEmpty();
    }

    private void configureFlags() {
        for (String flag : config.bossbar_flags) {
            // An unknown flag name is skipped.
            try {
                bossBar.addFlag(flag(flag));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * DARKEN_SKY and CREATE_FOG are translated to their Adventure names; other names must match a
     * Flag constant.
     */
    private BossBar.Flag flag(String flag) {
        return switch (flag.toUpperCase(Locale.ROOT)) {
            case "DARKEN_SKY" -> BossBar.Flag.DARKEN_SCREEN;
            case "CREATE_FOG" -> BossBar.Flag.CREATE_WORLD_FOG;
            default -> BossBar.Flag.valueOf(flag.toUpperCase(Locale.ROOT));
        };
    }

    private void syncPlayers(Collection<? extends Player> onlinePlayers) {
        for (Player player : onlinePlayers) {
            boolean allowed = isAllowed(player);
            UUID uuid = player.getUniqueId();
            // Set.add and Set.remove return true only on a change, so showBossBar and hideBossBar
            // run only when a player enters or leaves the allowed worlds, not on every sync.
            if (allowed && viewers.add(uuid)) {
                player.showBossBar(bossBar);
            } else if (!allowed && viewers.remove(uuid)) {
                player.hideBossBar(bossBar);
            }
        }

        // A second pass drops viewers who are no longer online, including those missing from
        // onlinePlayers.
        viewers.removeIf(uuid -> {
            Player player = Bukkit.getPlayer(uuid);
            boolean unavailable = player == null || !player.isOnline();
            if (unavailable && player != null) {
                player.hideBossBar(bossBar);
            }
            return unavailable;
        });
    }

    private boolean isAllowed(Player player) {
        return allWorldsAllowed || allowedWorlds.contains(player.getWorld().getName().toLowerCase(Locale.ROOT));
    }

    /**
     * Returns the first player in the collection's iteration order, or null for an empty
     * collection.
     */
    private Player getPlaceholderContext(Collection<? extends Player> onlinePlayers) {
        for (Player player : onlinePlayers) {
            return player;
        }
        return null;
    }
}
