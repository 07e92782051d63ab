package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.ShulkerBox;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Stand-in for a shulker box item's meta: the contents of the box it places. */
public class BlockStateMeta extends ItemMeta {
    private ItemStack[] contents = new ItemStack[27];

    /** A new ShulkerBox state over a copy of the contents. */
    public BlockState getBlockState() {
        Inventory inventory = new Inventory(InventoryType.CHEST, contents.length);
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) inventory.setItem(i, contents[i].clone());
        }
        return new ShulkerBox(inventory);
    }

    /**
     * A state that is no Container throws ClassCastException; Bukkit throws
     * IllegalArgumentException.
     */
    public void setBlockState(BlockState state) { contents = ((Container) state).getInventory().getContents(); }

    @Override
    public BlockStateMeta clone() {
        BlockStateMeta copy = (BlockStateMeta) super.clone();
        copy.contents = contents.clone();
        return copy;
    }
}
