// Stand-in for WorldGuard's region container: a region manager per world, read from and written to
// one regions.yml (world -> region id -> min, max, members, flags).
package com.sk89q.worldguard.protection.regions;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.managers.RegionManager;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class RegionContainer {
    private final Map<String, RegionManager> managers = new LinkedHashMap<>();
    private File file;
    private Logger logger;

    public RegionManager get(World world) {
        return world != null ? managers.get(world.getName().toLowerCase(Locale.ROOT)) : null;
    }

    public void load(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
        managers.clear();
        // Managers exist only for the worlds loaded at this moment, so a world loaded later gives
        // null from get, whereas WorldGuard makes a manager when a world loads.
        for (org.bukkit.World world : Bukkit.getServer().getWorlds()) {
            managers.put(world.getName().toLowerCase(Locale.ROOT), new RegionManager(world.getName(), this));
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String worldName : yaml.getKeys(false)) {
            RegionManager manager = managers.get(worldName.toLowerCase(Locale.ROOT));
            ConfigurationSection regions = yaml.getConfigurationSection(worldName);
            if (manager == null || regions == null) {
                logger.warning("Regions of unknown world " + worldName + " skipped");
                continue;
            }
            for (String id : regions.getKeys(false)) {
                ProtectedRegion region = new ProtectedRegion(id, point(regions.getStringList(id + ".min")), point(regions.getStringList(id + ".max")));
                for (String member : regions.getStringList(id + ".members")) {
                    region.getMembers().addPlayer(UUID.fromString(member));
                }
                ConfigurationSection flags = regions.getConfigurationSection(id + ".flags");
                if (flags != null) {
                    for (String name : flags.getKeys(false)) {
                        // A flag name the registry does not know is skipped without a warning, and
                        // a bad member UUID or corner entry throws and ends the whole load.
                        setFlag(region, WorldGuard.getInstance().getFlagRegistry().get(name), flags.getString(name));
                    }
                }
                manager.addRegion(region);
            }
        }
        logger.info("Loaded regions: " + managers.values().stream().mapToInt(manager -> manager.getRegions().size()).sum());
    }

    private static <T> void setFlag(ProtectedRegion region, Flag<T> flag, String value) {
        if (flag != null) {
            region.setFlag(flag, flag.parse(value));
        }
    }

    private static BlockVector3 point(List<String> xyz) {
        return BlockVector3.at(Integer.parseInt(xyz.get(0)), Integer.parseInt(xyz.get(1)), Integer.parseInt(xyz.get(2)));
    }

    /**
     * One save rewrites every world into one file and logs each region of the changed world, which
     * WorldGuard neither does nor logs.
     */
    public void save(RegionManager changed) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        for (RegionManager manager : managers.values()) {
            for (ProtectedRegion region : manager.getRegions().values()) {
                String path = manager.getWorld() + "." + region.getId();
                yaml.set(path + ".min", region.getMinimumPoint().toList());
                yaml.set(path + ".max", region.getMaximumPoint().toList());
                yaml.set(path + ".members", region.getMembers().getUniqueIds().stream().map(UUID::toString).toList());
                Map<String, Object> flags = new LinkedHashMap<>();
                region.getFlags().forEach((flag, value) -> flags.put(flag.getName(), value.toString().toLowerCase(Locale.ROOT)));
                yaml.set(path + ".flags", flags);
            }
        }
        yaml.save(file);
        for (ProtectedRegion region : changed.getRegions().values()) {
            List<String> members = new ArrayList<>();
            for (UUID uuid : region.getMembers().getUniqueIds()) {
                Player player = Bukkit.getPlayer(uuid);
                members.add(player != null ? player.getName() : uuid.toString());
            }
            logger.info("Saved region " + changed.getWorld() + "/" + region.getId() + ": members " + members + ", flags " + region.getFlags());
        }
    }
}
