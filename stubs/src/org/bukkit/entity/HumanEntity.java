package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for a human entity, the type an inventory click names; every one here is a Player. */
public class HumanEntity extends Entity {
    public HumanEntity(Location location) { super(location); }
}
