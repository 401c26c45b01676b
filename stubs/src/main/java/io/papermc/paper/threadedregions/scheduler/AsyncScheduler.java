// Stand-in for the Paper API: runs tasks off the main thread, on a pool.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;

public class AsyncScheduler {
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, r -> {
        Thread thread = new Thread(r, "Async task");
        thread.setDaemon(true);
        return thread;
    });

    private Runnable wrap(Plugin plugin, Consumer<ScheduledTask> task) {
        // The handle is empty and nothing is returned, so no task can be cancelled; Paper returns
        // a ScheduledTask that offers cancel.
        ScheduledTask handle = new ScheduledTask() { };
        return () -> {
            try {
                task.accept(handle);
            } catch (RuntimeException e) {
                Logger.getLogger(plugin.getName()).log(Level.SEVERE, "Async task threw an exception", e);
            }
        };
    }

    public void runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        pool.execute(wrap(plugin, task));
    }

    public void runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        pool.schedule(wrap(plugin, task), delay, unit);
    }

    public void runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        pool.scheduleAtFixedRate(wrap(plugin, task), initialDelay, period, unit);
    }

    public void shutdown() {
        pool.shutdownNow();
    }
}
