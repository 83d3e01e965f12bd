// Stand-in for Bukkit's Entity.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    int getEntityId();

    Location getLocation();

    default World getWorld() {
        return getLocation().getWorld();
    }
}
