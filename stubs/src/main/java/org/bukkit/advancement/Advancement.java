// Stand-in for Bukkit's Advancement (Paper API is not served here): only its key.
package org.bukkit.advancement;

import org.bukkit.NamespacedKey;

public record Advancement(NamespacedKey key) {
    public NamespacedKey getKey() {
        return key;
    }
}
