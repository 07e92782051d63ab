package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for the event of a player changing the held item. */
public class PlayerItemHeldEvent extends PlayerEvent {
    public PlayerItemHeldEvent(Player player) { super(player); }
}
