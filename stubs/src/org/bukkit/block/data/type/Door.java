package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Openable;

/** Stand-in for a door's data: open state and facing (north by default). */
public class Door extends Openable {
    private BlockFace facing = BlockFace.NORTH;

    public Door(Material material) { super(material); }

    public BlockFace getFacing() { return facing; }
    public void setFacing(BlockFace facing) { this.facing = facing; }
}
