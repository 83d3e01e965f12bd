/*
 * Treats Towny towns as the plugin's clans: a player's clan is the town of their Towny resident,
 * and the town name serves as the clan name. init must run first, because until it does townyApi
 * stays null and the lookups return null, false, an empty set or the configured empty value, and
 * syncing does nothing. Forpost commands are mirrored as town subcommands.
 * registeredForpostCommands records which names Towny accepted, so each sync adds and removes only
 * the difference. Rewards deposit money and add bonus blocks to the named town.
 */
package ru.pelririx.hcaptureevent.hooks;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.TownyCommandAddonAPI;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

import ru.pelririx.hcaptureevent.config.Config;
import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;
import ru.pelririx.hcaptureevent.hooks.clan.ClanHook;

public class TownyHook implements ClanHook {

    private final Config pluginConfig;

    private TownyAPI townyApi;
    /**
     * Holds only the names Towny accepted, in insertion order. The loops that remove names iterate
     * over a copy, because unregisterForpostCommand removes from this set while they run.
     */
    private final Set<String> registeredForpostCommands = new LinkedHashSet<>();

    public TownyHook(Config pluginConfig) {
        this.pluginConfig = pluginConfig;
    }

    public void init() {
        // Until this runs, both getTown overloads return null immediately.
        townyApi = TownyAPI.getInstance();
    }

    @Override
    public boolean hasClan(UUID uuid) {
        return getTown(uuid) != null;
    }

    @Override
    public String getClanName(UUID uuid) {
        Town town = getTown(uuid);
        // The empty value returned here is rejected again by getTown(String), so it leads to an
        // empty member set and a skipped reward.
        return town != null ? town.getName() : pluginConfig.settings_emptyValue;
    }

    @Override
    public Set<UUID> getMemberIds(String clanName) {
        Town town = getTown(clanName);
        if (town == null) {
            return Set.of();
        }

        // The resident UUIDs are collected into an unordered set.
        return town.getResidents().stream()
                .map(Resident::getUUID)
                .collect(Collectors.toSet());
    }

    @Override
    public boolean isSameNation(UUID firstPlayer, UUID secondPlayer) {
        Town firstTown = getTown(firstPlayer);
        Town secondTown = getTown(secondPlayer);
        // A player without a town gives false, and so do two members of the same town. This checks
        // only whether two different towns share a nation.
        if (firstTown == null || secondTown == null || firstTown.equals(secondTown)) {
            return false;
        }

        Nation firstNation = firstTown.getNationOrNull();
        Nation secondNation = secondTown.getNationOrNull();
        // If neither town has a nation, the result is false rather than a match of two nulls.
        return firstNation != null && firstNation.equals(secondNation);
    }

    @Override
    public void reward(String clanName, CaptureConfig config) {
        Town town = getTown(clanName);
        if (town == null) {
            return;
        }

        try {
            // A deposit is made only for a positive amount and only when the town has an account.
            if (config.towny_moneyReward > 0 && town.getAccount() != null) {
                town.getAccount().deposit(config.towny_moneyReward, "hCaptureEvent");
            }

            if (config.towny_bonusBlocksReward > 0) {
                town.addBonusBlocks(config.towny_bonusBlocksReward);
                // save is called only after a bonus-block change. Both steps share one try block,
                // so if the deposit throws, the bonus blocks are skipped.
                town.save();
            }
        } catch (RuntimeException ignored) {
            // Towny errors are ignored.
        }
    }

    @Override
    public void syncForpostCommands(
            Collection<String> commandNames,
            BiFunction<Player, String, Boolean> commandExecutor
    ) {
        if (townyApi == null) {
            return;
        }

        Set<String> requiredCommands = normalizeCommandNames(commandNames);
        // First pass: unregister every tracked name that is no longer required. For example, with
        // {a, b} tracked and {b, c} required, a is removed, b is kept and c is added below.
        for (String registeredCommand : Set.copyOf(registeredForpostCommands)) {
            if (!requiredCommands.contains(registeredCommand)) {
                unregisterForpostCommand(registeredCommand);
            }
        }

        for (String commandName : requiredCommands) {
            if (registeredForpostCommands.contains(commandName)) {
                continue;
            }

            try {
                boolean registered = TownyCommandAddonAPI.addSubCommand(
                        TownyCommandAddonAPI.CommandType.TOWN,
                        commandName,
                        (sender, command, label, args) -> {
                            // Senders that are not players are ignored but still get true. The
                            // executor's Boolean result is discarded.
                            if (sender instanceof Player player) {
                                commandExecutor.apply(player, command.getName());
                            }
                            return true;
                        }
                );
                // A name Towny rejects or that throws stays untracked, so the next sync tries it
                // again.
                if (registered) {
                    registeredForpostCommands.add(commandName);
                }
            } catch (RuntimeException ignored) {
                // Towny errors are ignored; the command stays unregistered.
            }
        }
    }

    @Override
    public void unregisterForpostCommands() {
        for (String commandName : Set.copyOf(registeredForpostCommands)) {
            unregisterForpostCommand(commandName);
        }
    }

    private void unregisterForpostCommand(String commandName) {
        try {
            TownyCommandAddonAPI.removeSubCommand(TownyCommandAddonAPI.CommandType.TOWN, commandName);
        } catch (RuntimeException ignored) {
            // Towny errors are ignored.
        }
        // The name leaves tracking even when Towny's removal threw.
        registeredForpostCommands.remove(commandName);
    }

    private Town getTown(UUID uuid) {
        if (townyApi == null || uuid == null) {
            return null;
        }

        Resident resident = townyApi.getResident(uuid);
        // A UUID unknown to Towny, or a resident without a town, gives null.
        if (resident == null || !resident.hasTown()) {
            return null;
        }
        return resident.getTownOrNull();
    }

    private Town getTown(String townName) {
        // Null names, blank names and the configured empty value all mean "no clan" and never
        // reach Towny.
        if (townyApi == null
                || townName == null
                || townName.isBlank()
                || townName.equals(pluginConfig.settings_emptyValue)) {
            return null;
        }
        return townyApi.getTown(townName);
    }

    private Set<String> normalizeCommandNames(Collection<String> commandNames) {
        // For example, [" Forpost", "forpost", null] becomes {"forpost"}: each name is trimmed and
        // lower-cased, blank and null entries are dropped, and duplicates are merged in first-seen
        // order.
        Set<String> normalizedCommands = new LinkedHashSet<>();
        for (String commandName : commandNames) {
            String normalizedCommand = normalizeCommandName(commandName);
            if (!normalizedCommand.isBlank()) {
                normalizedCommands.add(normalizedCommand);
            }
        }
        return normalizedCommands;
    }

    private String normalizeCommandName(String commandName) {
        // Locale.ROOT keeps the lower-casing the same whatever the server's default locale is.
        return commandName == null ? "" : commandName.trim().toLowerCase(Locale.ROOT);
    }
}
