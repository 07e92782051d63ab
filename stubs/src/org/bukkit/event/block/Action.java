package org.bukkit.event.block;

/** Stand-in for Bukkit's Action: the clicks that the plug-in tells apart. */
public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK
}
