package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the scheduler: tasks run when the server's tick reaches them, in the order they were made. */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) { return schedule(task, 1, 0); }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) { return schedule(task, delay, 0); }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1, period));
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(runnable, Bukkit.getCurrentTick() + (int) Math.max(1, delay), (int) period);
        tasks.add(task);
        return task;
    }

    /** The tasks not yet cancelled or done. */
    public List<BukkitTask> getPendingTasks() {
        tasks.removeIf(BukkitTask::isCancelled);
        return new ArrayList<>(tasks);
    }

    /** Runs the tasks due at this tick; called by the server once a tick. */
    public void runDue(int tick) {
        for (BukkitTask task : getPendingTasks()) {
            if (task.isCancelled() || task.due > tick) continue;
            if (task.period > 0) task.due += task.period;
            else task.cancel();
            task.runnable.run();
        }
    }
}
