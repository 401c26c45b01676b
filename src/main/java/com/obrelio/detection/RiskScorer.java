/*
 * Combines the four layer scores into one weighted total and sorts it into a RiskLevel using
 * configurable thresholds. Weights and thresholds are read from config on every call, so config
 * changes apply without rebuilding the scorer. The IP-confidence helper is a separate fixed
 * formula.
 */
package com.obrelio.detection;

import com.obrelio.ObreLio;
import com.obrelio.data.PlayerRecord;

import java.util.List;
import java.util.UUID;

public class RiskScorer {
    
    private final ObreLio plugin;
    
    public record ScoreResult(double totalScore, RiskLevel level, List<String> evidence) {}
    
    public RiskScorer(ObreLio plugin) {
        this.plugin = plugin;
    }
    
    public ScoreResult calculate(UUID joiningUuid, String ip, 
                                 List<PlayerRecord> linkedRecords,
                                 double ipScore, double uuidScore, double patternScore, double behaviorScore) {
        double ipWeight = plugin.getConfig().getDouble("layer_weights.ip_match", 0.4);
        double uuidWeight = plugin.getConfig().getDouble("layer_weights.uuid_history", 0.25);
        double patternWeight = plugin.getConfig().getDouble("layer_weights.pattern_analysis", 0.25);
        double behaviorWeight = plugin.getConfig().getDouble("layer_weights.behavior_fingerprint", 0.10);
        
        // The default weights add up to 1.0, but configured weights are not normalised, so the
        // total can exceed 1. Example with defaults: ip 0.85, uuid 0.85, pattern 0.7 and behaviour
        // 0.6 give 0.34 + 0.2125 + 0.175 + 0.06 = 0.7875.
        double total = (ipScore * ipWeight) + (uuidScore * uuidWeight) + 
                       (patternScore * patternWeight) + (behaviorScore * behaviorWeight);
        
        double minAlert = plugin.getConfig().getDouble("detection.min_risk_to_alert", 0.50);
        double minFlag = plugin.getConfig().getDouble("detection.min_risk_to_flag", 0.70);
        double minAutoban = plugin.getConfig().getDouble("detection.min_risk_to_autoban", 0.85);
        
        RiskLevel level = RiskLevel.NONE;
        // Thresholds are tested from the highest down, so the example 0.7875 is MEDIUM. If the
        // auto-ban threshold is set below the flag threshold, HIGH is still checked first.
        if (total >= minAutoban) {
            level = RiskLevel.HIGH;
        } else if (total >= minFlag) {
            level = RiskLevel.MEDIUM;
        } else if (total >= minAlert) {
            level = RiskLevel.LOW;
        }
        
        return new ScoreResult(total, level, List.of());
    }
    
    public double calculateIpConfidence(String ip, List<UUID> linkedUuids, int sharedLogins) {
        double base = 0.7;
        // Example: 2 shared logins give 0.9, and 3 or more reach the 0.95 cap. A negative count
        // would drop the result below 0.7.
        return Math.min(0.95, base + (sharedLogins * 0.1));
    }
}
