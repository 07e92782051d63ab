package org.bukkit.block.data;

import org.bukkit.Material;

/** Stand-in for the data of a block that opens and closes. */
public class Openable extends BlockData {
    private boolean open;

    public Openable(Material material) { super(material); }

    public boolean isOpen() { return open; }
    public void setOpen(boolean open) { this.open = open; }
}
