// Stand-in for Bukkit's console sender: holds every permission, prints what it receives.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;

public class ConsoleCommandSender implements CommandSender {
    @Override
    public String getName() {
        return "console";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        Bukkit.getServer().print(getName(), "chat", Bukkit.getServer().plain(message));
    }
}
