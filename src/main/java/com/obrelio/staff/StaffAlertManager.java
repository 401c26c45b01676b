/*
 * Builds a staff alert from a DetectionResult by filling a configurable message template. The
 * alert is then parsed and sent on the main thread to each online player holding obrelio.alerts
 * and to the console.
 */
package com.obrelio.staff;

import com.obrelio.ObreLio;
import com.obrelio.detection.DetectionResult;
import com.obrelio.util.MiniMessageUtil;

import java.util.Objects;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;

public class StaffAlertManager {
    
    public static final String ALERT_PERMISSION = "obrelio.alerts";
    
    private final ObreLio plugin;
    
    public StaffAlertManager(ObreLio plugin) {
        this.plugin = plugin;
    }
    
    /** Sends the alert to the online staff who hold the alert permission, and to the console, on the main thread. */
    public void sendAlert(DetectionResult result) {
        // Each linked UUID shows as the name the server knows for it, or as the UUID text when it
        // has none.
        String linked = result.linkedAccounts().stream()
            .map(uuid -> Objects.requireNonNullElse(Bukkit.getOfflinePlayer(uuid).getName(), uuid.toString()))
            .collect(Collectors.joining(", "));
        // The risk gets two decimals in the default locale, so 0.756 shows as 0.76, or 0,76 under
        // a comma locale. The default template uses only {player} and {risk}.
        String msg = plugin.getMessages().getString("alert", "Possible alt: {player} ({risk})")
            .replace("{player}", result.joiningUsername())
            .replace("{risk}", String.format("%.2f", result.riskScore()))
            .replace("{level}", result.level().name())
            .replace("{linked}", linked)
            .replace("{evidence}", String.join(", ", result.evidenceTags()));
        // The text is built on the calling thread, while parsing and sending wait for the
        // main-thread task.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Component alert = MiniMessageUtil.parse(msg);
            Bukkit.getOnlinePlayers().stream().filter(player -> player.hasPermission(ALERT_PERMISSION))
                .forEach(player -> player.sendMessage(alert));
            Bukkit.getConsoleSender().sendMessage(alert);
        });
    }
}
