package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.Openable;

/** Stand-in for a fence gate's data. */
public class Gate extends Openable {
    public Gate(Material material) { super(material); }
}
