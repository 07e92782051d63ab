package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Event;

/** Stand-in for the event of an item entity spawning. */
public class ItemSpawnEvent extends Event {
    private final Item item;

    public ItemSpawnEvent(Item item) { this.item = item; }

    public Item getEntity() { return item; }
}
