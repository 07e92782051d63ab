/*
 * teleport here never fails and always returns true, unlike Bukkit, where it can return false.
 */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

/** Stand-in for an entity: a location in a world's entity list, a velocity, and whether it was removed. */
public class Entity {
    private final UUID uuid = UUID.randomUUID();
    protected Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean removed;

    public Entity(Location location) {
        this.location = location.clone();
        location.getWorld().entities.add(this);
    }

    public UUID getUniqueId() { return uuid; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public Vector getVelocity() { return velocity; }
    public void setVelocity(Vector velocity) { this.velocity = velocity; }

    public boolean teleport(Location to) {
        if (to.getWorld() != getWorld()) {
            getWorld().entities.remove(this);
            to.getWorld().entities.add(this);
        }
        location = to.clone();
        return true;
    }

    public void remove() {
        removed = true;
        getWorld().entities.remove(this);
    }

    public boolean isValid() { return !removed; }
    public boolean isDead() { return removed; }
}
