// Stand-in for Bukkit's Color (Paper API is not served here): an RGB value.
package org.bukkit;

public record Color(int red, int green, int blue) {
    public static Color fromRGB(int red, int green, int blue) {
        return new Color(red, green, blue);
    }
}
