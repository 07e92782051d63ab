package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

/** Stand-in for a player's inventory: 36 slots, the held one slot 0, and an off hand. */
public class PlayerInventory extends Inventory {
    private ItemStack offHand;

    public PlayerInventory() { super(InventoryType.PLAYER, 36); }

    public ItemStack getItemInMainHand() { return orAir(getItem(0)); }
    public ItemStack getItemInOffHand() { return orAir(offHand); }
    public void setItemInOffHand(ItemStack item) { offHand = item; }

    private static ItemStack orAir(ItemStack item) { return item != null ? item : new ItemStack(Material.AIR, 0); }
}
