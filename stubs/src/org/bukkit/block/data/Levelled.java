package org.bukkit.block.data;

import org.bukkit.Material;

/** Stand-in for the data of a block with a level: water, where 0 is a source, and light. */
public class Levelled extends BlockData {
    private int level;

    public Levelled(Material material) { super(material); }

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
}
