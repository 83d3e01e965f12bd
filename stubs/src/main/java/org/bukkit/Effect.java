// Stand-in for Bukkit's Effect: a few world effects by name.
package org.bukkit;

public enum Effect {
    WITHER_SPAWNED, ENDER_DRAGON_DEATH, ENDER_SIGNAL, MOBSPAWNER_FLAMES, SMOKE, ANVIL_LAND
}
