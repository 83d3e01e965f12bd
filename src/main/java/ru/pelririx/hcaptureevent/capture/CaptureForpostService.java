/*
 * Registers zone teleport commands with the HClans and Towny hooks and, when a player runs one,
 * teleports that player to a zone their group owns. sync collects the command names for each mode
 * and gives each hook a callback into handle. handle narrows the zones to those matching the mode
 * and command, looks up the player's group, and then handleOwnedZone and handleOwner check the
 * zones one at a time. Each owner is fetched asynchronously from the database and handled back on
 * the main thread. The first zone owned by the group is used; if no zone matches, the not-captured
 * action runs.
 */
package ru.pelririx.hcaptureevent.capture;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hcaptureevent.actions.ActionExecutor;
import ru.pelririx.hcaptureevent.config.Config;
import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;
import ru.pelririx.hcaptureevent.hooks.clan.ClanHook;
import ru.pelririx.hcaptureevent.storage.HikariDatabase;

public final class CaptureForpostService {
    private final JavaPlugin plugin;
    private final Config pluginConfig;
    private final ActionExecutor actionExecutor;
    private final ClanHook hClansHook;
    private final ClanHook townyHook;
    private final HikariDatabase database;

    public CaptureForpostService(JavaPlugin plugin,
                                 Config pluginConfig,
                                 ActionExecutor actionExecutor,
                                 ClanHook hClansHook,
                                 ClanHook townyHook,
                                 HikariDatabase database) {
        this.plugin = plugin;
        this.pluginConfig = pluginConfig;
        this.actionExecutor = actionExecutor;
        this.hClansHook = hClansHook;
        this.townyHook = townyHook;
        this.database = database;
    }

    /**
     * Each callback captures this zones collection, so later commands are resolved against it.
     */
    public void sync(Collection<CaptureZone> zones) {
        hClansHook.syncForpostCommands(getCommandNames(zones, "HCLANS"), (player, commandName) ->
                handle(player, "HCLANS", commandName, zones));
        townyHook.syncForpostCommands(getCommandNames(zones, "TOWNY"), (player, commandName) ->
                handle(player, "TOWNY", commandName, zones));
    }

    public void unregister() {
        hClansHook.unregisterForpostCommands();
        townyHook.unregisterForpostCommands();
    }

    /**
     * Returns false only when no zone of this mode with teleport enabled uses the command.
     * Otherwise it returns true, and the outcome reaches the player later through actions.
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
        // This word is passed as the last action argument, which names the kind of group in
        // messages.
        String type = mode.equalsIgnoreCase("TOWNY") ? "город" : "клан";

        // A group name equal to the configured empty value means the player belongs to no clan or
        // town.
        if (groupName.equals(pluginConfig.settings_emptyValue)) {
            // The long argument list fills the action parameters with zero or empty defaults; only
            // the player, location and type carry data here.
            actionExecutor.execute(player, pluginConfig.actions_handleForpostNoGroup,
                    player.getLocation(), 0, "", "", "0",
                    "", "0", 0L, 0.0D, 0,
                    "", "", "", 0, 0, "", "", 0, type);
            return true;
        }

        handleOwnedZone(player, type, groupName, matchingZones, 0);
        return true;
    }

    private void handleOwnedZone(Player player, String type, String groupName, List<CaptureZone> zones, int index) {
        // An index past the end means no matching zone was owned by the player's group.
        if (index >= zones.size()) {
            actionExecutor.execute(player, pluginConfig.actions_handleForpostNotCaptured,
                    player.getLocation(), 0, "", "", "0",
                    "", "0", 0L, 0.0D, 0,
                    "", "", "", 0, 0, "", "", 0, type);
            return;
        }

        CaptureZone zone = zones.get(index);
        // The owner lookup completes off the main thread, so runTask moves the Bukkit calls back
        // to the server thread. On failure the warning is logged and the search ends without an
        // action.
        database.getOwnerAsync(zone.id()).thenAccept(owner ->
                        Bukkit.getScheduler().runTask(plugin, () ->
                                handleOwner(player, type, groupName, zones, index, zone, owner)))
                .exceptionally(exception -> {
                    plugin.getLogger().log(Level.WARNING,
                            "Не удалось получить владельца зоны " + zone.id() + " из базы данных.", exception);
                    return null;
                });
    }

    private void handleOwner(Player player, String type, String groupName,
                             List<CaptureZone> zones, int index, CaptureZone zone, String owner) {
        // The player may have left while the query ran; the search is abandoned in that case.
        if (!player.isOnline()) {
            return;
        }
        // The owner is compared ignoring case, and a null owner never matches, so an unowned zone
        // moves the search on to the next index.
        if (!groupName.equalsIgnoreCase(owner)) {
            handleOwnedZone(player, type, groupName, zones, index + 1);
            return;
        }

        Location location = getTeleportLocation(zone);
        if (location == null) {
            actionExecutor.execute(player, pluginConfig.actions_handleForpostNoLocation,
                    player.getLocation(), 0, "", "", "0",
                    "", "0", 0L, 0.0D, 0,
                    "", "", "", 0, 0, "", "", 0, type);
            return;
        }

        // The teleport happens before the action, so the action receives the player's new location
        // along with the group and zone id.
        player.teleport(location);
        actionExecutor.execute(player, pluginConfig.actions_handleForpostTeleported,
                player.getLocation(), 0, "", "", "0",
                "", "0", 0L, 0.0D, 0,
                groupName, "", "", 0, 0, zone.id(), "", 0, type);
    }

    private Set<String> getCommandNames(Collection<CaptureZone> zones, String mode) {
        // LinkedHashSet removes duplicates when zones share a command and keeps them in zone
        // order.
        Set<String> commandNames = new LinkedHashSet<>();
        for (CaptureZone zone : zones) {
            CaptureConfig config = zone.config();
            if (isMode(config, mode) && config.teleport_enable
                    && config.teleport_command != null
                    && !config.teleport_command.isBlank()) {
                commandNames.add(config.teleport_command);
            }
        }
        return commandNames;
    }

    private boolean isMode(CaptureConfig config, String mode) {
        // Any mode other than TOWNY is treated as HClans.
        return mode.equalsIgnoreCase("TOWNY") ? config.isTownyMode() : config.isHClansMode();
    }

    private Location getTeleportLocation(CaptureZone zone) {
        CaptureConfig config = zone.config();
        // A world that is not loaded yields null, and the caller then runs the no-location action.
        World world = Bukkit.getWorld(config.teleport_world);
        if (world == null) {
            return null;
        }

        return new Location(world,
                config.teleport_x,
                config.teleport_y,
                config.teleport_z,
                config.teleport_yaw,
                config.teleport_pitch);
    }
}
