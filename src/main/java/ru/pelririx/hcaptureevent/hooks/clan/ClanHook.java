package ru.pelririx.hcaptureevent.hooks.clan;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

import org.bukkit.entity.Player;

import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;

/**
 * Contract for clan plugin integrations. NoopClanHook fills it when no clan plugin is present, so
 * callers never check for null.
 */
public interface ClanHook {

    boolean hasClan(UUID uuid);

    String getClanName(UUID uuid);

    Set<UUID> getMemberIds(String clanName);

    boolean isSameNation(UUID firstPlayer, UUID secondPlayer);

    void reward(String clanName, CaptureConfig config);

    /**
     * Mirrors current capture forpost subcommands in an optional clan plugin.
     */
    void syncForpostCommands(
            Collection<String> commandNames,
            BiFunction<Player, String, Boolean> commandExecutor
    );

    /**
     * Removes commands previously mirrored into an optional clan plugin.
     */
    void unregisterForpostCommands();
}
