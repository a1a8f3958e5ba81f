// Stand-in for Bukkit's Material (Paper API is not served here): a handful of blocks and items.
package org.bukkit;

public enum Material {
    AIR(false), WATER(false), LAVA(false), FIRE(false), STONE(true), DIRT(true), OAK_LOG(true),
    TNT(true), TORCH(true), DIAMOND(true), IRON_INGOT(true), APPLE(true), BREAD(true),
    SNOWBALL(true), DIAMOND_SWORD(true), IRON_PICKAXE(true), IRON_HELMET(true),
    IRON_CHESTPLATE(true), IRON_LEGGINGS(true), IRON_BOOTS(true);

    private final boolean item;

    Material(boolean item) {
        this.item = item;
    }

    public boolean isItem() {
        return item;
    }
}
