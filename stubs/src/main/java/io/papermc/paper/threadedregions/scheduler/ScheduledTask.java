// Stand-in for the Paper API: a task handed to the async scheduler.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
