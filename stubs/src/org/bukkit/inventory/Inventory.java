package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;

/** Stand-in for an inventory: a row of slots, empty ones null. */
public class Inventory {
    /**
     * Every item stacks to 64 here, unlike Bukkit, where the item's own maximum, such as 1 for
     * tools or 16 for ender pearls, and the inventory's limit apply.
     */
    private static final int MAX_STACK = 64;

    private final InventoryType type;
    private final ItemStack[] slots;

    public Inventory(InventoryType type, int size) {
        this.type = type;
        this.slots = new ItemStack[size];
    }

    public InventoryType getType() { return type; }
    public int getSize() { return slots.length; }
    public ItemStack getItem(int slot) { return slots[slot]; }
    public void setItem(int slot, ItemStack item) { slots[slot] = item; }
    public ItemStack[] getContents() { return slots.clone(); }

    /**
     * Stacks each item onto equal items up to 64, then fills empty slots;
     * returns what is left, keyed by the argument's index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int rest = items[i].getAmount();
            for (int s = 0; s < slots.length && rest > 0; s++) {
                if (slots[s] == null || !slots[s].isSimilar(items[i])) continue;
                int moved = Math.min(rest, MAX_STACK - slots[s].getAmount());
                if (moved <= 0) continue;
                slots[s].setAmount(slots[s].getAmount() + moved);
                rest -= moved;
            }
            for (int s = 0; s < slots.length && rest > 0; s++) {
                if (slots[s] != null) continue;
                slots[s] = items[i].clone();
                slots[s].setAmount(Math.min(rest, MAX_STACK));
                rest -= slots[s].getAmount();
            }
            if (rest > 0) {
                ItemStack remain = items[i].clone();
                remain.setAmount(rest);
                left.put(i, remain);
            }
        }
        return left;
    }
}
