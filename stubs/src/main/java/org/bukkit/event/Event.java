// Stand-in for the Paper API: the base of every event.
package org.bukkit.event;

public abstract class Event {

    protected Event() {
    }

    /** The stand-in runs every event on the thread that calls it, so the flag is not kept. */
    protected Event(boolean isAsync) {
    }

    public abstract HandlerList getHandlers();
}
