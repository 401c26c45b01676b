/*
 * A non-cancellable Bukkit event reporting a whitelisting, carrying the player's UUID and the
 * command sender; it uses the default, synchronous Event constructor.
 */
package com.obrelio.events;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when staff whitelist a player. */
public class AltWhitelistEvent extends Event {
    
    /**
     * One list for the whole event type, returned by both getHandlers and getHandlerList, since
     * Bukkit looks it up statically.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID player;
    private final CommandSender sender;
    
    public AltWhitelistEvent(UUID player, CommandSender sender) {
        this.player = player;
        this.sender = sender;
    }
    
    public UUID getPlayer() {
        return player;
    }
    
    public CommandSender getSender() {
        return sender;
    }
    
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
    
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
