// Stand-in for Bukkit's Enchantment (Paper API is not served here).
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment BINDING_CURSE = new Enchantment("binding_curse");

    private final String key;

    private Enchantment(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
