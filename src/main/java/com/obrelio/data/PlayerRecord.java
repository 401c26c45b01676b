/*
 * Immutable per-account record: when the account was seen, its login and playtime counters, capped
 * newest-first histories of IPs and usernames, and its risk, flag and notes state. Each
 * with-method builds a full new copy. The IP, username and playtime updates also move lastSeen to
 * now, while risk score, flag and notes keep it as it was.
 */
package com.obrelio.data;

import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

public record PlayerRecord(
    UUID uuid,
    String username,
    Instant firstSeen,
    Instant lastSeen,
    int totalLogins,
    int totalPlaytime,
    List<String> knownIps,
    List<String> usernameHistory,
    double riskScore,
    boolean flagged,
    String notes
) {
    /**
     * A new record starts at one login and zero playtime, with the joining IP as its only known IP
     * and an empty username history.
     */
    public static PlayerRecord create(UUID uuid, String username, String ip) {
        return new PlayerRecord(
            uuid,
            username,
            Instant.now(),
            Instant.now(),
            1,
            0,
            List.of(ip),
            List.of(),
            0.0,
            false,
            null
        );
    }
    
    /**
     * Adds to the running total of seconds and treats the call as activity, so lastSeen becomes
     * now.
     */
    public PlayerRecord withUpdatedPlaytime(int additionalSeconds) {
        return new PlayerRecord(
            uuid,
            username,
            firstSeen,
            Instant.now(),
            totalLogins,
            totalPlaytime + additionalSeconds,
            knownIps,
            usernameHistory,
            riskScore,
            flagged,
            notes
        );
    }
    
    public PlayerRecord withIp(String ip, int maxIps) {
        if (knownIps.contains(ip)) {
            return new PlayerRecord(uuid, username, firstSeen, Instant.now(), 
                totalLogins + 1, totalPlaytime, knownIps, usernameHistory, riskScore, flagged, notes);
        }
        
        // Newest IP goes first; when full, the oldest (last) entry is dropped
        List<String> updated;
        // Example with maxIps 3: knownIps [a, b, c] plus d gives [d, a, b].
        if (knownIps.size() >= maxIps) {
            updated = Stream.concat(
                Stream.of(ip),
                knownIps.subList(0, knownIps.size() - 1).stream()
            ).toList();
        } else {
            updated = Stream.concat(Stream.of(ip), knownIps.stream()).toList();
        }
        
        return new PlayerRecord(uuid, username, firstSeen, Instant.now(),
            totalLogins + 1, totalPlaytime, updated, usernameHistory, riskScore, flagged, notes);
    }
    
    /**
     * The login counter is left alone here; withIp is the one that counts logins.
     */
    public PlayerRecord withUsername(String newName, int maxUsernames) {
        List<String> updated;
        // A name already in the history leaves the list as it is, but the current username is
        // still set to newName below.
        if (usernameHistory.contains(newName)) {
            updated = usernameHistory;
        } else if (usernameHistory.size() >= maxUsernames) {
            updated = Stream.concat(
                Stream.of(newName),
                usernameHistory.subList(0, usernameHistory.size() - 1).stream()
            ).toList();
        } else {
            updated = Stream.concat(Stream.of(newName), usernameHistory.stream()).toList();
        }
        
        return new PlayerRecord(uuid, newName, firstSeen, Instant.now(),
            totalLogins, totalPlaytime, knownIps, updated, riskScore, flagged, notes);
    }
    
    /**
     * Score, flag and notes changes are not logins, so firstSeen and lastSeen are copied
     * unchanged.
     */
    public PlayerRecord withRiskScore(double newScore) {
        return new PlayerRecord(uuid, username, firstSeen, lastSeen,
            totalLogins, totalPlaytime, knownIps, usernameHistory, newScore, flagged, notes);
    }
    
    public PlayerRecord withFlagged(boolean flagged) {
        return new PlayerRecord(uuid, username, firstSeen, lastSeen,
            totalLogins, totalPlaytime, knownIps, usernameHistory, riskScore, flagged, notes);
    }
    
    public PlayerRecord withNotes(String notes) {
        return new PlayerRecord(uuid, username, firstSeen, lastSeen,
            totalLogins, totalPlaytime, knownIps, usernameHistory, riskScore, flagged, notes);
    }
}
