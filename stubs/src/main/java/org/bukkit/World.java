// Stand-in for a Bukkit world: a name, the players in it, and the effects they are shown.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : Bukkit.getServer().getOnlinePlayers()) {
            if (player.getWorld() == this) {
                players.add(player);
            }
        }
        return players;
    }

    public void playEffect(Location location, Effect effect, int data, int radius) {
        for (Player player : getPlayers()) {
            if (player.getLocation().distance(location) <= radius) {
                Bukkit.getServer().print(player.getName(), "effect", effect + " data " + data + " at " + location);
            }
        }
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, T data) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, 0, data);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        for (Player player : getPlayers()) {
            player.spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, data);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T spawn(Location location, Class<T> type) {
        // Only Firework can be spawned here, and any other class throws IllegalArgumentException,
        // whereas Bukkit's World spawns most entity classes.
        if (type != Firework.class) {
            throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
        }
        return (T) new Firework(location.clone());
    }

    @Override
    public String toString() {
        return name;
    }
}
