package org.bukkit.util;

import org.bukkit.block.Block;

/** Stand-in for the result of a ray trace: the block hit. */
public class RayTraceResult {
    private final Block hitBlock;

    /**
     * Holds a block only, with no hit position, face or entity.
     */
    public RayTraceResult(Block hitBlock) { this.hitBlock = hitBlock; }

    public Block getHitBlock() { return hitBlock; }
}
