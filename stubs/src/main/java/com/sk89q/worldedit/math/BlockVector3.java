// Stand-in for WorldEdit's BlockVector3: an integer block position.
package com.sk89q.worldedit.math;

import java.util.List;

public record BlockVector3(int x, int y, int z) {
    public static BlockVector3 at(int x, int y, int z) {
        return new BlockVector3(x, y, z);
    }

    public int getBlockX() {
        return x;
    }

    public int getBlockY() {
        return y;
    }

    public int getBlockZ() {
        return z;
    }

    public List<Integer> toList() {
        return List.of(x, y, z);
    }
}
