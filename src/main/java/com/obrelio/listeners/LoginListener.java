/*
 * On each join, the login is handed to storage straight away, and the slower work runs on an
 * asynchronous task. That task waits for the stored IP record and stops if the player is
 * whitelisted. Otherwise it links the player to every other non-whitelisted account on that IP
 * using one RiskScorer confidence, and runs the alt engine. It then stores the score and, past the
 * configured thresholds, flags the player and records and sends an alert.
 */
package com.obrelio.listeners;

import com.obrelio.ObreLio;
import com.obrelio.data.IpRecord;
import com.obrelio.data.StorageManager;
import com.obrelio.detection.DetectionResult;
import com.obrelio.detection.RiskScorer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class LoginListener implements Listener {
    
    private final ObreLio plugin;
    private final RiskScorer riskScorer;
    
    public LoginListener(ObreLio plugin) {
        this.plugin = plugin;
        this.riskScorer = new RiskScorer(plugin);
    }
    
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String name = player.getName();
        String ip = player.getAddress().getAddress().getHostAddress();
        StorageManager storage = plugin.getStorageManager();
        // Handed to storage at once, so that the session starts before the player's quit can end it
        CompletableFuture<IpRecord> login = storage.recordLogin(uuid, name, ip,
            plugin.getConfig().getInt("storage.max_ips_per_player", 10),
            plugin.getConfig().getInt("storage.max_usernames_per_player", 10));
        
        // Off the server thread, so each join() here blocks a scheduler worker rather than the
        // tick.
        Bukkit.getAsyncScheduler().runNow(plugin, task -> {
            IpRecord ipRecord = login.join();
            // A whitelisted joiner's login is still recorded, but no links, score, detection or
            // alert follow.
            if (storage.isWhitelisted(uuid).join()) {
                return;
            }
            List<UUID> others = ipRecord.uuids().stream().map(UUID::fromString).filter(other -> !other.equals(uuid)).toList();
            // Computed once for the IP and shared by every link saved below.
            double confidence = riskScorer.calculateIpConfidence(ip, others, ipRecord.loginCount());
            for (UUID other : others) {
                if (!storage.isWhitelisted(other).join()) {
                    storage.saveAltLink(uuid, other, "ip", confidence);
                }
            }
            
            DetectionResult result = plugin.getAltEngine().analyze(uuid, name, ip).join();
            double score = result.riskScore();
            // The defaults are 0.70 to flag and 0.50 to alert, so a score of 0.60 is alerted on
            // but not flagged, while 0.75 gets both. This write and the link saves are not
            // awaited.
            storage.updateRiskScore(uuid, score, score >= plugin.getConfig().getDouble("detection.min_risk_to_flag", 0.70));
            if (score >= plugin.getConfig().getDouble("detection.min_risk_to_alert", 0.50)) {
                // Tags a and b become {"evidence":["a","b"]}, and an empty tag list gives
                // {"evidence":[]}.
                String evidence = result.evidenceTags().stream().map(tag -> "\"" + tag + "\"")
                    .collect(Collectors.joining(",", "{\"evidence\":[", "]}"));
                storage.saveDetection(uuid, "alt", evidence, score, "alert");
                plugin.getStaffAlertManager().sendAlert(result);
            }
        });
    }
}
