/*
 * A cancellable Bukkit event carrying the DetectionResult behind an automatic ban. Listeners read
 * the result through getResult and veto through setCancelled, and the code firing the event reads
 * isCancelled afterwards.
 */
package com.obrelio.events;

import com.obrelio.detection.DetectionResult;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired, off the main thread, before an alt of a banned player is auto-banned; cancelling it stops the ban. */
public class AltBanEvent extends Event implements Cancellable {
    
    /**
     * Bukkit finds handlers through the static getHandlerList, which must return this same list as
     * getHandlers.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final DetectionResult result;
    private boolean cancelled;
    
    public AltBanEvent(DetectionResult result) {
        // true marks the event as asynchronous, and Bukkit rejects firing such an event from the
        // main server thread.
        super(true);
        this.result = result;
    }
    
    public DetectionResult getResult() {
        return result;
    }
    
    @Override
    public boolean isCancelled() {
        return cancelled;
    }
    
    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
    
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
    
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
