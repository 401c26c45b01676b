// Stand-in for the Paper API: runs tasks on the server's one main thread, in order.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private volatile Thread mainThread;
    private final ExecutorService main = Executors.newSingleThreadExecutor(r -> mainThread = new Thread(r, "Server thread"));

    public void runTask(Plugin plugin, Runnable task) {
        main.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.getLogger(plugin.getName()).log(Level.SEVERE, "Task threw an exception", e);
            }
        });
    }

    /** Runs the task on the main thread and waits for it. */
    public void runAndWait(Runnable task) throws Exception {
        if (Thread.currentThread() == mainThread) {
            task.run();
        } else {
            main.submit(task).get();
        }
    }

    public void shutdown() throws InterruptedException {
        main.shutdown();
        main.awaitTermination(10, TimeUnit.SECONDS);
    }
}
