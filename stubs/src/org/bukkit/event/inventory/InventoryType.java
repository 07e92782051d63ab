package org.bukkit.event.inventory;

/** Stand-in for Bukkit's InventoryType: a player's own inventory, or a chest-like one. */
public enum InventoryType {
    CHEST, PLAYER
}
