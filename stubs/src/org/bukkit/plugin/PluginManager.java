package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

import standin.Server;

/** Stand-in for the plug-in manager: registers listeners' handlers and calls events on them. */
public class PluginManager {

    /** Registers each public method of the listener that is marked @EventHandler and takes one event. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                Server.current.handlers.add(new Server.Handler(listener, m, info));
            }
        }
    }

    /**
     * Calls the handlers whose parameter type fits the event, in priority order, skipping those that
     * ignore cancelled events once it is cancelled. A handler that throws is reported, as a server does.
     */
    public void callEvent(Event event) {
        List<Server.Handler> handlers = new ArrayList<>(Server.current.handlers);
        handlers.sort(Comparator.comparing(h -> h.info().priority()));
        for (Server.Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.info().ignoreCancelled() && event.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Server.print("could not pass " + event.getClass().getSimpleName() + " to " + h.listener().getClass().getSimpleName());
                (e.getCause() != null ? e.getCause() : e).printStackTrace();
            }
        }
    }
}
