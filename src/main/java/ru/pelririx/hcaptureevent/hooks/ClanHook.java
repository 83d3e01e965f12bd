/*
 * Clan lookups by player UUID, and experience grants by clan name.
 */
package ru.pelririx.hcaptureevent.hooks;

import java.util.UUID;

public interface ClanHook {
    boolean hasClan(UUID player);
    String getClanName(UUID player);
    void addExp(String clanName, long amount);
}
