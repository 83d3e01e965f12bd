// Stand-in for WorldGuard's DefaultDomain: the member players of a region.
package com.sk89q.worldguard.domains;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Only player UUIDs are kept, whereas WorldGuard's DefaultDomain also holds player names and
 * groups.
 */
public class DefaultDomain {
    private final Set<UUID> players = new LinkedHashSet<>();

    public void addPlayer(UUID uuid) {
        players.add(uuid);
    }

    public void removePlayer(UUID uuid) {
        players.remove(uuid);
    }

    public Set<UUID> getUniqueIds() {
        return Collections.unmodifiableSet(players);
    }
}
