// Stand-in for Bukkit's CommandSender: a player or the console, receiving Adventure messages.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String permission);
}
