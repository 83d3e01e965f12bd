// Stand-in for Towny's API object: residents and towns of the running Towny stand-in.
package com.palmergames.bukkit.towny;

import java.util.UUID;

import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;

import org.bukkit.Bukkit;

public final class TownyAPI {
    private final Towny towny;

    private TownyAPI(Towny towny) {
        this.towny = towny;
    }

    /**
     * Null while the Towny stand-in is not enabled.
     */
    public static TownyAPI getInstance() {
        return Bukkit.getPluginManager().getPlugin("Towny") instanceof Towny towny && towny.isEnabled() ? new TownyAPI(towny) : null;
    }

    public Resident getResident(UUID uuid) {
        return towny.getResident(uuid);
    }

    public Town getTown(String name) {
        return towny.getTown(name);
    }
}
