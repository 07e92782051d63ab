package org.bukkit.event;

/** Stand-in for a server event, with the cancelled flag that Bukkit's Cancellable events have. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
