// Stand-in for a firework entity: applying its meta launches it, shown to the players in its world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.meta.FireworkMeta;

public class Firework implements Entity {
    private final UUID uuid = UUID.randomUUID();
    private final int entityId = Bukkit.getServer().nextEntityId();
    private final Location location;
    private FireworkMeta meta = new FireworkMeta();

    public Firework(Location location) {
        this.location = location;
    }

    public FireworkMeta getFireworkMeta() {
        return meta.copy();
    }

    public void setFireworkMeta(FireworkMeta meta) {
        this.meta = meta.copy();
        for (Player player : location.getWorld().getPlayers()) {
            Bukkit.getServer().print(player.getName(), "firework", meta + " at " + location);
        }
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }
}
