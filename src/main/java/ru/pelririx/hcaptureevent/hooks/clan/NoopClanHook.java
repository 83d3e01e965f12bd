/*
 * Fallback hook for when no clan plugin is used: no player has a clan, member sets are empty,
 * nation checks are false, and reward and command syncing do nothing.
 */
package ru.pelririx.hcaptureevent.hooks.clan;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

import org.bukkit.entity.Player;

import ru.pelririx.hcaptureevent.config.Config;
import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;

public class NoopClanHook implements ClanHook {

    private final Config pluginConfig;

    public NoopClanHook(Config pluginConfig) {
        this.pluginConfig = pluginConfig;
    }

    @Override
    public boolean hasClan(UUID uuid) {
        return false;
    }

    @Override
    public String getClanName(UUID uuid) {
        // This is the same configured placeholder TownyHook returns for a player without a town,
        // so callers see one "no clan" value whichever hook is active.
        return pluginConfig.settings_emptyValue;
    }

    @Override
    public Set<UUID> getMemberIds(String clanName) {
        return Set.of();
    }

    @Override
    public boolean isSameNation(UUID firstPlayer, UUID secondPlayer) {
        return false;
    }

    @Override
    public void reward(String clanName, CaptureConfig config) {
    }

    @Override
    public void syncForpostCommands(
            Collection<String> commandNames,
            BiFunction<Player, String, Boolean> commandExecutor
    ) {
    }

    @Override
    public void unregisterForpostCommands() {
    }
}
