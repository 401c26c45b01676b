/*
 * Connects alt detection to bans. It asks storage for the accounts linked to a player and checks
 * each one against the server's profile and name ban lists. It can also auto-ban a joining player
 * whose linked account is banned, and it can ban a player together with every linked account.
 * Storage returns futures, and the follow-up work runs on the plugin's single-thread async
 * executor or in the storage future's callback.
 */
package com.obrelio.ban;

import com.obrelio.ObreLio;
import com.obrelio.detection.DetectionResult;
import com.obrelio.events.AltBanEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class BanLinkManager {
    
    private final ObreLio plugin;
    
    public BanLinkManager(ObreLio plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Keeps the order of the linked list. No linked accounts, or none banned, gives an empty list.
     */
    public CompletableFuture<List<UUID>> getLinkedBannedAccounts(UUID uuid) {
        return plugin.getStorageManager().getLinkedAccounts(uuid)
            .thenApplyAsync(linked -> {
                List<UUID> banned = new ArrayList<>();
                for (UUID linkedUuid : linked) {
                    if (isBanned(linkedUuid)) {
                        banned.add(linkedUuid);
                    }
                }
                return banned;
            }, plugin.getAsyncExecutor());
    }
    
    public CompletableFuture<Boolean> isAltOfBannedPlayer(UUID uuid) {
        // True when at least one linked account is banned.
        return getLinkedBannedAccounts(uuid).thenApply(list -> !list.isEmpty());
    }
    
    /**
     * Checks the profile ban first, then the name ban list under the last known name. A UUID the
     * server has never seen has a null name, so only the profile check applies to it.
     */
    public boolean isBanned(UUID uuid) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        if (player.isBanned()) {
            return true;
        }
        
        String name = player.getName();
        if (name != null && Bukkit.getBanList(BanList.Type.NAME).isBanned(name)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Falls back to the UUID string when the server knows no name for the account.
     */
    public String getBannedName(UUID uuid) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        if (player.getName() != null) {
            return player.getName();
        }
        return uuid.toString();
    }
    
    /**
     * Returns false when the joining player is offline or a listener cancels AltBanEvent. The
     * event fires before any ban is added, so a listener can veto it. The ban goes on the name
     * list with no expiry, and the kick is run through the main-thread scheduler. The detection is
     * then stored as "ban_alt" with the banned UUID in JSON and "auto_ban" as its source.
     */
    public CompletableFuture<Boolean> autoBan(DetectionResult result, UUID bannedLinkedUuid) {
        return CompletableFuture.supplyAsync(() -> {
            Player player = Bukkit.getPlayer(result.joiningPlayer());
            if (player == null) {
                return false;
            }
            
            String bannedName = getBannedName(bannedLinkedUuid);
            String appealUrl = plugin.getConfig().getString("auto_ban.appeal_url", "https://your.server/appeal");
            String reason = plugin.getConfig().getString("auto_ban.ban_reason", "[ObreLio] Alt of banned player");
            
            // Fills the {banned_name} and {appeal_url} placeholders in the configured reason.
            reason = reason.replace("{banned_name}", bannedName)
                          .replace("{appeal_url}", appealUrl);
            
            AltBanEvent event = new AltBanEvent(result);
            Bukkit.getPluginManager().callEvent(event);
            
            if (event.isCancelled()) {
                return false;
            }
            
            Bukkit.getBanList(BanList.Type.NAME).addBan(player.getName(), reason, null, null);
            Bukkit.getScheduler().runTask(plugin, () -> player.kick());
            
            plugin.getStorageManager().saveDetection(
                result.joiningPlayer(),
                "ban_alt",
                "{\"linked_banned\":\"" + bannedLinkedUuid + "\"}",
                result.riskScore(),
                "auto_ban"
            );
            
            return true;
        }, plugin.getAsyncExecutor());
    }
    
    /**
     * The target is banned at once, but linked accounts are banned only when the storage lookup
     * completes, after this method returns. Linked accounts with no known name are skipped.
     */
    public void banWithAlts(OfflinePlayer target, String reason) {
        // names that look like a UUID are banned by profile
        String name = target.getName() != null ? target.getName() : target.getUniqueId().toString();
        // The pattern accepts only lowercase hex in 8-4-4-4-12 form. A target with no name becomes
        // its UUID string, which matches, so it goes to the PROFILE list. A normal name such as
        // "Steve" goes to the NAME list.
        BanList.Type type = name.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}") ? BanList.Type.PROFILE : BanList.Type.NAME;
        Bukkit.getBanList(type).addBan(name, reason, null, null);
        
        plugin.getStorageManager().getLinkedAccounts(target.getUniqueId()).thenAccept(linked -> {
            for (UUID linkedUuid : linked) {
                OfflinePlayer offline = Bukkit.getOfflinePlayer(linkedUuid);
                if (offline.getName() != null) {
                    Bukkit.getBanList(BanList.Type.NAME).addBan(offline.getName(), reason, null, null);
                }
            }
        });
    }
}
