package org.bukkit.inventory.meta;

/** Stand-in for an item's meta; the plain kind carries nothing. */
public class ItemMeta implements Cloneable {
    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
