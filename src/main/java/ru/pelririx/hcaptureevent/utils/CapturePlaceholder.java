/*
 * Publishes the current capture leader's name to PlaceholderAPI, reading the leader from the
 * shared CaptureManager on every request and resolving it to an online player.
 */
package ru.pelririx.hcaptureevent.utils;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import ru.pelririx.hcaptureevent.managers.CaptureManager;

/**
 * PlaceholderAPI expansion для HCapture.
 *
 * Доступные плейсхолдеры:
 * %hcapture_winner% — имя лидера захвата (Отсутствует, если лидера нет или он не в сети)
 */
public class CapturePlaceholder extends PlaceholderExpansion {
    private final CaptureManager captureManager;

    public CapturePlaceholder(CaptureManager captureManager) {
        this.captureManager = captureManager;
    }

    @Override
    @NotNull
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    @NotNull
    public String getIdentifier() {
        // This identifier becomes the placeholder prefix, so the params "winner" arrive from
        // %hcapture_winner%.
        return "hcapture";
    }

    @Override
    @NotNull
    public String getVersion() {
        return "1.0";
    }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String params) {
        // Matching ignores case, so %hcapture_WINNER% resolves the same way.
        if (params.equalsIgnoreCase("winner")) {
            if (captureManager.getLeader() == null) return "Отсутствует";
            Player p = Bukkit.getPlayer(captureManager.getLeader());
            // An offline leader falls back to the same text as having no leader.
            return p != null ? p.getName() : "Отсутствует";
        }
        // Null marks any other params as an unknown placeholder for PlaceholderAPI.
        return null;
    }
}
