package org.bukkit.block;

/** Stand-in for Bukkit's Biome: the biomes that the tests name. */
public enum Biome {
    PLAINS, DESERT, FOREST
}
