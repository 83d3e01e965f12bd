/*
 * Parses MiniMessage markup into Adventure components and sets italic to false unless the markup
 * sets it, so italic styling inherited from wherever the text is shown does not appear.
 */
package ru.pelririx.hcaptureevent.utils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

public final class MMSupport {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final Component EMPTY_COMPONENT = Component.empty()
            .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);

    public static Component component(String text) {
        // Null or empty input skips parsing and returns one shared empty component that has the
        // same italic setting.
        if (text == null || text.isEmpty()) {
            return EMPTY_COMPONENT;
        }
        return withoutDefaultItalic(MINI_MESSAGE.deserialize(text));
    }

    private static Component withoutDefaultItalic(Component component) {
        return component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
