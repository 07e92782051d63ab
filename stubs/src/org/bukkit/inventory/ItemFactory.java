package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

/** Stand-in for the item factory: the default meta of a material. */
public class ItemFactory {
    public ItemMeta getItemMeta(Material material) {
        if (material.isAir()) return null;
        return material == Material.SHULKER_BOX ? new BlockStateMeta() : new ItemMeta();
    }
}
