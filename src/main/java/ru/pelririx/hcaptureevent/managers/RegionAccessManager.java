/*
 * Gives the members of a winning clan group access to a zone's WorldGuard region, and removes it
 * again. The current member set is stored in the database so that the next call knows whom to
 * remove. The public grant and revoke only act when region access and group mode are enabled. They
 * load the stored members asynchronously, then go back to the server thread through the scheduler
 * to edit the region. Grant swaps old members for new ones and allows the configured flags. Revoke
 * removes stored members and stores an empty set. Failures are logged as warnings.
 */
package ru.pelririx.hcaptureevent.managers;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.RegionGroup;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;
import ru.pelririx.hcaptureevent.hooks.clan.ClanHook;
import ru.pelririx.hcaptureevent.storage.HikariDatabase;

public final class RegionAccessManager {

    private final JavaPlugin plugin;
    private final HikariDatabase database;

    public RegionAccessManager(
            JavaPlugin plugin,
            HikariDatabase database
    ) {
        this.plugin = plugin;
        this.database = database;
    }

    /**
     * Nothing happens when the group is null or emptyValue, or when the clan hook reports no
     * members for it.
     */
    public void grant(
            String zoneId,
            CaptureConfig config,
            ClanHook clanHook,
            String group
    ) {
        if (
                !config.regionAccess_enable
                        || !config.isGroupMode()
                        || group == null
                        || group.equals(config.emptyValue)
        ) {
            return;
        }
        Set<UUID> newMembers = clanHook.getMemberIds(group);

        if (newMembers.isEmpty()) {
            return;
        }

        // The database future completes outside the server thread, so the region edit is handed to
        // runTask, which runs it on the main thread.
        database.getAccessMembersAsync(zoneId)
                .thenAccept(oldMembers ->
                        Bukkit.getScheduler().runTask(
                                plugin,
                                () -> grant(zoneId, config, oldMembers, newMembers)
                        )
                )
                .exceptionally(throwable -> {
                    plugin.getLogger().log(
                            Level.WARNING,
                            "Не удалось получить members зоны " + zoneId + " из базы данных.",
                            throwable
                    );
                    // Returning null completes the chain normally once the failure has been
                    // logged.
                    return null;
                });
    }

    public void revoke(
            String zoneId,
            CaptureConfig config
    ) {
        if (
                !config.regionAccess_enable
                        || !config.isGroupMode()
        ) {
            return;
        }

        database.getAccessMembersAsync(zoneId)
                .thenAccept(oldMembers ->
                        Bukkit.getScheduler().runTask(
                                plugin,
                                () -> revoke(zoneId, config, oldMembers)
                        )
                )
                .exceptionally(throwable -> {
                    plugin.getLogger().log(
                            Level.WARNING,
                            "Не удалось получить members зоны " + zoneId + " из базы данных.",
                            throwable
                    );
                    return null;
                });
    }

    private void grant(
            String zoneId,
            CaptureConfig config,
            Set<UUID> oldMembers,
            Set<UUID> newMembers
    ) {
        RegionContext regionContext = getRegion(config);

        if (regionContext == null) {
            return;
        }

        DefaultDomain members = regionContext.region().getMembers();

        // Old members are removed before new ones are added. A player in both sets therefore ends
        // up still a member.
        for (UUID oldMember : oldMembers) {
            members.removePlayer(oldMember);
        }

        for (UUID newMember : newMembers) {
            members.addPlayer(newMember);
        }

        // The flags are set again on each grant, so changes to regionAccess_flags take effect at
        // the next capture.
        allowConfiguredFlags(zoneId, config, regionContext.region());

        try {
            // The database only receives the new set after the region saves. If saving throws, the
            // stored set stays as it was.
            regionContext.manager().saveChanges();
            database.setAccessMembers(zoneId, newMembers);
        } catch (Exception exception) {
            plugin.getLogger().log(
                    Level.WARNING,
                    "Не удалось сохранить доступ к региону зоны " + zoneId + ".",
                    exception
            );
        }
    }

    private void revoke(
            String zoneId,
            CaptureConfig config,
            Set<UUID> oldMembers
    ) {
        // With nothing stored there is no one to remove, and nothing is saved.
        if (oldMembers.isEmpty()) {
            return;
        }

        RegionContext regionContext = getRegion(config);

        if (regionContext == null) {
            return;
        }

        DefaultDomain members = regionContext.region().getMembers();

        for (UUID oldMember : oldMembers) {
            members.removePlayer(oldMember);
        }

        try {
            regionContext.manager().saveChanges();
            database.setAccessMembers(zoneId, Set.of());
        } catch (Exception exception) {
            plugin.getLogger().log(
                    Level.WARNING,
                    "Не удалось снять доступ к региону зоны " + zoneId + ".",
                    exception
            );
        }
    }

    private void allowMembers(
            ProtectedRegion region,
            StateFlag flag
    ) {
        region.setFlag(flag, StateFlag.State.ALLOW);
        // The group flag set to MEMBERS limits the ALLOW state to region members.
        region.setFlag(flag.getRegionGroupFlag(), RegionGroup.MEMBERS);
    }

    private void allowConfiguredFlags(
            String zoneId,
            CaptureConfig config,
            ProtectedRegion region
    ) {
        FlagRegistry flagRegistry = WorldGuard.getInstance().getFlagRegistry();

        // Names that are unknown or not state flags are logged and skipped. The remaining flags
        // are still applied.
        for (String flagName : config.regionAccess_flags) {
            Flag<?> flag = flagRegistry.get(flagName);

            if (flag instanceof StateFlag stateFlag) {
                allowMembers(region, stateFlag);
                continue;
            }

            plugin.getLogger().warning(
                    "Флаг WorldGuard " + flagName
                            + " в зоне " + zoneId
                            + " не найден или не является state-флагом."
            );
        }
    }

    /**
     * Returns null when the world, its region manager or the region is missing, or when any lookup
     * throws. Callers then leave access unchanged.
     */
    private RegionContext getRegion(CaptureConfig config) {
        try {
            World world = Bukkit.getWorld(config.world);
            if (world == null) {
                return null;
            }

            RegionManager manager = WorldGuard.getInstance()
                    .getPlatform()
                    .getRegionContainer()
                    .get(BukkitAdapter.adapt(world));

            if (manager == null) {
                return null;
            }

            ProtectedRegion region = manager.getRegion(config.region);
            return region != null ? new RegionContext(manager, region) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Keeps the manager together with its region, because saving changes goes through the manager.
     */
    private record RegionContext(
            RegionManager manager,
            ProtectedRegion region
    ) {
    }

}
