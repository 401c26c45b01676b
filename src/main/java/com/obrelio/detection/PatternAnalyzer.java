/*
 * Finds session patterns and playtime similarity across a group of accounts. analyze runs three
 * detectors over each account's stored sessions for a lookback window and adds fixed weights for
 * the ones that fire, capped at 1.0. calculateBehaviorFingerprint compares average session length
 * across every pair of records. Both run on the plugin's async executor, so the blocking storage
 * reads inside the detectors stay off the caller's thread.
 */
package com.obrelio.detection;

import com.obrelio.ObreLio;
import com.obrelio.data.PlayerRecord;
import com.obrelio.data.StorageManager.Session;

import java.time.Duration;
import java.time.Instant;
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
    
    /**
     * Config values are read before the size check, and a group of fewer than two accounts scores
     * 0 with no evidence.
     */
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
            
            if (detectRapidAlternation(uuids, rapidAltWindow, lookbackDays)) {
                totalScore += 0.35;
                evidence.add("rapid_alternation");
            }
            
            // All three together add up to 1.05, so the cap brings the score down to 1.0.
            return new PatternScore(Math.min(totalScore, 1.0), evidence);
        }, plugin.getAsyncExecutor());
    }
    
    // The detectors read the accounts' sessions from storage; analyze runs off the main thread, so they may wait on it.
    private List<Session> sessions(UUID[] uuids, int lookbackDays) {
        // Each detector calls this on its own, so one analyze call makes three session reads.
        return plugin.getStorageManager().getSessions(List.of(uuids), Instant.now().minus(Duration.ofDays(lookbackDays))).join();
    }
    
    /** One account's session on this IP ends and another account's session on this IP starts within the window. */
    private boolean detectSessionShift(UUID[] uuids, String ip, int windowMinutes, int lookbackDays) {
        List<Session> onIp = sessions(uuids, lookbackDays).stream().filter(s -> s.ip().equals(ip)).toList();
        for (Session ended : onIp) {
            for (Session started : onIp) {
                // Only sessions with an end time can count as the ending one. The other account
                // must start no earlier than that end and no later than window minutes after it,
                // both bounds inclusive. Example with the default 5 minutes: an end at 20:00 and a
                // start at 20:04 match.
                if (ended.end() != null && !started.uuid().equals(ended.uuid()) && !started.start().isBefore(ended.end())
                    && !started.start().isAfter(ended.end().plus(Duration.ofMinutes(windowMinutes)))) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /** The accounts have at least minLogins sessions on this IP between them, and no two of different accounts overlap. */
    private boolean detectNeverConcurrent(UUID[] uuids, String ip, int minLogins, int lookbackDays) {
        List<Session> onIp = sessions(uuids, lookbackDays).stream().filter(s -> s.ip().equals(ip)).toList();
        Instant now = Instant.now();
        for (Session a : onIp) {
            for (Session b : onIp) {
                // Sessions still open count as lasting until now. Sessions that only touch, where
                // one ends exactly as the other starts, are not treated as overlapping.
                if (!a.uuid().equals(b.uuid()) && a.start().isBefore(b.end() != null ? b.end() : now)
                    && b.start().isBefore(a.end() != null ? a.end() : now)) {
                    return false;
                }
            }
        }
        // The count covers sessions of every account on this IP. Example with the default 10:
        // seven plus four non-overlapping sessions pass.
        return onIp.size() >= minLogins;
    }
    
    /** Logins switch from one account to another and back (A, B, A) within the window. */
    private boolean detectRapidAlternation(UUID[] uuids, int windowHours, int lookbackDays) {
        List<Session> logins = sessions(uuids, lookbackDays);
        // Triples are taken in the order storage returns the sessions, and unlike the other two
        // detectors this one does not filter by IP.
        for (int i = 0; i + 2 < logins.size(); i++) {
            Session first = logins.get(i);
            Session back = logins.get(i + 2);
            if (back.uuid().equals(first.uuid()) && !logins.get(i + 1).uuid().equals(first.uuid())
                && !back.start().isAfter(first.start().plus(Duration.ofHours(windowHours)))) {
                return true;
            }
        }
        return false;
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
            
            // The highest pair similarity is scaled by the share of pairs above 0.5. Example:
            // three records with pair scores 0.9, 0.4 and 0.6 give 0.9 × 2/3 = 0.6.
            return similarity * (matches / (records.size() * (records.size() - 1) / 2.0));
        }, plugin.getAsyncExecutor());
    }
    
    private double compareBehavior(PlayerRecord a, PlayerRecord b) {
        // Average seconds per login, by integer division; a record with no playtime averages 0.
        long avgA = a.totalPlaytime() > 0 ? a.totalPlaytime() / Math.max(1, a.totalLogins()) : 0;
        long avgB = b.totalPlaytime() > 0 ? b.totalPlaytime() / Math.max(1, b.totalLogins()) : 0;
        
        if (avgA == 0 && avgB == 0) return 0.0;
        // If only one account has any playtime, the pair gets the small fixed score 0.1.
        if (avgA == 0 || avgB == 0) return 0.1;
        
        double ratio = (double) avgA / Math.max(1, avgB);
        // The smaller average over the larger, in (0, 1]. Example: 600 s and 900 s give about
        // 0.67.
        if (ratio > 1) ratio = 1 / ratio;
        
        return ratio;
    }
}
