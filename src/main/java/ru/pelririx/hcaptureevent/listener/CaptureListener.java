package ru.pelririx.hcaptureevent.listener;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

import ru.pelririx.hcaptureevent.Main;
import ru.pelririx.hcaptureevent.capture.CaptureRegistry;

/**
 * Hands kills, deaths, respawns, quits and hits between players to the capture registry.
 */
public class CaptureListener implements Listener {
    private final Main plugin;
    private final CaptureRegistry captureRegistry;

    public CaptureListener(Main plugin, CaptureRegistry captureRegistry) {
        this.plugin = plugin;
        this.captureRegistry = captureRegistry;
    }

    /**
     * The kill is scored before the victim's visuals are restored, while the victim still counts
     * as a participant.
     */
    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        if (killer != null) {
            captureRegistry.handleKill(killer, victim);
        }
        captureRegistry.restoreDeadPlayerVisuals(victim);
    }

    /**
     * The respawned player is restored on the next tick, once the respawn has finished, and the
     * death record is dropped after that.
     */
    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            captureRegistry.restoreDeadPlayerVisuals(player);
            captureRegistry.clearDeadPlayerVisuals(player);
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        captureRegistry.restorePlayerVisuals(event.getPlayer());
    }

    /**
     * Runs after Towny, which cancels hits within a nation at normal priority, and lets through
     * the hits that a capture zone allows.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onHit(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player attacker && event.getEntity() instanceof Player victim
                && captureRegistry.shouldAllowTownyNationFight(attacker, victim)) {
            event.setCancelled(false);
        }
    }
}
