// Stand-in for Bukkit's PlayerInventory (Paper API is not served here): 36 slots (slot 0 is the
// main hand) and four armour slots (boots, leggings, chestplate, helmet).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;

public class PlayerInventory {
    private static final int MAX_STACK = 64;

    private ItemStack[] contents = new ItemStack[36];
    private final ItemStack[] armor = new ItemStack[4];

    /** Fills matching stacks, then empty slots; what does not fit is returned by slot index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int left = items[i].getAmount();
            for (int slot = 0; slot < contents.length && left > 0; slot++) {
                if (contents[slot] != null && contents[slot].isSimilar(items[i])) {
                    int moved = Math.min(left, MAX_STACK - contents[slot].getAmount());
                    contents[slot].setAmount(contents[slot].getAmount() + Math.max(0, moved));
                    left -= Math.max(0, moved);
                }
            }
            for (int slot = 0; slot < contents.length && left > 0; slot++) {
                if (contents[slot] == null) {
                    contents[slot] = items[i].copy();
                    contents[slot].setAmount(Math.min(left, MAX_STACK));
                    left -= contents[slot].getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = items[i].copy();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** The slots themselves (null where empty); setContents stores copies. */
    public ItemStack[] getContents() {
        return contents.clone();
    }

    public void setContents(ItemStack[] items) {
        ItemStack[] next = new ItemStack[36];
        for (int i = 0; i < Math.min(items.length, next.length); i++) {
            next[i] = items[i] == null ? null : items[i].copy();
        }
        contents = next;
    }

    public ItemStack[] getArmorContents() {
        return armor.clone();
    }

    public void setArmor(int slot, ItemStack item) {
        armor[slot] = item;
    }

    public ItemStack getItemInMainHand() {
        return contents[0] == null ? new ItemStack(Material.AIR, 0) : contents[0];
    }

    /** Removes every stack equal to the given one (type, meta and amount). */
    public void remove(ItemStack item) {
        for (int slot = 0; slot < contents.length; slot++) {
            if (item.equals(contents[slot])) {
                contents[slot] = null;
            }
        }
    }

    public void clear() {
        contents = new ItemStack[36];
        java.util.Arrays.fill(armor, null);
    }

    /** Non-empty stacks of the given slots, for "look". */
    public static List<ItemStack> present(ItemStack[] slots) {
        List<ItemStack> present = new ArrayList<>();
        for (ItemStack stack : slots) {
            if (stack != null) {
                present.add(stack);
            }
        }
        return present;
    }
}
