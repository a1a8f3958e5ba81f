package com.cyvezo.exampleplugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * TextUtil turns chat components into text.
 */
public final class TextUtil {

    private TextUtil() {
    }

    /**
     * The component's text without any styling.
     */
    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
