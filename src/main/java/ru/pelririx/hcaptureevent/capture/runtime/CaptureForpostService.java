/*
 * Registers the teleport commands of capture zones with the clan and town hooks and answers them.
 * sync gathers distinct command names per mode from zones with teleport enabled and hands each
 * hook a callback into handle; unregister removes the commands from both hooks. handle picks zones
 * of the mode whose command matches, resolves the player's group through the matching hook, and
 * teleports the player to the first such zone the database says that group owns. Each outcome (no
 * group, missing world, teleported, not captured) runs its own configured action list.
 */
package ru.pelririx.hcaptureevent.capture.runtime;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

import ru.pelririx.hcaptureevent.actions.ActionExecutor;
import ru.pelririx.hcaptureevent.capture.CaptureZone;
import ru.pelririx.hcaptureevent.config.Config;
import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;
import ru.pelririx.hcaptureevent.hooks.clan.ClanHook;
import ru.pelririx.hcaptureevent.storage.HikariDatabase;

public final class CaptureForpostService {

    private final Config pluginConfig;
    private final ActionExecutor actionExecutor;
    private final ClanHook hClansHook;
    private final ClanHook townyHook;
    private final HikariDatabase database;

    public CaptureForpostService(Config pluginConfig, ActionExecutor actionExecutor,
                                 ClanHook hClansHook, ClanHook townyHook,
                                 HikariDatabase database) {
        this.pluginConfig = pluginConfig;
        this.actionExecutor = actionExecutor;
        this.hClansHook = hClansHook;
        this.townyHook = townyHook;
        this.database = database;
    }

    /**
     * Each callback keeps the zones collection passed here, so handle sees that collection;
     * calling sync again hands the hooks new names and callbacks.
     */
    public void sync(Collection<CaptureZone> zones) {
        hClansHook.syncForpostCommands(getCommandNames(zones, "HCLANS"),
                (player, commandName) -> handle(player, "HCLANS", commandName, zones));
        townyHook.syncForpostCommands(getCommandNames(zones, "TOWNY"),
                (player, commandName) -> handle(player, "TOWNY", commandName, zones));
    }

    public void unregister() {
        hClansHook.unregisterForpostCommands();
        townyHook.unregisterForpostCommands();
    }

    /**
     * Returns false only when no zone of this mode has teleport enabled with this command name,
     * compared case-insensitively; every other path runs an action list and returns true. Any mode
     * other than "TOWNY" is treated as HClans.
     */
    public boolean handle(Player player, String mode, String commandName, Collection<CaptureZone> zones) {
        List<CaptureZone> matchingZones = zones.stream()
                .filter(zone -> isMode(zone.config(), mode))
                .filter(zone -> zone.config().teleport_enable)
                .filter(zone -> commandName.equalsIgnoreCase(zone.config().teleport_command))
                .toList();
        if (matchingZones.isEmpty()) {
            return false;
        }

        ClanHook hook = mode.equalsIgnoreCase("TOWNY") ? townyHook : hClansHook;
        String groupName = hook.getClanName(player.getUniqueId());
        // Passed as the last action argument: the Russian word for town in Towny mode, for clan
        // otherwise.
        String type = mode.equalsIgnoreCase("TOWNY") ? "город" : "клан";
        // A player without a group is reported by the hook as settings_emptyValue; this comparison
        // is case-sensitive.
        if (groupName.equals(pluginConfig.settings_emptyValue)) {
            actionExecutor.execute(player, pluginConfig.actions_handleForpostNoGroup, player.getLocation(), 0,
                    "", "", "0", "", "0", 0L, 0.0, 0,
                    "", "", "", 0, 0, "", "", 0, type);
            return true;
        }

        // Zones are tried in stream order, so when the group owns two zones sharing one command,
        // the earlier zone wins.
        for (CaptureZone zone : matchingZones) {
            // Ownership is matched case-insensitively; a null owner never matches.
            if (!groupName.equalsIgnoreCase(database.getOwner(zone.id()))) {
                continue;
            }

            Location location = getTeleportLocation(zone);
            // A missing world ends the search here instead of trying other zones the group owns.
            if (location == null) {
                actionExecutor.execute(player, pluginConfig.actions_handleForpostNoLocation, player.getLocation(), 0,
                        "", "", "0", "", "0", 0L, 0.0, 0,
                        "", "", "", 0, 0, "", "", 0, type);
                return true;
            }

            player.teleport(location);
            // getLocation is read after the teleport, so the action sees the destination; the
            // group name and zone id are passed in.
            actionExecutor.execute(player, pluginConfig.actions_handleForpostTeleported, player.getLocation(), 0,
                    "", "", "0", "", "0", 0L, 0.0, 0,
                    groupName, "", "", 0, 0, zone.id(), "", 0, type);
            return true;
        }

        actionExecutor.execute(player, pluginConfig.actions_handleForpostNotCaptured, player.getLocation(), 0,
                "", "", "0", "", "0", 0L, 0.0, 0,
                "", "", "", 0, 0, "", "", 0, type);
        return true;
    }

    private Set<String> getCommandNames(Collection<CaptureZone> zones, String mode) {
        // LinkedHashSet keeps first-seen order and drops repeated names; names are stored as
        // written, so the set itself is case-sensitive.
        Set<String> commandNames = new LinkedHashSet<>();
        for (CaptureZone zone : zones) {
            CaptureConfig config = zone.config();
            if (!isMode(config, mode) || !config.teleport_enable) {
                continue;
            }
            if (config.teleport_command != null && !config.teleport_command.isBlank()) {
                commandNames.add(config.teleport_command);
            }
        }
        return commandNames;
    }

    private boolean isMode(CaptureConfig config, String mode) {
        return mode.equalsIgnoreCase("TOWNY") ? config.isTownyMode() : config.isHClansMode();
    }

    private Location getTeleportLocation(CaptureZone zone) {
        CaptureConfig config = zone.config();
        // getTeleportLocation returns null when the world named in config is not loaded.
        World world = Bukkit.getWorld(config.teleport_world);
        if (world == null) {
            return null;
        }
        return new Location(world, config.teleport_x, config.teleport_y, config.teleport_z,
                config.teleport_yaw, config.teleport_pitch);
    }
}
