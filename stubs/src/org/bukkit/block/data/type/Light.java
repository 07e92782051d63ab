package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.Levelled;

/** Stand-in for a light block's data: its level, 15 by default, and whether it holds water. */
public class Light extends Levelled {
    private boolean waterlogged;

    public Light(Material material) {
        super(material);
        setLevel(15);
    }

    public boolean isWaterlogged() { return waterlogged; }
    public void setWaterlogged(boolean waterlogged) { this.waterlogged = waterlogged; }
}
