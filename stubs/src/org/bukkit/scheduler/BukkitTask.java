package org.bukkit.scheduler;

/** Stand-in for a scheduled task: what runs, the tick it is due, its period (0 for once). */
public class BukkitTask {
    final Runnable runnable;
    int due;
    final int period;
    private boolean cancelled;

    BukkitTask(Runnable runnable, int due, int period) {
        this.runnable = runnable;
        this.due = due;
        this.period = period;
    }

    public void cancel() { cancelled = true; }

    public boolean isCancelled() { return cancelled; }
}
