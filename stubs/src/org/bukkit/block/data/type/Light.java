package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** Stand-in for a light block's data: its level, 15 by default. */
public class Light extends BlockData {
    private int level = 15;

    public Light(Material material) { super(material); }

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
}
