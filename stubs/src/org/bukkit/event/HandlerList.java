package org.bukkit.event;

import standin.Server;

/** Stand-in for Bukkit's HandlerList: removes a listener's handlers from the server. */
public final class HandlerList {
    private HandlerList() {}

    public static void unregisterAll(Listener listener) {
        Server.current.handlers.removeIf(h -> h.listener() == listener);
    }
}
