package org.bukkit.block;

/** Stand-in for a block's state: plain for every block that is not a container. */
public class BlockState {
}
