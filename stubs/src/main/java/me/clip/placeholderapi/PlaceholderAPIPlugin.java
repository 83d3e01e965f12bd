// Stand-in for the PlaceholderAPI plugin: registered expansions, and `papi parse <player> <text>`.
package me.clip.placeholderapi;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Only the parse subcommand exists, whereas PlaceholderAPI's /papi also has others, such
        // as list, reload and ecloud.
        getServer().registerCommand(this, "papi", (sender, command, label, args) -> {
            if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
                sender.sendMessage(Component.text("/papi parse <player> <text>"));
                return true;
            }
            Player player = args[1].equalsIgnoreCase("me") && sender instanceof Player self ? self : getServer().getPlayer(args[1]);
            String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
            sender.sendMessage(Component.text(PlaceholderAPI.setPlaceholders(player, text)));
            return true;
        });
    }

    public boolean register(PlaceholderExpansion expansion) {
        String identifier = expansion.getIdentifier().toLowerCase(Locale.ROOT);
        if (expansions.putIfAbsent(identifier, expansion) != null) {
            return false;
        }
        getLogger().info("Successfully registered expansion: " + identifier + " [" + expansion.getVersion() + "]");
        return true;
    }

    public PlaceholderExpansion getExpansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }
}
