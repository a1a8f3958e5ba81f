// Stand-in for Bukkit's CommandSender (Paper API is not served here); as in Paper it also takes
// Adventure components, printed as plain text.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public interface CommandSender {
    void sendMessage(String message);

    default void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    String getName();

    boolean isOp();

    boolean hasPermission(String permission);
}
