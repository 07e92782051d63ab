package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** Stand-in for a campfire's data: lit by default. */
public class Campfire extends BlockData {
    private boolean lit = true;

    public Campfire(Material material) { super(material); }

    public boolean isLit() { return lit; }
    public void setLit(boolean lit) { this.lit = lit; }
}
