package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** Stand-in for a human entity, the type an inventory click names; every one here is a Player. */
public class HumanEntity extends Entity {
    /** The item held on the cursor in an open inventory view, or null. */
    public ItemStack cursor;

    public HumanEntity(Location location) { super(location); }

    public void setItemOnCursor(ItemStack item) { cursor = item; }
}
