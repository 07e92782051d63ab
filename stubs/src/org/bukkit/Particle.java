package org.bukkit;

/** Stand-in for Bukkit's Particle: the particles that the plug-in spawns. */
public enum Particle {
    ASH, BLOCK, DRIPPING_WATER, DUST_PLUME, FLAME, HAPPY_VILLAGER, SMOKE, SOUL_FIRE_FLAME
}
