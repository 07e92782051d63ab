/*
 * Returns a tick count from Bukkit.getCurrentTick(), which is looked up reflectively at class
 * load. Otherwise it estimates the count from wall-clock time.
 */
package draratec.logiccraft.util;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;

public final class TickUtil {
    private TickUtil() {}

    private static final Method GET_CURRENT_TICK;
    static {
        Method m = null;
        try {
            m = Bukkit.class.getMethod("getCurrentTick");
        } catch (Throwable ignored) {
        }
        GET_CURRENT_TICK = m;
    }

    public static long now() {
        if (GET_CURRENT_TICK != null) {
            try {
                Object v = GET_CURRENT_TICK.invoke(null);
                // A non-Number result or a thrown error falls to the clock estimate, so 1000 ms
                // counts as tick 20.
                if (v instanceof Number n) return n.longValue();
            } catch (Throwable ignored) {}
        }
        // Fallback (20 TPS -> ms/50)
        return System.currentTimeMillis() / 50L;
    }
}
