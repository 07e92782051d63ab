package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.Openable;

/** Stand-in for a trapdoor's data. */
public class TrapDoor extends Openable {
    public TrapDoor(Material material) { super(material); }
}
