/*
 * Adapts the hClans plugin's clan API for capture events. It lets them check and look up clans,
 * find clan members, grant clan experience and register "forpost" subcommands. Until init finds
 * hClans enabled, the API stays null: lookups report no clan, and mutating calls do nothing.
 */
package ru.pelririx.hcaptureevent.hooks;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import ru.pelririx.hcaptureevent.config.Config;
import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;
import ru.pelririx.hcaptureevent.hooks.clan.ClanHook;
import ru.pelririx.hclans.Main;
import ru.pelririx.hclans.api.Clan;
import ru.pelririx.hclans.api.ClanApi;

public class HClansHook implements ClanHook {
    private final Config pluginConfig;
    private ClanApi clanApi;
    private final Set<String> registeredForpostCommands = new LinkedHashSet<>();

    public HClansHook(Config pluginConfig) {
        this.pluginConfig = pluginConfig;
    }

    public void init() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("hClans");
        // The API is taken only when the plugin named "hClans" is this exact Main type and is
        // enabled.
        if (!(plugin instanceof Main hClans) || !plugin.isEnabled()) {
            return;
        }

        this.clanApi = hClans.clanManager;
    }

    @Override
    public boolean hasClan(UUID playerId) {
        return this.clanApi != null && this.clanApi.hasClan(playerId);
    }

    public Optional<Clan> getClan(UUID playerId) {
        if (this.clanApi == null) {
            return Optional.empty();
        }

        return this.clanApi.getClanByPlayer(playerId);
    }

    public String getClanName(UUID playerId) {
        return this.getClan(playerId)
                .map(Clan::name)
                .orElse(this.pluginConfig.settings_emptyValue);
    }

    public Set<UUID> getMemberIds(String clanName) {
        // The configured empty value is rejected because getClanName returns it for players
        // without a clan.
        if (this.clanApi == null || clanName == null || clanName.isBlank() || clanName.equals(this.pluginConfig.settings_emptyValue)) {
            return Set.of();
        }

        return this.clanApi.getClan(clanName)
                .map(Clan::memberIds)
                .orElse(Set.of());
    }

    public boolean isSameNation(UUID firstPlayerId, UUID secondPlayerId) {
        return false;
    }

    public void reward(String clanName, CaptureConfig config) {
        // Only a positive configured experience reward is granted.
        if (this.clanApi == null || clanName == null || clanName.isBlank() || config.hclans_expReward <= 0L) {
            return;
        }

        this.clanApi.addClanExp(clanName, config.hclans_expReward);
    }

    @Override
    public void syncForpostCommands(Collection<String> commandNames, BiFunction<Player, String, Boolean> commandExecutor) {
        if (this.clanApi == null) {
            return;
        }

        Set<String> requiredCommands = this.normalizeCommandNames(commandNames);
        // Iterates a copy because unregisterForpostCommand removes from the set being looped over.
        for (String registeredCommand : Set.copyOf(this.registeredForpostCommands)) {
            if (!requiredCommands.contains(registeredCommand)) {
                this.unregisterForpostCommand(registeredCommand);
            }
        }

        for (String commandName : requiredCommands) {
            if (this.registeredForpostCommands.contains(commandName)) {
                continue;
            }

            try {
                // The handler ignores the label and arguments and passes the normalized name, so "
                // Base" and "base" reach the executor as "base".
                this.clanApi.registerSubCommand(commandName, (player, label, args) -> commandExecutor.apply(player, commandName));
                // A name is recorded only after registration succeeds, so a failed name is retried
                // on the next sync.
                this.registeredForpostCommands.add(commandName);
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public void unregisterForpostCommands() {
        for (String commandName : Set.copyOf(this.registeredForpostCommands)) {
            this.unregisterForpostCommand(commandName);
        }
    }

    private void unregisterForpostCommand(String commandName) {
        if (this.clanApi != null) {
            try {
                this.clanApi.unregisterSubCommand(commandName);
            } catch (RuntimeException ignored) {
            }
        }

        // The name leaves the local set even when the API is missing or unregistering throws.
        this.registeredForpostCommands.remove(commandName);
    }

    private Set<String> normalizeCommandNames(Collection<String> commandNames) {
        // The insertion-ordered set drops duplicates after normalization and keeps first-seen
        // order; null and blank names are dropped.
        Set<String> normalizedCommands = new LinkedHashSet<>();
        for (String commandName : commandNames) {
            String normalizedCommand = this.normalizeCommandName(commandName);
            if (!normalizedCommand.isBlank()) {
                normalizedCommands.add(normalizedCommand);
            }
        }

        return normalizedCommands;
    }

    private String normalizeCommandName(String commandName) {
        return commandName == null ? "" : commandName.trim().toLowerCase(Locale.ROOT);
    }
}
