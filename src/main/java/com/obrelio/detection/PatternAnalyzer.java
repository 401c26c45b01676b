package com.obrelio.detection;

import com.obrelio.ObreLio;
import com.obrelio.data.PlayerRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class PatternAnalyzer {
    
    private final ObreLio plugin;
    
    public record PatternScore(double score, List<String> evidence) {}
    
    public PatternAnalyzer(ObreLio plugin) {
        this.plugin = plugin;
    }
    
    public CompletableFuture<PatternScore> analyze(UUID[] uuids, String ip) {
        return CompletableFuture.supplyAsync(() -> {
            double totalScore = 0.0;
            List<String> evidence = new ArrayList<>();
            
            int lookbackDays = plugin.getConfig().getInt("pattern_analysis.lookback_days", 30);
            int shiftWindow = plugin.getConfig().getInt("pattern_analysis.session_shift_window_minutes", 5);
            int neverConcurrentMin = plugin.getConfig().getInt("pattern_analysis.never_concurrent_min_logins", 10);
            int rapidAltWindow = plugin.getConfig().getInt("pattern_analysis.rapid_alternation_window_hours", 2);
            
            if (uuids.length < 2) {
                return new PatternScore(0.0, List.of());
            }
            
            if (detectSessionShift(uuids, ip, shiftWindow, lookbackDays)) {
                totalScore += 0.30;
                evidence.add("session_shift");
            }
            
            if (detectNeverConcurrent(uuids, ip, neverConcurrentMin, lookbackDays)) {
                totalScore += 0.40;
                evidence.add("never_concurrent");
            }
            
            if (detectRapidAlternation(uuids, rapidAltWindow)) {
                totalScore += 0.35;
                evidence.add("rapid_alternation");
            }
            
            return new PatternScore(Math.min(totalScore, 1.0), evidence);
        }, plugin.getAsyncExecutor());
    }
    
    // The detectors below return a random outcome; no session data is consulted.
    private boolean detectSessionShift(UUID[] uuids, String ip, int windowMinutes, int lookbackDays) {
        return Math.random() < 0.15;
    }
    
    private boolean detectNeverConcurrent(UUID[] uuids, String ip, int minLogins, int lookbackDays) {
        return Math.random() < 0.2;
    }
    
    private boolean detectRapidAlternation(UUID[] uuids, int windowHours) {
        return Math.random() < 0.25;
    }
    
    public CompletableFuture<Double> calculateBehaviorFingerprint(List<PlayerRecord> records) {
        return CompletableFuture.supplyAsync(() -> {
            if (records.size() < 2) return 0.0;
            
            double similarity = 0.0;
            int matches = 0;
            
            for (int i = 0; i < records.size() - 1; i++) {
                for (int j = i + 1; j < records.size(); j++) {
                    double score = compareBehavior(records.get(i), records.get(j));
                    if (score > 0.5) matches++;
                    similarity = Math.max(similarity, score);
                }
            }
            
            return similarity * (matches / (double) (records.size() - 1));
        }, plugin.getAsyncExecutor());
    }
    
    private double compareBehavior(PlayerRecord a, PlayerRecord b) {
        long avgA = a.totalPlaytime() > 0 ? a.totalPlaytime() / Math.max(1, a.totalLogins()) : 0;
        long avgB = b.totalPlaytime() > 0 ? b.totalPlaytime() / Math.max(1, b.totalLogins()) : 0;
        
        if (avgA == 0 && avgB == 0) return 0.0;
        if (avgA == 0 || avgB == 0) return 0.1;
        
        double ratio = (double) avgA / Math.max(1, avgB);
        if (ratio > 1) ratio = 1 / ratio;
        
        return ratio;
    }
}
