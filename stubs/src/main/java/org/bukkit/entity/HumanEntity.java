// Stand-in for Bukkit's HumanEntity: what players share with other humans.
package org.bukkit.entity;

import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity {
    PlayerInventory getInventory();

    void closeInventory();
}
