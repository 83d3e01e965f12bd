/*
 * Drives all capture zones from a single Bukkit repeating task on the main thread, running every
 * 20 ticks. Zone schedules are checked at most once a minute. After that, only active zones are
 * ticked, each with the players standing in its world. Online players are grouped once per tick,
 * so each zone does not scan the whole server. The registry creates the ticker, and start/stop are
 * safe to call repeatedly.
 */
package ru.pelririx.hcaptureevent.capture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import ru.pelririx.hcaptureevent.Main;
import ru.pelririx.hcaptureevent.managers.CaptureManager;

public class CaptureTicker {

    private final Main plugin;
    private final CaptureRegistry captureRegistry;
    private BukkitTask task;
    /**
     * Wall-clock time of the last schedule pass. A value of 0 forces the next tick to run
     * schedules.
     */
    private long lastScheduleCheckMillis;

    public CaptureTicker(Main plugin, CaptureRegistry captureRegistry) {
        this.plugin = plugin;
        this.captureRegistry = captureRegistry;
    }

    public void start() {
        if (task != null) return;
        // No initial delay and a 20-tick period, which is once per second at normal server speed.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 0L, 20L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public void resetScheduleCheck() {
        lastScheduleCheckMillis = 0L;
    }

    private void tick() {
        Collection<CaptureZone> zones = captureRegistry.getZones();
        if (zones.isEmpty()) return;

        tickSchedules(zones);

        List<CaptureZone> activeZones = activeZones(zones);
        if (activeZones.isEmpty()) return;

        Set<String> activeWorlds = activeWorlds(activeZones);
        List<Player> onlinePlayers = new ArrayList<>();
        Map<UUID, Player> onlineByUuid = new HashMap<>();
        Map<String, List<Player>> playersByWorld = new HashMap<>();

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player == null || !player.isOnline()) continue;
            onlinePlayers.add(player);
            onlineByUuid.put(player.getUniqueId(), player);
            World world = player.getWorld();
            String worldName = world.getName().toLowerCase(Locale.ROOT);
            // Dead players and players in worlds with no active zone still count as online. They
            // are left out only of the per-world lists.
            if (player.isDead() || !activeWorlds.contains(worldName)) continue;
            playersByWorld.computeIfAbsent(worldName, key -> new ArrayList<>()).add(player);
        }

        for (CaptureZone zone : activeZones) {
            String world = zone.config().world;
            // A zone with no world set is not ticked at all, even while active.
            if (world == null) continue;
            List<Player> playersInWorld = playersByWorld.getOrDefault(world.toLowerCase(Locale.ROOT), Collections.emptyList());
            CaptureManager captureManager = zone.captureManager();
            // Player handling runs before the per-second update, and both receive the same world
            // list built for this tick.
            captureManager.tickPlayers(playersInWorld, onlineByUuid);
            captureManager.tickSecond(onlinePlayers, playersInWorld);
        }
    }

    private void tickSchedules(Collection<CaptureZone> zones) {
        long now = System.currentTimeMillis();
        // For example, after a pass at time T, ticks before T plus 60000 ms return here, while the
        // first tick after a reset always passes.
        if (now - lastScheduleCheckMillis < 60_000L) return;
        lastScheduleCheckMillis = now;

        // This count includes every online player, alive or dead and in any world, and each
        // scheduler gets it.
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        for (CaptureZone zone : zones) {
            if (!zone.config().time_enable) continue;
            zone.scheduler().tick(onlinePlayers);
        }
    }

    private List<CaptureZone> activeZones(Collection<CaptureZone> zones) {
        List<CaptureZone> activeZones = new ArrayList<>();
        for (CaptureZone zone : zones) {
            if (zone.captureManager().isActive()) {
                activeZones.add(zone);
            }
        }
        return activeZones;
    }

    private Set<String> activeWorlds(Collection<CaptureZone> zones) {
        Set<String> worlds = new HashSet<>();
        for (CaptureZone zone : zones) {
            String world = zone.config().world;
            if (world != null) {
                worlds.add(world.toLowerCase(Locale.ROOT));
            }
        }
        return worlds;
    }
}
