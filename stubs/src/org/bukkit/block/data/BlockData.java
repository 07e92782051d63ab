/*
 * Builds a material's default data, choosing a subclass by name suffix or by material, with crops
 * getting Ageable and a maximum age, else plain BlockData; clone is shallow.
 */
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.data.type.Campfire;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Gate;
import org.bukkit.block.data.type.Light;
import org.bukkit.block.data.type.PointedDripstone;
import org.bukkit.block.data.type.TrapDoor;

/** Stand-in for a block's data: its material, and in subclasses the properties that blocks of it have. */
public class BlockData implements Cloneable {
    private final Material material;

    public BlockData(Material material) { this.material = material; }

    /** The default data of a material, as the subclass that fits it. */
    public static BlockData of(Material m) {
        String n = m.name();
        if (n.endsWith("_TRAPDOOR")) return new TrapDoor(m);
        if (n.endsWith("_DOOR")) return new Door(m);
        if (n.endsWith("_FENCE_GATE")) return new Gate(m);
        return switch (m) {
            case WHEAT, CARROTS, POTATOES -> new Ageable(m, 7);
            case BEETROOTS, NETHER_WART -> new Ageable(m, 3);
            case COCOA -> new Ageable(m, 2);
            case CAMPFIRE, SOUL_CAMPFIRE -> new Campfire(m);
            case LIGHT -> new Light(m);
            case WATER -> new Levelled(m);
            case POINTED_DRIPSTONE -> new PointedDripstone(m);
            default -> new BlockData(m);
        };
    }

    public Material getMaterial() { return material; }

    @Override
    public BlockData clone() {
        try {
            return (BlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
