package org.bukkit.block;

import java.util.Collection;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/** Stand-in for a block: a handle on one position of a world, whose state the world keeps. */
public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public Material getType() { return world.dataAt(x, y, z).getMaterial(); }

    /** Sets the material with its default data. */
    public void setType(Material type, boolean applyPhysics) { world.putData(x, y, z, BlockData.of(type)); }

    public BlockData getBlockData() { return world.dataAt(x, y, z).clone(); }

    public void setBlockData(BlockData data, boolean applyPhysics) { world.putData(x, y, z, data.clone()); }

    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), 0, face.getModZ()); }

    public Location getLocation() { return new Location(world, x, y, z); }

    /** Air, light, water and plants (crops) let entities through. */
    public boolean isPassable() {
        Material m = getType();
        return m.isAir() || m == Material.LIGHT || m == Material.WATER || getBlockData() instanceof Ageable;
    }

    public Biome getBiome() { return world.getBiome(x, z); }

    /** A Container keeping the block's inventory for chests, barrels and shulker boxes; else a plain state. */
    public BlockState getState() {
        return switch (getType()) {
            case CHEST, BARREL -> new Container(world.containerAt(x, y, z));
            case SHULKER_BOX -> new ShulkerBox(world.containerAt(x, y, z));
            default -> new BlockState();
        };
    }

    /** What the block yields: a crop its produce, anything else itself. */
    public Collection<ItemStack> getDrops(ItemStack tool, Entity entity) {
        Material drop = switch (getType()) {
            case AIR -> null;
            case CARROTS -> Material.CARROT;
            case POTATOES -> Material.POTATO;
            case BEETROOTS -> Material.BEETROOT;
            case COCOA -> Material.COCOA_BEANS;
            default -> getType();
        };
        return drop == null ? List.of() : List.of(new ItemStack(drop, 1));
    }
}
