package com.obrelio.listeners;

import com.obrelio.ObreLio;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class QuitListener implements Listener {
    
    private final ObreLio plugin;
    
    public QuitListener(ObreLio plugin) {
        this.plugin = plugin;
    }
    
    /** Ends the player's session and adds its length to the playtime. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.getStorageManager().recordQuit(event.getPlayer().getUniqueId());
    }
}
