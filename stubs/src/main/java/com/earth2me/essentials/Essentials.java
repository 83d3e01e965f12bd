// Stand-in for the EssentialsX plugin: a user per player; the player commands god and vanish
// toggle them.
package com.earth2me.essentials;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Essentials extends JavaPlugin implements IEssentials {
    private final Map<UUID, User> users = new HashMap<>();

    @Override
    public void onEnable() {
        // Unlike EssentialsX, god and vanish here ignore arguments and permissions and toggle only
        // a player sender.
        getServer().registerCommand(this, "god", (sender, command, label, args) -> {
            if (sender instanceof Player player) {
                User user = getUser(player);
                user.setGodModeEnabled(!user.isGodModeEnabled());
            }
            return true;
        });
        getServer().registerCommand(this, "vanish", (sender, command, label, args) -> {
            if (sender instanceof Player player) {
                User user = getUser(player);
                user.setVanished(!user.isVanished());
            }
            return true;
        });
    }

    @Override
    public User getUser(Player player) {
        return users.computeIfAbsent(player.getUniqueId(), uuid -> new User(player));
    }
}
