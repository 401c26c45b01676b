/*
 * A non-cancellable Bukkit event holding the UUID of the player whose links were confirmed and the
 * sender who issued the command; listeners can observe but not stop anything through it.
 */
package com.obrelio.events;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when staff confirm a player's links. */
public class AltLinkConfirmedEvent extends Event {
    
    /**
     * Shared by every instance; getHandlers and the static getHandlerList both return this one
     * list.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID player;
    private final CommandSender sender;
    
    public AltLinkConfirmedEvent(UUID player, CommandSender sender) {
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
