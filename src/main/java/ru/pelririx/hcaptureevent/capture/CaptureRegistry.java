/*
 * Loads capture zones from the plugin's captures folder and passes start, stop, kill, fight and
 * visual calls on to every zone. Each zone bundles its config with its own CaptureManager and
 * Scheduler and is stored under a lowercased id. load() first tears down any existing zones. It
 * then reads the .yml files, falling back to the bundled example files when the folder has none or
 * none of them load. Finally it syncs the forpost service and starts the ticker. cleanup()
 * reverses this: ticker first, then the forpost service, then the zones.
 */
package ru.pelririx.hcaptureevent.capture;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.entity.Player;

import ru.pelririx.hcaptureevent.Main;
import ru.pelririx.hcaptureevent.actions.ActionExecutor;
import ru.pelririx.hcaptureevent.config.Config;
import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;
import ru.pelririx.hcaptureevent.hooks.PacketEventsHook;
import ru.pelririx.hcaptureevent.hooks.clan.ClanHook;
import ru.pelririx.hcaptureevent.managers.CaptureManager;
import ru.pelririx.hcaptureevent.managers.RegionAccessManager;
import ru.pelririx.hcaptureevent.storage.HikariDatabase;
import ru.pelririx.hcaptureevent.utils.MMSupport;
import ru.pelririx.hcaptureevent.utils.schedule.Scheduler;

public class CaptureRegistry {

    private final Main plugin;
    public final Config pluginConfig;
    private final ActionExecutor actionExecutor;
    private final ClanHook hClansHook;
    private final ClanHook townyHook;
    private final PacketEventsHook packetEventsHook;
    private final HikariDatabase database;
    private final RegionAccessManager regionAccessManager;
    private final CaptureTicker captureTicker;
    private final CaptureForpostService forpostService;

    /**
     * Outcome of startZone and stopZone, so callers can tell a missing id from a zone already in
     * the requested state.
     */
    public enum ZoneActionResult {
        SUCCESS,
        NOT_FOUND,
        ALREADY_ACTIVE,
        NOT_ACTIVE
    }

    /**
     * Keyed by lowercased id and ordered by load order, which follows file names sorted
     * case-insensitively. Files whose ids differ only by case share one key, and the later one
     * replaces the earlier.
     */
    private final Map<String, CaptureZone> zones = new LinkedHashMap<>();

    public CaptureRegistry(
            Main plugin,
            Config pluginConfig,
            ActionExecutor actionExecutor,
            ClanHook hClansHook,
            ClanHook townyHook,
            PacketEventsHook packetEventsHook,
            HikariDatabase database,
            RegionAccessManager regionAccessManager
    ) {
        this.plugin = plugin;
        this.pluginConfig = pluginConfig;
        this.actionExecutor = actionExecutor;
        this.hClansHook = hClansHook;
        this.townyHook = townyHook;
        this.packetEventsHook = packetEventsHook;
        this.database = database;
        this.regionAccessManager = regionAccessManager;
        // The ticker holds this registry and reads getZones() on every tick, so it always sees the
        // current zone set.
        this.captureTicker = new CaptureTicker(plugin, this);
        this.forpostService = new CaptureForpostService(plugin, pluginConfig, actionExecutor, hClansHook, townyHook, database);
    }

    public void load() {
        // Stops every existing manager and empties the map before anything is read. Calling load()
        // again therefore rebuilds all zones from disk.
        cleanupZones();
        // Syncs the forpost service against the now empty zone set. If load() returns early below,
        // the service is left with no zones.
        this.forpostService.sync(zones.values());

        File capturesDir = new File(plugin.getDataFolder(), "captures");
        // If the folder cannot be created, the method logs and returns without starting the
        // ticker.
        if (!capturesDir.exists() && !capturesDir.mkdirs()) {
            plugin.getServer().getConsoleSender().sendMessage(MMSupport.component(
                    pluginConfig.messages_capturesDirectoryCreateFailed.replace(
                            "{path}", capturesDir.getAbsolutePath()
                    )
            ));
            return;
        }

        File[] files = zoneFiles(capturesDir);
        // An empty folder gets the bundled examples written, and only those examples are then
        // used.
        if (files.length == 0) {
            ensureExampleZoneFiles(capturesDir);
            files = exampleZoneFiles(capturesDir);
        }
        if (files.length == 0) {
            plugin.getServer().getConsoleSender().sendMessage(MMSupport.component(
                    pluginConfig.messages_noZoneFiles.replace(
                            "{path}", capturesDir.getAbsolutePath()
                    )
            ));
            return;
        }

        loadZoneFiles(files);
        // Files existed but every one failed to load. The examples are written only where absent,
        // so a broken user file with an example's name is loaded again and can fail again.
        if (zones.isEmpty()) {
            ensureExampleZoneFiles(capturesDir);
            loadZoneFiles(exampleZoneFiles(capturesDir));
        }

        // Zeroing the last check time makes the first tick run schedules at once, since now minus
        // 0 exceeds 60000 ms.
        captureTicker.resetScheduleCheck();
        this.forpostService.sync(zones.values());
        // start() does nothing if the task is already running, so a reload leaves a single timer.
        this.captureTicker.start();
    }

    private void loadZoneFiles(File[] files) {
        Arrays.sort(files, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));

        for (File file : files) {
            String fileName = file.getName();
            // Drops the last four characters, the ".yml" suffix guaranteed by the filter in
            // zoneFiles. For example, "Arena.YML" gives id "Arena".
            String id = fileName.substring(0, fileName.length() - 4);
            CaptureConfig config = new CaptureConfig(file);

            // Any exception from init or from building the manager or scheduler is logged with the
            // file name, and that file is skipped. A null message is printed as "null".
            try {
                config.init();
                // emptyValue is copied from the main config after init, so the zone config carries
                // the plugin-wide placeholder for "no value".
                config.emptyValue = pluginConfig.settings_emptyValue;

                CaptureManager captureManager = new CaptureManager(
                        id,
                        config,
                        actionExecutor,
                        hClansHook,
                        townyHook,
                        packetEventsHook,
                        database,
                        regionAccessManager
                );
                Scheduler scheduler = new Scheduler(config, captureManager, actionExecutor);
                // The record keeps the id's original case for display, while the map key is
                // lowercased for lookups.
                zones.put(id.toLowerCase(Locale.ROOT), new CaptureZone(id, config, captureManager, scheduler));
            } catch (Exception exception) {
                plugin.getServer().getConsoleSender().sendMessage(MMSupport.component(
                        pluginConfig.messages_zoneLoadFailed
                                .replace("{file}", fileName)
                                .replace("{error}", String.valueOf(exception.getMessage()))
                ));
            }
        }
    }

    public void cleanup() {
        // The ticker stops first so that no tick runs against zones being torn down.
        captureTicker.stop();
        forpostService.unregister();
        cleanupZones();
    }

    private void cleanupZones() {
        for (CaptureZone zone : zones.values()) {
            // Every manager is cleaned up, active or not, before the map is cleared.
            zone.captureManager().cleanup();
        }
        zones.clear();
    }

    public boolean isEmpty() {
        return zones.isEmpty();
    }

    /**
     * Returns a new list of ids in their original case and in map order.
     */
    public List<String> getZoneIds() {
        List<String> ids = new ArrayList<>();
        for (CaptureZone zone : zones.values()) {
            ids.add(zone.id());
        }
        return ids;
    }

    /**
     * A read-only live view of the map's values. It reflects later loads and is not a snapshot.
     */
    public Collection<CaptureZone> getZones() {
        return Collections.unmodifiableCollection(zones.values());
    }

    public HikariDatabase getDatabase() {
        return database;
    }

    /**
     * Null or blank ids give null. Otherwise the lookup ignores case, so "ARENA" finds "arena".
     */
    public CaptureZone getZone(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        return zones.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * Starts only inactive zones and returns how many were started. With every zone already active
     * it returns 0.
     */
    public int startAll() {
        int started = 0;
        for (CaptureZone zone : zones.values()) {
            if (zone.captureManager().isActive()) {
                continue;
            }
            zone.captureManager().startEvent();
            started++;
        }
        return started;
    }

    /**
     * A zone is stopped by calling cleanup on its manager. Only zones that were active are
     * counted.
     */
    public int stopAll() {
        int stopped = 0;
        for (CaptureZone zone : zones.values()) {
            if (!zone.captureManager().isActive()) {
                continue;
            }
            zone.captureManager().cleanup();
            stopped++;
        }
        return stopped;
    }

    public ZoneActionResult startZone(String id) {
        CaptureZone zone = getZone(id);
        if (zone == null) {
            return ZoneActionResult.NOT_FOUND;
        }
        if (zone.captureManager().isActive()) {
            return ZoneActionResult.ALREADY_ACTIVE;
        }
        zone.captureManager().startEvent();
        return ZoneActionResult.SUCCESS;
    }

    public ZoneActionResult stopZone(String id) {
        CaptureZone zone = getZone(id);
        if (zone == null) {
            return ZoneActionResult.NOT_FOUND;
        }
        if (!zone.captureManager().isActive()) {
            return ZoneActionResult.NOT_ACTIVE;
        }
        zone.captureManager().cleanup();
        return ZoneActionResult.SUCCESS;
    }

    /**
     * The first zone whose manager reports the kill as handled ends the loop, so zones earlier in
     * map order take priority.
     */
    public void handleKill(Player killer, Player victim) {
        for (CaptureZone zone : zones.values()) {
            if (zone.captureManager().handleKill(killer, victim)) {
                return;
            }
        }
    }

    /**
     * Returns true as soon as any zone allows the fight, and false when no zone does or there are
     * no zones.
     */
    public boolean shouldAllowTownyNationFight(Player attacker, Player victim) {
        for (CaptureZone zone : zones.values()) {
            if (zone.captureManager().shouldAllowTownyNationFight(attacker, victim)) {
                return true;
            }
        }
        return false;
    }

    public void restorePlayerVisuals(Player player) {
        for (CaptureZone zone : zones.values()) {
            // Restores visuals in every zone that holds them for this player, not just the first.
            if (zone.captureManager().hasVisuals(player)) {
                zone.captureManager().restorePlayerVisuals(player);
            }
        }
    }

    /**
     * All zones holding visuals are tried without stopping early. The result is true if at least
     * one restore succeeded.
     */
    public boolean restoreDeadPlayerVisuals(Player player) {
        boolean restored = false;
        for (CaptureZone zone : zones.values()) {
            if (!zone.captureManager().hasVisuals(player)) {
                continue;
            }
            if (zone.captureManager().restoreDeadPlayerVisuals(player)) {
                restored = true;
            }
        }
        return restored;
    }

    public void clearDeadPlayerVisuals(Player player) {
        for (CaptureZone zone : zones.values()) {
            // Called on every zone without the hasVisuals check used by the restore methods.
            zone.captureManager().clearDeadPlayerVisuals(player);
        }
    }

    /**
     * Copies the three bundled example files into the folder, each only if absent, so existing
     * user edits are kept.
     */
    private void ensureExampleZoneFiles(File capturesDir) {
        saveExampleZone("default.yml", capturesDir);
        saveExampleZone("clan.yml", capturesDir);
        saveExampleZone("towny.yml", capturesDir);
    }

    private File[] zoneFiles(File capturesDir) {
        // listFiles returns null when the folder is not a directory or cannot be read, and this
        // becomes an empty array.
        File[] files = capturesDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        return files != null ? files : new File[0];
    }

    /**
     * Collects just those of the three example files that exist on disk.
     */
    private File[] exampleZoneFiles(File capturesDir) {
        List<File> files = new ArrayList<>();
        addExampleZoneFile(files, capturesDir, "default.yml");
        addExampleZoneFile(files, capturesDir, "clan.yml");
        addExampleZoneFile(files, capturesDir, "towny.yml");
        return files.toArray(new File[0]);
    }

    private void addExampleZoneFile(List<File> files, File capturesDir, String fileName) {
        File file = new File(capturesDir, fileName);
        if (file.exists()) {
            files.add(file);
        }
    }

    private void saveExampleZone(String fileName, File capturesDir) {
        File exampleZone = new File(capturesDir, fileName);
        if (!exampleZone.exists()) {
            // The resource path mirrors the folder layout, and false tells Bukkit not to replace
            // an existing file.
            plugin.saveResource("captures/" + fileName, false);
        }
    }
}
