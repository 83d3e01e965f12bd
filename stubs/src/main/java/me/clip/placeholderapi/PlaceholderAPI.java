// Stand-in for PlaceholderAPI's static API: each %identifier_params% is replaced by the answer of
// the expansion registered for that identifier; unknown ones and null answers stay as they were.
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^_%\\s]+)_([^%]+)%");

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(Player player, String text) {
        if (text == null || !(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin papi)) {
            return text;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = papi.getExpansion(matcher.group(1));
            String answer = expansion != null ? expansion.onPlaceholderRequest(player, matcher.group(2)) : null;
            matcher.appendReplacement(result, Matcher.quoteReplacement(answer != null ? answer : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
