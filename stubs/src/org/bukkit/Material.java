/*
 * Edibility here is the declared range APPLE to RABBIT_STEW minus KELP, and matchMaterial returns
 * null for unknown names.
 */
package org.bukkit;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/** Stand-in for Bukkit's Material: the blocks and items that the plug-in and its tests name. */
public enum Material {
    AIR, STONE, COBBLESTONE, SANDSTONE, SAND, GRAVEL, DEEPSLATE, DRIPSTONE_BLOCK, POINTED_DRIPSTONE, WATER, LIGHT,
    TORCH, SOUL_TORCH, REDSTONE_TORCH, LANTERN, SOUL_LANTERN, GLOWSTONE, SEA_LANTERN, SHROOMLIGHT,
    CAMPFIRE, SOUL_CAMPFIRE, CHEST, BARREL, ENDER_CHEST, SHULKER_BOX,
    OAK_DOOR, IRON_DOOR, OAK_TRAPDOOR, IRON_TRAPDOOR, OAK_FENCE_GATE,
    WHEAT, CARROTS, POTATOES, BEETROOTS, NETHER_WART, COCOA, WHEAT_SEEDS, BEETROOT_SEEDS, COCOA_BEANS, IRON_HOE,
    APPLE, BREAD, BEEF, PORKCHOP, CHICKEN, MUTTON, RABBIT, COD, SALMON, POTATO, KELP,
    COOKED_BEEF, COOKED_PORKCHOP, COOKED_CHICKEN, COOKED_MUTTON, COOKED_RABBIT, COOKED_COD, COOKED_SALMON,
    BAKED_POTATO, DRIED_KELP, CARROT, GOLDEN_CARROT, MELON_SLICE, PUMPKIN_PIE, COOKIE, BEETROOT,
    BEETROOT_SOUP, MUSHROOM_STEW, RABBIT_STEW;

    private static final Set<Material> EDIBLE = EnumSet.range(APPLE, RABBIT_STEW);

    static {
        EDIBLE.remove(KELP);
    }

    public boolean isAir() { return this == AIR; }

    public boolean isEdible() { return EDIBLE.contains(this); }

    /** The material for a name such as "torch" or "minecraft:soul_torch", or null. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
