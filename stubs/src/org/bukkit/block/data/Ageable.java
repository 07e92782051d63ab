package org.bukkit.block.data;

import org.bukkit.Material;

/** Stand-in for the data of a block that grows (crops). */
public class Ageable extends BlockData {
    private final int maximumAge;
    private int age;

    public Ageable(Material material, int maximumAge) {
        super(material);
        this.maximumAge = maximumAge;
    }

    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    public int getMaximumAge() { return maximumAge; }
}
