package ru.pelririx.hcaptureevent.utils;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Collection;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;

import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;

/**
 * Shows the border of the zone's region as dust particles to the players in its world, at each
 * player's height within the region.
 */
public class ParticleDisplay {
    private final CaptureConfig config;
    private boolean running;

    public ParticleDisplay(CaptureConfig config) {
        this.config = config;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void tick(Collection<Player> playersInWorld) {
        if (!running || playersInWorld.isEmpty()) {
            return;
        }
        World world = Bukkit.getWorld(config.world);
        if (world == null) {
            return;
        }
        RegionManager manager = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
        ProtectedRegion region = manager != null ? manager.getRegion(config.region) : null;
        if (region == null) {
            return;
        }

        BlockVector3 min = region.getMinimumPoint();
        BlockVector3 max = region.getMaximumPoint();
        // The border runs along the outer faces of the edge blocks, so max is one block further.
        double minX = min.getBlockX();
        double minZ = min.getBlockZ();
        double maxX = max.getBlockX() + 1;
        double maxZ = max.getBlockZ() + 1;
        Particle.DustOptions dust = new Particle.DustOptions(
                Color.fromRGB(Integer.parseInt(config.display_color.replace("#", ""), 16)), config.display_size);
        int density = Math.max(1, config.display_density);

        for (Player player : playersInWorld) {
            double y = Math.max(min.getBlockY(), Math.min(max.getBlockY() + 1, player.getLocation().getY())) + 0.5D;
            // Each point is placed from the side's start by a whole count, so none drifts past the corner.
            for (int i = 0; i < (maxX - minX) * density; i++) {
                show(player, world, minX + (double) i / density, y, minZ, dust);
                show(player, world, minX + (double) (i + 1) / density, y, maxZ, dust);
            }
            for (int i = 0; i < (maxZ - minZ) * density; i++) {
                show(player, world, maxX, y, minZ + (double) i / density, dust);
                show(player, world, minX, y, minZ + (double) (i + 1) / density, dust);
            }
        }
    }

    private void show(Player player, World world, double x, double y, double z, Particle.DustOptions dust) {
        player.spawnParticle(Particle.DUST, new Location(world, x, y, z), 1, 0D, 0D, 0D, 0D, dust);
    }
}
