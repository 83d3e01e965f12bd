// Stand-in for WorldEdit's world handle: the Bukkit world's name.
package com.sk89q.worldedit.world;

public record World(String name) {
    public String getName() {
        return name;
    }
}
