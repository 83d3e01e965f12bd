/*
 * Registers the capture placeholder expansion and expands placeholders in text, returning the text
 * unchanged when player or text is null or empty.
 */
package ru.pelririx.hcaptureevent.hooks;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

import ru.pelririx.hcaptureevent.capture.CaptureRegistry;

public class PAPIHook {
    public void init(CaptureRegistry captureRegistry) {
        new CapturePlaceholder(captureRegistry).register();
    }

    public String setPlaceholders(Player player, String text) {
        return player == null || text == null || text.isEmpty() ? text : PlaceholderAPI.setPlaceholders(player, text);
    }
}
