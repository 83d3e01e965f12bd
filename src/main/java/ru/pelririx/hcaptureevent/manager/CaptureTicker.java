/*
 * Runs a repeating server task every 20 ticks that first lets time-enabled zones check their
 * schedules and then, only while some zone's capture is active, feeds each active zone the players
 * in its world. Online players are gathered once per tick into a list, a UUID lookup and per-world
 * lists of living players, keyed by lowercased world name. start and stop guard the single task
 * handle, and lastScheduleCheckMillis throttles schedule checks, while resetScheduleCheck forces
 * the next tick to check.
 */
package ru.pelririx.hcaptureevent.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import ru.pelririx.hcaptureevent.Main;

public class CaptureTicker {
    private final Main plugin;
    private final CaptureRegistry captureRegistry;
    private BukkitTask task;
    /**
     * Starting at zero makes the first tick always run the schedule check.
     */
    private long lastScheduleCheckMillis = 0L;

    public CaptureTicker(Main plugin, CaptureRegistry captureRegistry) {
        this.plugin = plugin;
        this.captureRegistry = captureRegistry;
    }

    public void start() {
        if (task != null) {
            return;
        }
        // No initial delay and a 20-tick period, about once a second at the normal server rate.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 0L, 20L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Zeroing the timestamp makes the next tick pass the one-minute throttle.
     */
    public void resetScheduleCheck() {
        lastScheduleCheckMillis = 0L;
    }

    private void tick() {
        Collection<CaptureZone> zones = captureRegistry.getZones();
        if (zones.isEmpty()) {
            return;
        }

        tickSchedules(zones);

        // Checked after tickSchedules, so it sees zone state as the schedule step left it.
        if (!hasActiveZones(zones)) {
            return;
        }

        List<Player> onlinePlayers = new ArrayList<>();
        Map<UUID, Player> onlineByUuid = new HashMap<>();
        Map<String, List<Player>> playersByWorld = new HashMap<>();

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player == null || !player.isOnline()) continue;
            onlinePlayers.add(player);
            onlineByUuid.put(player.getUniqueId(), player);
            World world = player.getWorld();
            // Dead players stay in onlinePlayers and onlineByUuid but are left out of the
            // per-world lists.
            if (player.isDead()) {
                continue;
            }
            // Lowercasing with Locale.ROOT makes world matching case-insensitive, so "World" and
            // "world" share one list.
            playersByWorld
                    .computeIfAbsent(world.getName().toLowerCase(Locale.ROOT), key -> new ArrayList<>())
                    .add(player);
        }

        for (CaptureZone zone : zones) {
            CaptureManager captureManager = zone.captureManager();
            // Zones with no configured world are skipped entirely.
            if (!captureManager.isActive() || zone.config().world == null) {
                continue;
            }
            // A world with no living players yields an empty list, so both tick calls still run.
            List<Player> playersInWorld = playersByWorld.getOrDefault(zone.config().world.toLowerCase(Locale.ROOT), Collections.emptyList());
            captureManager.tickPlayers(playersInWorld, onlineByUuid);
            captureManager.tickSecond(onlinePlayers, playersInWorld);
        }
    }

    private void tickSchedules(Collection<CaptureZone> zones) {
        long now = System.currentTimeMillis();
        // Schedules are checked at most once per minute
        if (now - lastScheduleCheckMillis < 60000L) {
            return;
        }
        // For example, a check at 10:00:30 blocks further checks until 10:01:30.
        lastScheduleCheckMillis = now;

        // This count includes dead players, unlike the per-world lists.
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        for (CaptureZone zone : zones) {
            if (!zone.config().time_enable) {
                continue;
            }
            zone.scheduler().tick(onlinePlayers);
        }
    }

    private boolean hasActiveZones(Collection<CaptureZone> zones) {
        for (CaptureZone zone : zones) {
            if (zone.captureManager().isActive()) {
                return true;
            }
        }
        return false;
    }
}
