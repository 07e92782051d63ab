package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/** Stand-in for a shulker box's state. */
public class ShulkerBox extends Container {
    public ShulkerBox(Inventory inventory) { super(inventory); }
}
