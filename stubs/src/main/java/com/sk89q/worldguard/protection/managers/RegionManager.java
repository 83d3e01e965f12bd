// Stand-in for WorldGuard's per-world region manager; saving writes regions.yml back.
package com.sk89q.worldguard.protection.managers;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;

public class RegionManager {
    private final String world;
    private final RegionContainer container;
    private final Map<String, ProtectedRegion> regions = new LinkedHashMap<>();

    public RegionManager(String world, RegionContainer container) {
        this.world = world;
        this.container = container;
    }

    public void addRegion(ProtectedRegion region) {
        regions.put(region.getId().toLowerCase(Locale.ROOT), region);
    }

    public ProtectedRegion getRegion(String id) {
        return id != null ? regions.get(id.toLowerCase(Locale.ROOT)) : null;
    }

    public Map<String, ProtectedRegion> getRegions() {
        return regions;
    }

    public String getWorld() {
        return world;
    }

    /**
     * Writes the regions of every world into the one shared regions.yml, whereas WorldGuard saves
     * each world's regions to its own file.
     */
    public void saveChanges() throws Exception {
        container.save(this);
    }
}
