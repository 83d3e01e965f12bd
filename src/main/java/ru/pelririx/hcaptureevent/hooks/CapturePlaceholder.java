/*
 * Resolves PlaceholderAPI requests under the "hcaptureevent" identifier into text about capture
 * zones. A request is first tried as a "wins_<zone>_capitan_<place>_<field>" top lookup against
 * the database. Otherwise it is matched to a zone by its id prefix, and the rest selects one of
 * three sources: live capture-manager data, the zone's start schedule, or stored owner and
 * last-player records. Most unresolvable or malformed requests return the configured empty value.
 */
package ru.pelririx.hcaptureevent.hooks;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import ru.pelririx.hcaptureevent.capture.CaptureRegistry;
import ru.pelririx.hcaptureevent.capture.CaptureZone;
import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;
import ru.pelririx.hcaptureevent.storage.HikariDatabase;

public class CapturePlaceholder extends PlaceholderExpansion {
    private final CaptureRegistry captureRegistry;

    public CapturePlaceholder(CaptureRegistry captureRegistry) {
        this.captureRegistry = captureRegistry;
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getIdentifier() {
        return "hcaptureevent";
    }

    @Override
    public @NotNull String getVersion() {
        return "1.1";
    }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String params) {
        // The wins form is tried before zone resolution; null here means no "wins_<zone>_capitan_"
        // prefix matched, so the request falls through.
        String wins = this.getWinsPlaceholder(params);
        if (wins != null) {
            return wins;
        }

        // Zones are matched in registry order, so overlapping ids matter: with zones "a" then
        // "a_b", "a_b_capitan" resolves to "a" with query "b_capitan".
        CaptureZone zone = this.resolveZone(params);
        if (zone == null) {
            return this.captureRegistry.pluginConfig.settings_emptyValue;
        }

        String query = this.stripZonePrefix(params, zone);
        if (query.equalsIgnoreCase("winnerPlayerName")) {
            return this.getLeaderName(zone);
        } else if (query.equalsIgnoreCase("timeForNext")) {
            return this.getTimeUntilNextEvent(zone);
        } else if (query.equalsIgnoreCase("captureTime")) {
            if (player == null) {
                return this.captureRegistry.pluginConfig.settings_emptyValue;
            } else {
                // Players with no tracked progress report 0 rather than the empty value.
                return String.valueOf(zone.captureManager().playerTracker.getProgressMap().getOrDefault(player.getUniqueId(), 0));
            }
        } else if (query.toLowerCase().startsWith("place_")) {
            return this.getPlayerPlace(zone, query.substring("place_".length()));
        } else if (query.equalsIgnoreCase("capitan")) {
            return this.captureRegistry.getDatabase().getOwner(zone.id());
        } else if (!query.equalsIgnoreCase("capitan_player") && !query.equalsIgnoreCase("capitan_player_")) {
            return this.captureRegistry.pluginConfig.settings_emptyValue;
        } else {
            return this.captureRegistry.getDatabase().getLastPlayer(zone.id());
        }
    }

    private String getWinsPlaceholder(String params) {
        for (CaptureZone zone : this.captureRegistry.getZones()) {
            String prefix = "wins_" + zone.id() + "_capitan_";
            // The prefix is compared case-insensitively, e.g. "WINS_North_Capitan_2_name" matches
            // zone "north".
            if (params.regionMatches(true, 0, prefix, 0, prefix.length())) {
                String tail = params.substring(prefix.length());
                // Only the first underscore separates place from field, so the place itself cannot
                // contain one.
                int separatorIndex = tail.indexOf('_');
                // Index 0 rejects a missing place ("_name"), -1 rejects no separator, and the last
                // index rejects a missing field ("2_"). Input "2_name" splits at index 1 into
                // place 2 and field "name".
                if (separatorIndex <= 0 || separatorIndex >= tail.length() - 1) {
                    return this.captureRegistry.pluginConfig.settings_emptyValue;
                }

                try {
                    int place = Integer.parseInt(tail.substring(0, separatorIndex));
                    String field = tail.substring(separatorIndex + 1);
                    HikariDatabase.TopEntry entry = this.captureRegistry.getDatabase().getTop(zone.id(), place);
                    if (entry == null) {
                        return this.captureRegistry.pluginConfig.settings_emptyValue;
                    }

                    if (field.equalsIgnoreCase("name")) {
                        return entry.name();
                    }

                    // The "vault" field yields the stored win count for that place.
                    if (field.equalsIgnoreCase("vault")) {
                        return String.valueOf(entry.wins());
                    }
                } catch (NumberFormatException ignored) {
                    return this.captureRegistry.pluginConfig.settings_emptyValue;
                }
            }
        }

        return null;
    }

    private CaptureZone resolveZone(String params) {
        for (CaptureZone zone : this.captureRegistry.getZones()) {
            String prefix = zone.id() + "_";
            // Only the leading "<id>_" is tested, case-insensitively, so the first zone in
            // registry order that fits wins.
            if (params.regionMatches(true, 0, prefix, 0, prefix.length())) {
                return zone;
            }
        }

        return null;
    }

    private String stripZonePrefix(String params, CaptureZone zone) {
        String prefix = zone.id() + "_";
        return params.regionMatches(true, 0, prefix, 0, prefix.length()) ? params.substring(prefix.length()) : params;
    }

    private String getLeaderName(CaptureZone zone) {
        // The leader is a UUID; the name is given only while that player is online.
        if (zone.captureManager().getLeader() == null) {
            return this.captureRegistry.pluginConfig.settings_emptyValue;
        } else {
            Player leaderPlayer = Bukkit.getPlayer(zone.captureManager().getLeader());
            return leaderPlayer != null ? leaderPlayer.getName() : this.captureRegistry.pluginConfig.settings_emptyValue;
        }
    }

    /**
     * Parses the scheduler's current time and the next start time with the zone's format and time
     * zone, then reports whole minutes between them. For example, with now "12:30" and next
     * "18:00" the result is 330.
     */
    private String getTimeUntilNextEvent(CaptureZone zone) {
        String now = zone.scheduler().getTime();
        String next = this.getNextEventTime(zone.config(), now);
        if (next == null) {
            return this.captureRegistry.pluginConfig.settings_emptyValue;
        } else {
            try {
                SimpleDateFormat format = new SimpleDateFormat(zone.config().time_format);
                format.setTimeZone(TimeZone.getTimeZone(zone.config().time_zone));
                Date nowDate = format.parse(now);
                Date nextDate = format.parse(next);
                if (nowDate != null && nextDate != null) {
                    long diff = nextDate.getTime() - nowDate.getTime();
                    // Integer division truncates, so 90 seconds left reads as 1. A zero or
                    // negative gap gives the empty value.
                    return diff > 0L ? String.valueOf(diff / 60000L) : this.captureRegistry.pluginConfig.settings_emptyValue;
                } else {
                    return this.captureRegistry.pluginConfig.settings_emptyValue;
                }
            } catch (Exception ignored) {
                return this.captureRegistry.pluginConfig.settings_emptyValue;
            }
        }
    }

    private String getNextEventTime(CaptureConfig config, String current) {
        List<String> times = config.time_start;
        // Trimmed strings are compared lexically in list order, which matches chronological order
        // only for fixed-width formats such as "09:00". Nothing wraps to the next day: after the
        // last entry this returns null. For ["10:00","18:00"] at "12:30" it picks "18:00".
        return times.stream().filter(time -> time.trim().compareTo(current.trim()) > 0).findFirst().orElse(null);
    }

    private String getPlayerPlace(CaptureZone zone, String placeStr) {
        try {
            // The place is 1-based, so "place_1" is the player with the most progress.
            int place = Integer.parseInt(placeStr);
            if (place < 1) {
                return this.captureRegistry.pluginConfig.settings_emptyValue;
            } else {
                // Sorted by progress, highest first; the stable sort keeps the map's iteration
                // order for ties.
                List<Map.Entry<UUID, Integer>> sortedPlayers = zone.captureManager().playerTracker.getProgressMap().entrySet().stream()
                        .sorted((entryOne, entryTwo) -> entryTwo.getValue().compareTo(entryOne.getValue()))
                        .toList();
                if (place > sortedPlayers.size()) {
                    return this.captureRegistry.pluginConfig.settings_emptyValue;
                } else {
                    UUID playerUUID = sortedPlayers.get(place - 1).getKey();
                    Player target = Bukkit.getPlayer(playerUUID);
                    // A ranked player who is offline gives the empty value rather than skipping to
                    // the next place.
                    return target != null ? target.getName() : this.captureRegistry.pluginConfig.settings_emptyValue;
                }
            }
        } catch (NumberFormatException ignored) {
            return this.captureRegistry.pluginConfig.settings_emptyValue;
        }
    }
}
