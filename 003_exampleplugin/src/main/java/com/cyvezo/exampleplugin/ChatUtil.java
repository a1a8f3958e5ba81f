/*
 * Builds the Adventure text pieces shared by in-game chat: the player rank prefix, and the line
 * shown for messages coming from Telegram.
 */
package com.cyvezo.exampleplugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

/**
 * ChatUtil builds styled chat/telegram message components.
 */
public final class ChatUtil {

    private static final String PICKAXE = "\u26CF";
    private static final String SWORD = "\u2694";

    private ChatUtil() {
    }

    /**
     * Operators get the SWORD symbol in red and everyone else the PICKAXE symbol in blue, followed
     * by a gray " | " and the white name. The trailing space lets the scope tag be appended
     * directly after it.
     */
    public static Component buildPrefix(Player player) {
        boolean isOp = player.isOp();
        Component symbol = Component.text(
                isOp ? SWORD : PICKAXE,
                isOp ? NamedTextColor.RED : NamedTextColor.BLUE
        );

        Component sep = Component.text(" | ", NamedTextColor.GRAY);
        Component name = Component.text(player.getName() + " ", NamedTextColor.WHITE);

        return symbol.append(sep).append(name);
    }

    /**
     * Builds "[TG] author: text", with the tag in aqua, the author in white and the text in gray.
     */
    public static Component buildTelegramMessage(String author, String text) {
        Component prefix = Component.text("[TG] ", NamedTextColor.AQUA);
        Component name = Component.text(author + ": ", NamedTextColor.WHITE);
        Component msg = Component.text(text, NamedTextColor.GRAY);
        return prefix.append(name).append(msg);
    }
}
