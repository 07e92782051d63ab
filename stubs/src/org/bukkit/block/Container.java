package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/** Stand-in for a container block's state: its inventory. */
public class Container extends BlockState {
    private final Inventory inventory;

    public Container(Inventory inventory) { this.inventory = inventory; }

    public Inventory getInventory() { return inventory; }
}
