// Stand-in for the WorldGuard plugin: loads the cuboid regions of plugins/WorldGuard/regions.yml.
package com.sk89q.worldguard.bukkit;

import java.io.File;

import com.sk89q.worldguard.WorldGuard;

import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        WorldGuard.getInstance().getPlatform().getRegionContainer().load(new File(getDataFolder(), "regions.yml"), getLogger());
    }
}
