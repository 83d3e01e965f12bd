// Stand-in for the hClans clan API that other plugins read from its main class.
package ru.pelririx.hclans.api;

import java.util.Optional;
import java.util.UUID;

public interface ClanApi {
    boolean hasClan(UUID playerId);

    Optional<Clan> getClanByPlayer(UUID playerId);

    Optional<Clan> getClan(String name);

    void addClanExp(String clanName, long amount);

    void registerSubCommand(String name, SubCommand command);

    void unregisterSubCommand(String name);
}
