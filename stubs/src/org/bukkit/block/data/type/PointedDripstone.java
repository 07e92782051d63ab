package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

/** Stand-in for a pointed dripstone's data: it points down. */
public class PointedDripstone extends BlockData {
    public PointedDripstone(Material material) { super(material); }

    public BlockFace getVerticalDirection() { return BlockFace.DOWN; }
}
