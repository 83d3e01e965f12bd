// Stand-in for Bukkit's scheduler: tasks run on the main thread's ticks; they may be scheduled
// from any thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Bukkit's scheduler is an interface driven by the server's own tick loop, while here it is a
 * class whose tick must be called to advance time; it has no asynchronous tasks, and unlike Bukkit
 * it accepts tasks for a disabled plugin.
 */
public class BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        private Task(Plugin owner, Runnable runnable, long delay, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.period = period;
            this.nextRun = currentTick() + Math.max(1, delay);
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelTask(id);
        }
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(new Task(plugin, task, 0, -1));
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(new Task(plugin, task, delay, -1));
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(new Task(plugin, task, delay, Math.max(1, period)));
    }

    public synchronized void cancelTask(int taskId) {
        for (Task task : tasks) {
            if (task.id == taskId) {
                task.cancelled = true;
            }
        }
        tasks.removeIf(task -> task.id == taskId);
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.owner == plugin) {
                task.cancelled = true;
            }
        }
        tasks.removeIf(task -> task.owner == plugin);
    }

    public synchronized long currentTick() {
        return currentTick;
    }

    /**
     * Runs one tick on the calling (main) thread: every task due now, in the order it was
     * scheduled.
     */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : tasks) {
                if (task.nextRun <= currentTick) {
                    due.add(task);
                }
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            synchronized (this) {
                if (task.period > 0) {
                    task.nextRun = currentTick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
            try {
                task.runnable.run();
            } catch (Throwable throwable) {
                task.owner.getLogger().log(Level.WARNING, "Task #" + task.id + " for "
                        + task.owner.getName() + " generated an exception", throwable);
            }
        }
    }

    private synchronized BukkitTask add(Task task) {
        tasks.add(task);
        return task;
    }
}
