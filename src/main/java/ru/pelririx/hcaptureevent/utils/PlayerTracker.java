/*
 * Tracks which players stand inside the configured WorldGuard region during a capture and which of
 * them may earn progress. Each tickPlayers call tests the listed players against a cached bounding
 * box and then the exact region, runs enter, exit and denial actions when a player's state
 * changes, and returns the players who passed every check. The tracker keeps shared sets in step:
 * activePlayers holds everyone inside the region, eligiblePlayers is the subset with permission
 * and, in group mode, a clan, and the two denied sets make each denial action fire once per stay.
 * Callers add progress separately through addProgress; start resets everything and loads the
 * region before ticking begins.
 */
package ru.pelririx.hcaptureevent.utils;

import com.earth2me.essentials.IEssentials;
import com.earth2me.essentials.User;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import ru.pelririx.hcaptureevent.actions.ActionExecutor;
import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;
import ru.pelririx.hcaptureevent.hooks.clan.ClanHook;

public class PlayerTracker {
    private final CaptureConfig config;
    private final ActionExecutor actionExecutor;
    private final ClanHook clanHook;
    private final EventTimer eventTimer;

    /**
     * Running total per player; stop leaves it intact so results stay readable after the event,
     * while clear and start empty it.
     */
    private final Map<UUID, Integer> progressMap = new HashMap<>();
    /**
     * Everyone inside the region as of the last check, eligible or not, so that enter and exit
     * actions fire only on real transitions.
     */
    private final Set<UUID> activePlayers = new HashSet<>();
    private final Set<UUID> eligiblePlayers = new HashSet<>();
    /**
     * Set.add returns true only on first insertion, so the matching denial action runs once until
     * the player leaves, becomes eligible, or is swept out.
     */
    private final Set<UUID> clanDeniedPlayers = new HashSet<>();
    private final Set<UUID> permissionDeniedPlayers = new HashSet<>();
    /**
     * Reused on every call and cleared at the start of tickPlayers, so the returned list is valid
     * only until the next tick.
     */
    private final List<Player> progressPlayers = new ArrayList<>();

    /**
     * Essentials is looked up once in the constructor; a plugin enabled later is not picked up.
     */
    private final boolean hasEssentials;
    private final IEssentials essentials;

    /**
     * Cached world, region and inclusive block bounds, filled by loadRegion and reset by stop so
     * the next load resolves them again.
     */
    private World cachedWorld;
    private ProtectedRegion cachedRegion;
    private int minX, maxX, minY, maxY, minZ, maxZ;

    public PlayerTracker(CaptureConfig config, ActionExecutor actionExecutor, ClanHook clanHook, EventTimer eventTimer) {
        this.config = config;
        this.actionExecutor = actionExecutor;
        this.clanHook = clanHook;
        this.eventTimer = eventTimer;

        Plugin essentialsPlugin = Bukkit.getPluginManager().getPlugin("Essentials");
        // instanceof is false for null, so a missing plugin leaves hasEssentials false and
        // essentials null.
        this.hasEssentials = essentialsPlugin instanceof IEssentials;
        this.essentials = hasEssentials ? (IEssentials) essentialsPlugin : null;
    }

    public void start() {
        clear();
        loadRegion();
    }

    /**
     * Unlike clear, keeps progressMap and drops the cached region.
     */
    public void stop() {
        activePlayers.clear();
        eligiblePlayers.clear();
        clanDeniedPlayers.clear();
        permissionDeniedPlayers.clear();
        cachedWorld = null;
        cachedRegion = null;
    }

    public void clear() {
        progressMap.clear();
        activePlayers.clear();
        eligiblePlayers.clear();
        clanDeniedPlayers.clear();
        permissionDeniedPlayers.clear();
    }

    /**
     * merge stores amount for a new player or adds it to the current total and returns the result;
     * for example 5 then 3 yields 8.
     */
    public int addProgress(UUID uuid, int amount) {
        return progressMap.merge(uuid, amount, Integer::sum);
    }

    /**
     * Read-only view that still reflects later changes to the map.
     */
    public Map<UUID, Integer> getProgressMap() {
        return Collections.unmodifiableMap(progressMap);
    }

    /**
     * Null, offline or dead players are skipped here and are not re-evaluated; the sweep below
     * handles anyone who left the active set without appearing in playersInWorld.
     */
    public List<Player> tickPlayers(Collection<Player> playersInWorld, Map<UUID, Player> onlinePlayers) {
        progressPlayers.clear();

        if (playersInWorld != null) {
            for (Player player : playersInWorld) {
                if (player == null || !player.isOnline() || player.isDead()) {
                    continue;
                }

                UUID uuid = player.getUniqueId();
                boolean inRegion = isInRegion(player.getLocation());
                if (handleRegionState(player, uuid, inRegion)) {
                    progressPlayers.add(player);
                }
            }
        }

        // Catches active players who went offline, died or changed world, since handleRegionState
        // only sees the players passed in.
        removeInactivePlayers(onlinePlayers);
        return progressPlayers;
    }

    /**
     * True for any UUID that was not eligible on the last tick, including players never seen.
     */
    public boolean isInactivePlayer(UUID uuid) {
        return !eligiblePlayers.contains(uuid);
    }

    public Set<UUID> eligiblePlayerIds() {
        return Collections.unmodifiableSet(eligiblePlayers);
    }

    private boolean isInRegion(Location loc) {
        // loadRegion runs first so the cached bounds are set before use; a location in another
        // world never counts as inside.
        if (!loadRegion() || loc.getWorld() == null || !loc.getWorld().equals(cachedWorld)) {
            return false;
        }

        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();

        // Cheap bounding-box check before the exact region test
        if (x < minX || x > maxX || y < minY || y > maxY || z < minZ || z > maxZ) {
            return false;
        }

        // The exact test also covers shapes that only partly fill their bounding box.
        return cachedRegion.contains(x, y, z);
    }

    /**
     * Returns the cache when both world and region are set; otherwise resolves world, region
     * manager and region by name, and any failure or exception returns false so the next call
     * retries.
     */
    private boolean loadRegion() {
        if (cachedWorld != null && cachedRegion != null) {
            return true;
        }

        try {
            cachedWorld = Bukkit.getWorld(config.world);
            if (cachedWorld == null) {
                return false;
            }

            RegionManager manager = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(cachedWorld));
            if (manager == null) {
                return false;
            }

            cachedRegion = manager.getRegion(config.region);
            if (cachedRegion == null) {
                return false;
            }

            BlockVector3 min = cachedRegion.getMinimumPoint();
            BlockVector3 max = cachedRegion.getMaximumPoint();
            minX = min.getBlockX();
            maxX = max.getBlockX();
            minY = min.getBlockY();
            maxY = max.getBlockY();
            minZ = min.getBlockZ();
            maxZ = max.getBlockZ();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Iterator.remove allows removal while iterating the set; players missing from onlinePlayers
     * are dropped with no exit action, because there is no Player to run it on.
     */
    private void removeInactivePlayers(Map<UUID, Player> onlinePlayers) {
        Iterator<UUID> iterator = activePlayers.iterator();
        while (iterator.hasNext()) {
            UUID uuid = iterator.next();
            Player player = onlinePlayers.get(uuid);

            // Player objects still present but dead, offline or in another world are removed from
            // all sets and get the exit actions.
            if (player == null || !player.isOnline() || player.isDead() || !player.getWorld().equals(cachedWorld)) {
                iterator.remove();
                eligiblePlayers.remove(uuid);
                clanDeniedPlayers.remove(uuid);
                permissionDeniedPlayers.remove(uuid);

                if (player != null) {
                    // Only the player, action list, location, progress and remaining time carry
                    // tracker data; the remaining arguments are passed as empty or zero.
                    actionExecutor.execute(
                            player,
                            config.actions_exit,
                            player.getLocation(),
                            progressMap.getOrDefault(uuid, 0),
                            String.valueOf(eventTimer.timeLeft),
                            "",
                            "0",
                            "",
                            "0",
                            0L,
                            0D,
                            0,
                            "",
                            "",
                            "",
                            0,
                            0,
                            "",
                            "",
                            0,
                            ""
                    );
                }
            }
        }
    }

    /**
     * Returns true only when the player is inside, holds the capture permission and, in group
     * mode, has a clan. Enter actions run before these checks, so denied players still get them.
     */
    private boolean handleRegionState(Player player, UUID uuid, boolean inRegion) {
        boolean wasInRegion = activePlayers.contains(uuid);

        if (inRegion) {
            // Added before the checks so denied players count as inside and later receive exit
            // actions.
            activePlayers.add(uuid);

            if (!wasInRegion) {
                int progress = progressMap.getOrDefault(uuid, 0);
                actionExecutor.execute(
                        player,
                        config.actions_enter,
                        player.getLocation(),
                        progress,
                        String.valueOf(eventTimer.timeLeft),
                        "",
                        "0",
                        "",
                        "0",
                        0L,
                        0D,
                        0,
                        "",
                        "",
                        "",
                        0,
                        0,
                        "",
                        "",
                        0,
                        ""
                );
            }

            // Checked on every tick, so losing the permission mid-stay removes eligibility at the
            // next tick.
            if (!player.hasPermission("hcaptureevent.capture")) {
                eligiblePlayers.remove(uuid);
                if (permissionDeniedPlayers.add(uuid)) {
                    actionExecutor.execute(
                            player,
                            config.actions_noPermission,
                            player.getLocation(),
                            progressMap.getOrDefault(uuid, 0),
                            String.valueOf(eventTimer.timeLeft),
                            "",
                            "0",
                            "",
                            "0",
                            0L,
                            0D,
                            0,
                            "",
                            "",
                            "",
                            0,
                            0,
                            "",
                            "",
                            0,
                            ""
                    );
                }
                return false;
            }

            // Clearing the mark lets the denial action fire again if the permission is later lost.
            permissionDeniedPlayers.remove(uuid);

            // The clan requirement applies only in group mode.
            if (config.isGroupMode() && !clanHook.hasClan(uuid)) {
                eligiblePlayers.remove(uuid);
                if (clanDeniedPlayers.add(uuid)) {
                    actionExecutor.execute(
                            player,
                            config.actions_clanNoClan,
                            player.getLocation(),
                            progressMap.getOrDefault(uuid, 0),
                            String.valueOf(eventTimer.timeLeft),
                            "",
                            "0",
                            "",
                            "0",
                            0L,
                            0D,
                            0,
                            "",
                            "",
                            "",
                            0,
                            0,
                            "",
                            "",
                            0,
                            ""
                    );
                }
                return false;
            }

            clanDeniedPlayers.remove(uuid);
            eligiblePlayers.add(uuid);
            // Runs on every tick for each eligible player, not just on entry.
            enforceFairMode(player);
            return true;
        }

        // Only a player who was inside gets exit actions; one who was never inside returns false
        // with no action.
        if (wasInRegion) {
            activePlayers.remove(uuid);
            eligiblePlayers.remove(uuid);
            clanDeniedPlayers.remove(uuid);
            permissionDeniedPlayers.remove(uuid);
            actionExecutor.execute(
                    player,
                    config.actions_exit,
                    player.getLocation(),
                    progressMap.getOrDefault(uuid, 0),
                    String.valueOf(eventTimer.timeLeft),
                    "",
                    "0",
                    "",
                    "0",
                    0L,
                    0D,
                    0,
                    "",
                    "",
                    "",
                    0,
                    0,
                    "",
                    "",
                    0,
                    ""
            );
        }

        return false;
    }

    /**
     * Players with the bypass permission are left untouched; everyone else has Essentials god mode
     * and vanish turned off when Essentials is present, is set to survival and stops flying.
     * Because this repeats each tick, re-enabling any of these lasts only until the next tick.
     */
    private void enforceFairMode(Player player) {
        if (player.hasPermission("hcaptureevent.bypass")) {
            return;
        }

        if (hasEssentials) {
            User user = essentials.getUser(player);
            if (user != null) {
                if (user.isGodModeEnabled()) {
                    user.setGodModeEnabled(false);
                }
                if (user.isVanished()) {
                    user.setVanished(false);
                }
            }
        }

        if (player.getGameMode() != GameMode.SURVIVAL) {
            player.setGameMode(GameMode.SURVIVAL);
        }

        if (player.isFlying()) {
            player.setFlying(false);
        }
    }
}
