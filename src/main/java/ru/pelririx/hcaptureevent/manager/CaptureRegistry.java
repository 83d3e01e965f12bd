/*
 * Loads every capture zone from the captures folder and owns the shared CaptureTicker. On load,
 * each .yml file becomes a CaptureZone with its own Config, CaptureManager and Scheduler, stored
 * under a lower-case id in sorted file order. Lookups through getZone ignore case. The start and
 * stop methods only change zones whose active state allows it, and they report counts or a
 * ZoneActionResult for callers to turn into messages.
 */
package ru.pelririx.hcaptureevent.manager;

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

import ru.pelririx.hcaptureevent.Main;
import ru.pelririx.hcaptureevent.actions.ActionExecutor;
import ru.pelririx.hcaptureevent.config.Config;
import ru.pelririx.hcaptureevent.config.plugin.PluginConfig;
import ru.pelririx.hcaptureevent.hooks.clan.ClanHook;
import ru.pelririx.hcaptureevent.schedule.Scheduler;

public class CaptureRegistry {

    private final Main plugin;
    private final PluginConfig pluginConfig;

    private final ActionExecutor actionExecutor;
    private final ClanHook hClansHook;
    private final ClanHook townyHook;
    private final CaptureTicker captureTicker;
    /**
     * Outcome of a single-zone start or stop. NOT_FOUND covers null, blank and unknown ids.
     */
    public enum ZoneActionResult { SUCCESS, NOT_FOUND, ALREADY_ACTIVE, NOT_ACTIVE }

    /**
     * Keyed by lower-case id. Insertion order follows the sorted file names, which is also the
     * order getZoneIds and getZones return.
     */
    private final Map<String, CaptureZone> zones = new LinkedHashMap<>();

    public CaptureRegistry(Main plugin, PluginConfig pluginConfig, ActionExecutor actionExecutor, ClanHook hClansHook, ClanHook townyHook) {
        this.plugin = plugin;
        this.pluginConfig = pluginConfig;
        this.actionExecutor = actionExecutor;
        this.hClansHook = hClansHook;
        this.townyHook = townyHook;
        this.captureTicker = new CaptureTicker(plugin, this);
    }

    /**
     * Replaces all zones. Old managers are cleaned up first. If the folder cannot be created or
     * holds no .yml files, load returns early without starting the ticker.
     */
    public void load() {
        cleanupZones();

        File capturesDir = new File(plugin.getDataFolder(), "captures");
        if (!capturesDir.exists() && !capturesDir.mkdirs()) {
            plugin.getLogger().warning(pluginConfig.messages_capturesDirectoryCreateFailed
                    .replace("{path}", capturesDir.getAbsolutePath()));
            return;
        }

        // The three example files are copied from the jar whenever they are absent, so deleting
        // one only lasts until the next load.
        ensureExampleZoneFiles(capturesDir);

        File[] files = capturesDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files == null || files.length == 0) {
            plugin.getLogger().warning(pluginConfig.messages_noZoneFiles
                    .replace("{path}", capturesDir.getAbsolutePath()));
            return;
        }

        // Sorted ignoring case so that load order, and therefore zone order, does not depend on
        // the file system's listing order.
        Arrays.sort(files, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        for (File file : files) {
            String fileName = file.getName();
            // The filter matched ".yml" ignoring case, so the last four characters are always the
            // extension. For example, "Castle.YML" gives the id "Castle" and the key "castle".
            String id = fileName.substring(0, fileName.length() - 4);
            Config zoneConfig = new Config(file);
            try {
                zoneConfig.init();
                CaptureManager manager = new CaptureManager(zoneConfig, actionExecutor, hClansHook, townyHook);
                Scheduler scheduler = new Scheduler(zoneConfig, manager, actionExecutor);
                // A later file whose id differs only in case replaces the earlier entry under the
                // same key.
                zones.put(id.toLowerCase(Locale.ROOT), new CaptureZone(id, zoneConfig, manager, scheduler));
            } catch (Exception exception) {
                plugin.getLogger().warning(pluginConfig.messages_zoneLoadFailed
                        .replace("{file}", fileName)
                        .replace("{error}", String.valueOf(exception.getMessage())));
            }
        }

        // The schedule check is reset before starting, so the ticker starts fresh against the new
        // zone set.
        captureTicker.resetScheduleCheck();
        captureTicker.start();
    }

    /**
     * Stops the ticker before clearing zones, so no tick can reach a cleaned-up zone.
     */
    public void cleanup() {
        captureTicker.stop();
        cleanupZones();
    }

    private void cleanupZones() {
        for (CaptureZone zone : zones.values()) {
            zone.captureManager().cleanup();
        }
        zones.clear();
    }

    public boolean isEmpty() {
        return zones.isEmpty();
    }

    public List<String> getZoneIds() {
        List<String> ids = new ArrayList<>();
        for (CaptureZone zone : zones.values()) {
            ids.add(zone.id());
        }
        return ids;
    }

    public Collection<CaptureZone> getZones() {
        return Collections.unmodifiableCollection(zones.values());
    }

    public CaptureZone getZone(String id) {
        return id == null || id.isBlank() ? null : zones.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns how many zones were started. Zones that are already active are skipped and not
     * counted.
     */
    public int startAll() {
        int started = 0;
        for (CaptureZone zone : zones.values()) {
            if (!zone.captureManager().isActive()) {
                zone.captureManager().startEvent();
                started++;
            }
        }
        return started;
    }

    /**
     * Stops zones through cleanup, so no stop actions or rewards fire. Returns how many active
     * zones were stopped.
     */
    public int stopAll() {
        int stopped = 0;
        for (CaptureZone zone : zones.values()) {
            if (zone.captureManager().isActive()) {
                zone.captureManager().cleanup();
                stopped++;
            }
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

    private void ensureExampleZoneFiles(File capturesDir) {
        saveExampleZone("default.yml", capturesDir);
        saveExampleZone("clan.yml", capturesDir);
        saveExampleZone("towny.yml", capturesDir);
    }

    /**
     * Passes false to saveResource so the call never overwrites; it also runs only when the file
     * is absent.
     */
    private void saveExampleZone(String fileName, File capturesDir) {
        File exampleZone = new File(capturesDir, fileName);
        if (!exampleZone.exists()) {
            plugin.saveResource("captures/" + fileName, false);
        }
    }

}
