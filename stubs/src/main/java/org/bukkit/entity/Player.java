// Stand-in for a Paper player: offline-mode id, location, game mode, flight, glowing, armour,
// permissions; everything the player receives is printed by the stand-in server.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player implements HumanEntity, CommandSender, OfflinePlayer {
    private final String name;
    private final UUID uuid;
    private final int entityId;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Map<BossBar, BossBar.Listener> bossBars = new LinkedHashMap<>();
    private final Set<BossBar> changedBossBars = new LinkedHashSet<>();
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private boolean glowing;
    private boolean dead;
    private boolean online = true;
    private boolean op;
    private Player killer;

    public Player(String name, int entityId, Location location) {
        this.name = name;
        this.uuid = offlineId(name);
        this.entityId = entityId;
        this.location = location;
    }

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private Server server() {
        return Bukkit.getServer();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    public boolean teleport(Location destination) {
        location = destination.clone();
        server().print(name, "teleport", location.toString());
        return true;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isDead() {
        return dead;
    }

    public void setDead(boolean dead) {
        this.dead = dead;
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(Locale.ROOT), value);
    }

    @Override
    public boolean hasPermission(String permission) {
        String node = permission.toLowerCase(Locale.ROOT);
        Boolean explicit = permissions.get(node);
        if (explicit != null) {
            return explicit;
        }
        String fallback = server().getPermissionDefault(node);
        return switch (fallback == null ? "op" : fallback.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
        server().print(name, "gamemode", gameMode.name());
    }

    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
        if (!allowFlight && flying) {
            setFlying(false);
        }
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        if (flying && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        this.flying = flying;
        server().print(name, "flight", flying ? "on" : "off");
    }

    public boolean isGlowing() {
        return glowing;
    }

    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
        server().print(name, "glowing", String.valueOf(glowing));
    }

    public boolean canSee(Player other) {
        return true;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void closeInventory() {
        server().print(name, "inventory", "closed");
    }

    public boolean performCommand(String commandLine) {
        return server().dispatchCommand(this, commandLine);
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        server().print(name, "sound", sound.name() + " volume " + volume + " pitch " + pitch);
    }

    public <T> void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        if (particle == Particle.DUST && !(data instanceof Particle.DustOptions)) {
            throw new IllegalArgumentException("data should be class org.bukkit.Particle$DustOptions got " + data);
        }
        server().print(name, "particle", particle.name() + (data != null ? " " + data : "") + " x" + count + " at " + at);
    }

    @Override
    public void sendMessage(Component message) {
        server().print(name, "chat", server().plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        server().print(name, "actionbar", server().plain(message));
    }

    @Override
    public void showTitle(Title title) {
        server().print(name, "title", server().plain(title.title()) + " | " + server().plain(title.subtitle()));
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (bossBars.containsKey(bar)) {
            return;
        }
        BossBar.Listener listener = new BossBar.Listener() {
            @Override
            public void bossBarNameChanged(BossBar changed, Component oldName, Component newName) {
                changedBossBars.add(changed);
            }

            @Override
            public void bossBarProgressChanged(BossBar changed, float oldProgress, float newProgress) {
                changedBossBars.add(changed);
            }
        };
        bossBars.put(bar, listener);
        bar.addListener(listener);
        server().print(name, "bossbar shown", describe(bar));
    }

    @Override
    public void hideBossBar(BossBar bar) {
        BossBar.Listener listener = bossBars.remove(bar);
        if (listener == null) {
            return;
        }
        bar.removeListener(listener);
        changedBossBars.remove(bar);
        server().print(name, "bossbar hidden", server().plain(bar.name()));
    }

    /**
     * Boss bar changes are printed once per tick, after everything that tick has changed them.
     */
    public void flushBossBars() {
        for (BossBar bar : changedBossBars) {
            server().print(name, "bossbar renamed", describe(bar));
        }
        changedBossBars.clear();
    }

    private String describe(BossBar bar) {
        return server().plain(bar.name()) + String.format(Locale.ROOT, " (%.2f)", bar.progress());
    }

    @Override
    public String toString() {
        return name;
    }
}
