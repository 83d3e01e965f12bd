// Stand-in for a Towny resident: a player and the town they live in.
package com.palmergames.bukkit.towny.object;

import java.util.UUID;

public class Resident {
    private final String name;
    private final UUID uuid;
    private final Town town;

    public Resident(String name, UUID uuid, Town town) {
        this.name = name;
        this.uuid = uuid;
        this.town = town;
    }

    public String getName() {
        return name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean hasTown() {
        return town != null;
    }

    public Town getTownOrNull() {
        return town;
    }
}
