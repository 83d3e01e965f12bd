// Stand-in for an EssentialsX user: god mode and vanish, with each change printed.
package com.earth2me.essentials;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class User {
    private final Player player;
    private boolean godMode;
    private boolean vanished;

    public User(Player player) {
        this.player = player;
    }

    public boolean isGodModeEnabled() {
        return godMode;
    }

    public void setGodModeEnabled(boolean godMode) {
        this.godMode = godMode;
        Bukkit.getServer().print(player.getName(), "god mode", godMode ? "on" : "off");
    }

    public boolean isVanished() {
        return vanished;
    }

    /**
     * Only stores and prints; EssentialsX's setVanished also hides the player from others.
     */
    public void setVanished(boolean vanished) {
        this.vanished = vanished;
        Bukkit.getServer().print(player.getName(), "vanish", vanished ? "on" : "off");
    }
}
