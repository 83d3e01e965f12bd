// Stand-in for Towny's command add-on API: subcommands that other plugins add to /town and others.
package com.palmergames.bukkit.towny;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandExecutor;

public final class TownyCommandAddonAPI {
    /**
     * Only three command types exist here, whereas Towny's enum also has others, such as the set
     * and toggle variants of these commands.
     */
    public enum CommandType { RESIDENT, TOWN, NATION }

    private static final Map<CommandType, Map<String, CommandExecutor>> COMMANDS = new EnumMap<>(CommandType.class);

    private TownyCommandAddonAPI() {
    }

    public static synchronized boolean addSubCommand(CommandType type, String name, CommandExecutor executor) {
        return COMMANDS.computeIfAbsent(type, key -> new LinkedHashMap<>()).putIfAbsent(name.toLowerCase(Locale.ROOT), executor) == null;
    }

    public static synchronized boolean removeSubCommand(CommandType type, String name) {
        return COMMANDS.computeIfAbsent(type, key -> new LinkedHashMap<>()).remove(name.toLowerCase(Locale.ROOT)) != null;
    }

    static synchronized CommandExecutor getSubCommand(CommandType type, String name) {
        return COMMANDS.computeIfAbsent(type, key -> new LinkedHashMap<>()).get(name.toLowerCase(Locale.ROOT));
    }

    static synchronized void clear() {
        COMMANDS.clear();
    }
}
