/*
 * Runs one capture event: it starts the event, counts each player's progress, tracks and announces
 * the leader, shows a boss bar and particles, and ends the event with winner and placement
 * rewards. startEvent resets state and starts the EventTimer and PlayerTracker. After that,
 * tickPlayers and tickSecond only do work while the event is active, and each progress point
 * arrives through updateProgress, which ends the event once the player's own total or the clan
 * total reaches capture_time. cleanup stops every helper and resets shared state; it is also how
 * an event stops without a winner. Clan totals are recomputed on each request by summing the
 * progress of tracked players whose clan name matches.
 */
package ru.pelririx.hcaptureevent.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

import ru.pelririx.hcaptureevent.actions.ActionExecutor;
import ru.pelririx.hcaptureevent.config.Config;
import ru.pelririx.hcaptureevent.hooks.clan.ClanHook;
import ru.pelririx.hcaptureevent.utils.EventTimer;
import ru.pelririx.hcaptureevent.utils.ParticleDisplay;
import ru.pelririx.hcaptureevent.utils.PlayerTracker;

public class CaptureManager {
    private final Config config;
    private final ActionExecutor actionExecutor;
    private final ClanHook clanHook;
    private final ParticleDisplay particleDisplay;
    private final EventTimer eventTimer;
    /**
     * Owns the per-player progress map that leader, clan and reward logic all read.
     */
    public final PlayerTracker playerTracker;

    public BossBar bossBar;
    /**
     * The UUID of the current leader. The boss bar shows it, and its progress is kept in
     * leaderProgress.
     */
    public UUID leader;
    private boolean active;
    /**
     * The last leader for whom actions_leaderChange ran, so the same leader is not announced twice
     * in a row.
     */
    private UUID announcedLeader;
    /**
     * The time of the last leader-change check, used to limit announcements to one per
     * leaderChangeInterval seconds.
     */
    private long lastLeaderChangeCheckMillis;

    private int leaderProgress;
    /**
     * Players this bar has already been given, so addPlayer and removePlayer run only when a
     * player's state changes.
     */
    private final Set<UUID> bossBarViewers = new HashSet<>();
    private final Set<String> bossBarAllowedWorlds = new HashSet<>();
    /**
     * True when no boss bar worlds are configured, which lets every world see the bar.
     */
    private boolean bossBarAllWorldsAllowed = true;

    public CaptureManager(Config config, ActionExecutor actionExecutor, ClanHook hClansHook, ClanHook townyHook) {
        this.config = config;
        this.actionExecutor = actionExecutor;
        // Picks one clan provider for the whole life of this manager. Every clan name and reward
        // call below goes through it.
        this.clanHook = config.isTownyProvider() ? townyHook : hClansHook;
        this.particleDisplay = new ParticleDisplay(config);
        this.eventTimer = new EventTimer(config, this);
        this.playerTracker = new PlayerTracker(config, actionExecutor, clanHook, this, eventTimer);
    }

    public void startEvent() {
        if (active) {
            return;
        }

        playerTracker.clear();
        // cleanup sets active to false, so the flag must be set after this call, not before.
        cleanup();
        leader = null;
        announcedLeader = null;
        leaderProgress = 0;
        // Starting the check clock now means the first leader announcement waits a full interval.
        lastLeaderChangeCheckMillis = System.currentTimeMillis();
        active = true;
        if (config.bossbar_enable) {
            setupBossBar();
            bossBar.setVisible(true);
            syncBossBarPlayers(Bukkit.getOnlinePlayers());
        }

        if (config.display_enable) {
            particleDisplay.start();
        }

        // Start actions need a player context. The first online player is used, or null with a
        // null location when nobody is online.
        Player player = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        actionExecutor.execute(player, config.actions_start, player != null ? player.getLocation() : null, 0, String.valueOf(config.capture_time));
        eventTimer.start();
        playerTracker.start();
    }

    /**
     * A null winner returns without cleanup, so the event stays active. The progress value is
     * passed to the stop actions as the winner's own progress.
     */
    public void endEvent(Player winner, int progress) {
        if (winner == null) {
            return;
        }

        actionExecutor.execute(winner, config.actions_stop, winner.getLocation(),
                progress, String.valueOf(eventTimer.timeLeft), getWinnerPlaceholders(winner));
        rewardTopPlayers();
        rewardWinnerGroup(winner);
        cleanup();
    }

    /**
     * Ends the event when time runs out. In clan mode the best member of the leading clan wins.
     * Otherwise the player with the highest progress wins. If no winner can be resolved, only
     * cleanup runs and no actions or rewards fire.
     */
    public void endEvent() {
        if (config.clan_enable) {
            Player winner = getTopPlayerFromBestClan();
            if (winner != null) {
                endEvent(winner, playerTracker.getProgressMap().get(winner.getUniqueId()));
                return;
            }
        }

        // getTopPlayer is empty when nobody has progress or the top player is offline, because
        // Bukkit.getPlayer then gives null and the Optional maps to empty.
        getTopPlayer().ifPresentOrElse(topPlayer -> endEvent(topPlayer, playerTracker.getProgressMap().get(topPlayer.getUniqueId())), this::cleanup);
    }

    public void cleanup() {
        // Idempotent: it stops the helpers, hides and drops the bar, and resets leader state, so
        // it is safe to call both before a start and after an end.
        eventTimer.stop();
        playerTracker.stop();
        particleDisplay.stop();

        if (bossBar != null) {
            bossBar.removeAll();
            bossBar.setVisible(false);
            bossBar = null;
        }

        leader = null;
        announcedLeader = null;
        leaderProgress = 0;
        bossBarViewers.clear();
        lastLeaderChangeCheckMillis = 0L;
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    public void tickPlayers(Collection<Player> playersInWorld, Map<UUID, Player> onlinePlayers) {
        if (!active) {
            return;
        }
        playerTracker.tickPlayers(playersInWorld, onlinePlayers);
    }

    public void tickSecond(Collection<? extends Player> onlinePlayers, Collection<Player> worldPlayers) {
        if (!active) {
            return;
        }

        updateBossBar(onlinePlayers);

        if (config.display_enable) {
            particleDisplay.tick(worldPlayers);
        }

        eventTimer.tick();
    }

    /**
     * The leader switches when there is none yet, when the same player advances, or when a player
     * strictly passes leaderProgress. A tie keeps the current leader. Announcement is a separate
     * throttled step: with leaderChangeInterval set to 5, at most one check runs per 5000 ms. An
     * offline leader is not announced and is tried again after the next interval.
     */
    private void updateLeader(Player player, int progress) {
        UUID id = player.getUniqueId();

        if (leader == null || Objects.equals(leader, id) || progress > leaderProgress) {
            leader = id;
            leaderProgress = progress;
        }

        long now = System.currentTimeMillis();
        long intervalMillis = config.leaderChangeInterval * 1000L;

        if (now - lastLeaderChangeCheckMillis < intervalMillis) {
            return;
        }

        // The check time advances even when no announcement follows, so a leader change waits for
        // the next window.
        lastLeaderChangeCheckMillis = now;

        if (leader == null || Objects.equals(announcedLeader, leader)) {
            return;
        }

        Player currentLeaderPlayer = Bukkit.getPlayer(leader);
        if (currentLeaderPlayer == null) {
            return;
        }

        announcedLeader = leader;
        actionExecutor.execute(currentLeaderPlayer, config.actions_leaderChange,
                currentLeaderPlayer.getLocation(), leaderProgress, String.valueOf(eventTimer.timeLeft),
                getPlaceholders(currentLeaderPlayer, 0));
    }

    private void updateBossBar(Collection<? extends Player> players) {
        if (!config.bossbar_enable || bossBar == null) {
            return;
        }

        Player p = leader != null ? Bukkit.getPlayer(leader) : null;
        // When there is no leader, or the leader is offline, "---" and 0 are shown.
        String name = p != null ? p.getName() : "---";
        String clanName = p != null ? clanHook.getClanName(p.getUniqueId()) : "---";
        int clanProgress = p != null ? getClanProgress(clanName) : 0;
        // External placeholders still need a player, so the first online player is used when there
        // is no leader.
        Player placeholderPlayer = p != null ? p : (players.stream().findFirst().orElse(null));

        String title = actionExecutor.formatWithPlaceholders(
                config.bossbar_title
                        .replace("{timeLeft}", String.valueOf(eventTimer.timeLeft))
                        .replace("{leader}", name)
                        .replace("{progress}", String.valueOf(leaderProgress))
                        .replace("{clan}", clanName)
                        .replace("{clanProgress}", String.valueOf(clanProgress))
                        .replace("{town}", clanName)
                        .replace("{townProgress}", String.valueOf(clanProgress))
                , placeholderPlayer);
        bossBar.setTitle(title);
        // The fraction of time left, clamped to 0..1. For example, timeLeft 30 with capture_time
        // 120 gives 0.25.
        bossBar.setProgress(Math.max(0, Math.min(1, (double)eventTimer.timeLeft / config.capture_time)));
        syncBossBarPlayers(players);
    }

    /**
     * Adds one point for the player and fires the reward actions for that point. level_rewards
     * runs when the new total is a configured key, and actions_progress runs on every multiple of
     * 5. For example, with capture_time 60 outside clan mode, the point that brings the player to
     * 60 ends the event, and updateLeader is skipped.
     */
    public void updateProgress(Player p) {
        if (p == null) {
            return;
        }

        int progress = playerTracker.incrementProgress(p.getUniqueId());
        String clanName = clanHook.getClanName(p.getUniqueId());
        int clanProgress = getClanProgress(clanName);

        // Place 0 marks a context that is not a placement reward.
        Map<String, String> placeholders = getPlaceholders(p, 0);

        if (config.level_rewards.containsKey(progress)) {
            actionExecutor.execute(p, config.level_rewards.get(progress), p.getLocation(),
                    progress, String.valueOf(eventTimer.timeLeft), placeholders);
        }
        if (progress % 5 == 0) {
            actionExecutor.execute(p, config.actions_progress, p.getLocation(),
                    progress, String.valueOf(eventTimer.timeLeft), placeholders);
        }

        // In clan mode the clan total decides the capture, so ten members at 6 points each reach a
        // capture_time of 60. Clanless players have a clan total of 0 in this mode and never
        // trigger the end on their own.
        int capture = config.clan_enable ? clanProgress : progress;
        if (capture >= config.capture_time) {
            endEvent(p, progress);
            return;
        }

        updateLeader(p, progress);
    }

    /**
     * An unknown color falls back to YELLOW and an unknown style to SOLID. The initial title shows
     * "---" and zeros, with the full capture_time as the time left.
     */
    private void setupBossBar() {
        if (bossBar != null) {
            bossBar.removeAll();
        }

        BarColor color;
        try {
            color = BarColor.valueOf(config.bossbar_color.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            color = BarColor.YELLOW;
        }

        BarStyle style;
        try {
            style = BarStyle.valueOf(config.bossbar_style.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            style = BarStyle.SOLID;
        }

        Player placeholderPlayer = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        bossBar = Bukkit.createBossBar(
                actionExecutor.formatWithPlaceholders(
                config.bossbar_title
                        .replace("{leader}", "---")
                        .replace("{progress}", "0")
                        .replace("{timeLeft}", String.valueOf(config.capture_time))
                        .replace("{clan}", "---")
                        .replace("{clanProgress}", "0")
                        .replace("{town}", "---")
                        .replace("{townProgress}", "0"), placeholderPlayer)
                , color, style);
        // World names are lower-cased and blank entries are skipped. If nothing remains,
        // isBossBarAllowed lets every world through.
        bossBarAllowedWorlds.clear();
        for (String world : config.bossbar_worlds) {
            if (world == null || world.isBlank()) {
                continue;
            }
            bossBarAllowedWorlds.add(world.toLowerCase(Locale.ROOT));
        }
        bossBarAllWorldsAllowed = bossBarAllowedWorlds.isEmpty();

        for (String flag : config.bossbar_flags) {
            // A name that matches no BarFlag constant is skipped.
            try {
                bossBar.addFlag(BarFlag.valueOf(flag.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
            }
        }
    }

    private void syncBossBarPlayers(Collection<? extends Player> players) {
        if (bossBar == null) {
            return;
        }

        for (Player player : players) {
            boolean allowed = isBossBarAllowed(player);
            UUID id = player.getUniqueId();

            // Set add and remove return whether the set changed, so players already added, or
            // never added, are not touched again.
            if (allowed && bossBarViewers.add(id)) {
                bossBar.addPlayer(player);
            } else if (!allowed && bossBarViewers.remove(id)) {
                bossBar.removePlayer(player);
            }
        }

        // Viewers who went offline are dropped from the set, so they are added again when they
        // return.
        bossBarViewers.removeIf(id -> {
            Player player = Bukkit.getPlayer(id);
            return player == null || !player.isOnline();
        });
    }

    private boolean isBossBarAllowed(Player player) {
        return bossBarAllWorldsAllowed
                || bossBarAllowedWorlds.contains(player.getWorld().getName().toLowerCase(Locale.ROOT));
    }

    /**
     * Sorts all tracked players by progress, highest first, and rewards place i+1 when
     * place_rewards has a non-empty list for it. Offline players still take their place. For
     * example, with {A:10, B:7, C:3} and rewards for places 1 and 3, A gets place 1, and C gets
     * place 3 if online.
     */
    private void rewardTopPlayers() {
        if (config.place_rewards.isEmpty()) {
            return;
        }

        List<Map.Entry<UUID, Integer>> top = new ArrayList<>(playerTracker.getProgressMap().entrySet());
        top.sort((a, b) -> b.getValue().compareTo(a.getValue()));

        for (int i = 0; i < top.size(); i++) {
            int place = i + 1;
            List<String> rewards = config.place_rewards.get(place);
            if (rewards == null || rewards.isEmpty()) {
                continue;
            }
            Player p = Bukkit.getPlayer(top.get(i).getKey());
            if (p != null) {
                actionExecutor.execute(p, rewards, p.getLocation(), top.get(i).getValue(),
                        String.valueOf(eventTimer.timeLeft), getPlaceholders(p, place));
            }
        }
    }

    private Optional<Player> getTopPlayer() {
        return playerTracker.getProgressMap().entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(e -> Bukkit.getPlayer(e.getKey()));
    }

    /**
     * First finds the clan with the highest strictly positive total, where the first clan to reach
     * a value wins ties and "---" means no clan. It then returns that clan's online member with
     * the highest individual progress, or null if none is online. getClanProgress runs once per
     * tracked player, so the cost grows with the square of the number of tracked players.
     */
    private Player getTopPlayerFromBestClan() {
        String bestClan = null;
        int bestProgress = 0;
        for (Map.Entry<UUID, Integer> entry : playerTracker.getProgressMap().entrySet()) {
            String clan = clanHook.getClanName(entry.getKey());

            if (clan.equals("---")) {
                continue;
            }

            int prog = getClanProgress(clan);
            if (prog > bestProgress) {
                bestProgress = prog;
                bestClan = clan;
            }
        }

        if (bestClan == null) {
            return null;
        }

        Player top = null;
        int topProgress = 0;
        for (Map.Entry<UUID, Integer> entry : playerTracker.getProgressMap().entrySet()) {
            if (!bestClan.equalsIgnoreCase(clanHook.getClanName(entry.getKey()))) {
                continue;
            }

            if (entry.getValue() > topProgress) {
                Player p = Bukkit.getPlayer(entry.getKey());
                if (p != null) {
                    top = p;
                    topProgress = entry.getValue();
                }
            }
        }

        return top;
    }

    private void rewardWinnerGroup(Player winner) {
        if (!config.clan_enable || winner == null) {
            return;
        }

        String clanName = clanHook.getClanName(winner.getUniqueId());

        // "---" is the hook's name for no clan, and such a winner gives no group reward.
        if (!clanName.equals("---")) {
            clanHook.reward(clanName, config);
        }
    }

    private Map<String, String> getWinnerPlaceholders(Player winner) {
        return winner != null ? getPlaceholders(winner, 1) : new HashMap<>();
    }

    /**
     * Clan and town keys always carry the same values, so templates written for either provider
     * work with both.
     */
    private Map<String, String> getPlaceholders(Player player, int place) {
        Map<String, String> placeholders = new HashMap<>();
        String clanName = player != null ? clanHook.getClanName(player.getUniqueId()) : "---";
        placeholders.put("clan", clanName);
        String clanProgress = String.valueOf(getClanProgress(clanName));
        placeholders.put("clanProgress", clanProgress);
        placeholders.put("town", clanName);
        placeholders.put("townProgress", clanProgress);
        placeholders.put("clanExp", String.valueOf(config.clan_expReward));
        placeholders.put("townMoneyReward", String.valueOf(config.towny_moneyReward));
        placeholders.put("townBonusBlocksReward", String.valueOf(config.towny_bonusBlocksReward));
        placeholders.put("place", String.valueOf(place));
        return placeholders;
    }

    /**
     * Sums the progress of every tracked player whose clan name matches, ignoring case. A null
     * name or "---" returns 0.
     */
    private int getClanProgress(String clanName) {
        if (clanName == null || clanName.equals("---")) {
            return 0;
        }
        int progress = 0;
        for (Map.Entry<UUID, Integer> e : playerTracker.getProgressMap().entrySet()) {
            if (clanName.equalsIgnoreCase(clanHook.getClanName(e.getKey()))) {
                progress += e.getValue();
            }
        }
        return progress;
    }
}
