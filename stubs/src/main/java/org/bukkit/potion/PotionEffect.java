// Stand-in for Bukkit's PotionEffect (Paper API is not served here).
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient,
        boolean particles, boolean icon) {

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true, true);
    }

    public PotionEffectType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Amplifier 0 is level I, 1 is level II.
        return type + " " + "I".repeat(amplifier + 1) + " " + duration + " ticks";
    }
}
