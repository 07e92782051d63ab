package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.entity.EntityChangeBlockEvent;

/**
 * Stand-in for a falling block entity. Each server tick its downward speed grows by 0.04 and it moves down;
 * when the block below it is not passable it lands: EntityChangeBlockEvent is called for the block it is in
 * and, unless cancelled, its data is put there; either way the entity is removed.
 */
public class FallingBlock extends Entity {
    private final BlockData data;
    private double speed;
    private boolean dropItem = true, hurtEntities;

    public FallingBlock(Location location, BlockData data) {
        super(location);
        this.data = data;
    }

    public BlockData getBlockData() { return data.clone(); }
    public void setDropItem(boolean dropItem) { this.dropItem = dropItem; }
    public void setHurtEntities(boolean hurtEntities) { this.hurtEntities = hurtEntities; }

    /** One server tick of gravity. */
    public void tick() {
        speed += 0.04;
        double next = location.getY() - speed;
        for (int cell = location.getBlockY(); cell >= next; cell--) {
            Block below = getWorld().getBlockAt(location.getBlockX(), cell - 1, location.getBlockZ());
            if (!below.isPassable() || cell - 1 < getWorld().getMinHeight()) {
                land(below.getRelative(0, 1, 0));
                return;
            }
        }
        location.add(0, -speed, 0);
    }

    private void land(Block at) {
        EntityChangeBlockEvent event = new EntityChangeBlockEvent(this, at);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) at.setBlockData(data, true);
        remove();
    }
}
