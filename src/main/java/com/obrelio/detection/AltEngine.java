/*
 * Scores a joining account for links to other accounts and can hand a strong match to the ban-link
 * manager. analyze chains several storage lookups. Accounts seen on the joining IP are merged with
 * the stored links, and their records feed PatternAnalyzer. A suspicious-range check, a
 * username-reuse check and an IP-sharing confidence are then added. RiskScorer turns the four
 * layer scores into a total and a level. Results at or above the alert threshold gather their
 * linked accounts and go on to the auto-ban check. All evidence tags go into one mutable list that
 * travels through the chain.
 */
package com.obrelio.detection;

import com.obrelio.ObreLio;
import com.obrelio.data.PlayerRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class AltEngine {
    
    private final ObreLio plugin;
    private final PatternAnalyzer patternAnalyzer;
    private final RiskScorer riskScorer;
    
    public AltEngine(ObreLio plugin) {
        this.plugin = plugin;
        this.patternAnalyzer = new PatternAnalyzer(plugin);
        this.riskScorer = new RiskScorer(plugin);
    }
    
    /**
     * The returned future completes with the result, after any auto-ban attempt has finished.
     */
    public CompletableFuture<DetectionResult> analyze(UUID joiningUuid, String joiningUsername, String ip) {
        return plugin.getStorageManager().getUuidsForIp(ip)
            .thenCompose(linkedUuids -> {
                // The joining account is removed so it is never counted as its own alt.
                List<UUID> alts = linkedUuids.stream()
                    .filter(uuid -> !uuid.equals(joiningUuid))
                    .toList();
                
                return plugin.getStorageManager().getLinkedAccounts(joiningUuid)
                    .thenCompose(existingLinks -> {
                        // The set removes accounts that are both stored links and seen on the IP.
                        Set<UUID> allLinked = new HashSet<>(existingLinks);
                        allLinked.addAll(alts);
                        
                        return loadPlayerRecords(new ArrayList<>(allLinked))
                            .thenCompose(records -> analyzePatterns(joiningUuid, ip, records));
                    });
            })
            .thenCompose(patternBundle -> {
                // Copied into an ArrayList so later stages can append tags; the pattern analyzer's
                // list may not allow that.
                List<String> evidence = new ArrayList<>(patternBundle.evidence());
                
                boolean isSuspiciousIp = false;
                // The suspicious-range check only runs while detection.enabled is true, which is
                // its default.
                if (plugin.getConfig().getBoolean("detection.enabled", true)) {
                    isSuspiciousIp = isSuspiciousIp(ip);
                    if (isSuspiciousIp) {
                        evidence.add("vpn_hint");
                    }
                }
                
                // The IP layer stays 0 here and is filled in by the next stage through
                // withIpScore.
                double ipScore = 0.0;
                double patternScore = patternBundle.patternScore();
                double behaviorScore = patternBundle.behaviorScore();
                
                return plugin.getStorageManager().getPlayersWithUsername(joiningUsername)
                    .thenApply(usernameMatches -> {
                        double uuidScore = 0.0;
                        // Every record with this username under another UUID sets the score to
                        // 0.85 and appends one tag, so two such records give two "uuid_history"
                        // tags.
                        for (PlayerRecord record : usernameMatches) {
                            if (!record.uuid().equals(joiningUuid)) {
                                uuidScore = 0.85;
                                evidence.add("uuid_history");
                            }
                        }
                        
                        return new DetectionBundle(ipScore, uuidScore, patternScore, behaviorScore, evidence, usernameMatches);
                    });
            })
            .thenCompose(bundle -> {
                return plugin.getStorageManager().getUuidsForIp(ip)
                    .thenApply(uuids -> {
                        // Confidence grows with the number of accounts seen on this IP, capped at 0.95
                        double ipConfidence = uuids.size() > 1 ? Math.min(0.95, 0.7 + uuids.size() * 0.05) : 0.0;
                        if (uuids.size() > 1) {
                            // This is the same list object as the earlier evidence, so the tag
                            // reaches the final result.
                            bundle.evidence().add("ip_match");
                        }
                        return bundle.withIpScore(ipConfidence);
                    });
            })
            .thenCompose(bundle -> {
                RiskScorer.ScoreResult scoreResult = riskScorer.calculate(
                    joiningUuid,
                    ip,
                    List.of(),
                    bundle.ipScore(),
                    bundle.uuidScore(),
                    bundle.patternScore(),
                    bundle.behaviorScore()
                );
                
                List<UUID> linkedAccounts = new ArrayList<>();
                // Linked accounts are only gathered for results that will be alerted on; lower
                // scores carry an empty list.
                if (scoreResult.totalScore() >= plugin.getConfig().getDouble("detection.min_risk_to_alert", 0.5)) {
                    // join() waits for the storage lookups inside this stage, so the thread
                    // running it stays busy until they finish.
                    plugin.getStorageManager().getLinkedAccounts(joiningUuid).join().forEach(linkedAccounts::add);
                    plugin.getStorageManager().getUuidsForIp(ip).join().forEach(uuid -> {
                        if (!uuid.equals(joiningUuid) && !linkedAccounts.contains(uuid)) {
                            linkedAccounts.add(uuid);
                        }
                    });
                }
                
                DetectionResult result = DetectionResult.create(
                    joiningUuid,
                    joiningUsername,
                    linkedAccounts,
                    scoreResult.totalScore(),
                    scoreResult.level(),
                    bundle.evidence(),
                    false
                );
                
                return CompletableFuture.completedFuture(result);
            })
            .thenCompose(result -> {
                if (result.riskScore() >= plugin.getConfig().getDouble("detection.min_risk_to_alert", 0.5)) {
                    return processDetection(result);
                }
                return CompletableFuture.completedFuture(result);
            });
    }
    
    private CompletableFuture<DetectionResult> processDetection(DetectionResult result) {
        // Auto-ban needs auto_ban.enabled, which defaults to false, and a score at or above
        // auto_ban.min_risk_to_autoban. RiskScorer's HIGH band reads detection.min_risk_to_autoban
        // instead.
        if (result.riskScore() >= plugin.getConfig().getDouble("auto_ban.min_risk_to_autoban", 0.85) &&
            plugin.getConfig().getBoolean("auto_ban.enabled", false)) {
            return checkAutoBan(result);
        }
        return CompletableFuture.completedFuture(result);
    }
    
    private CompletableFuture<DetectionResult> checkAutoBan(DetectionResult result) {
        return plugin.getBanLinkManager().getLinkedBannedAccounts(result.joiningPlayer())
            .thenCompose(bannedAccounts -> {
                // Auto-ban only follows an existing ban: with no banned linked account the result
                // goes back unchanged.
                if (bannedAccounts.isEmpty()) {
                    return CompletableFuture.completedFuture(result);
                }
                
                // Only the first banned account is passed on, and the returned boolean becomes the
                // result's triggeredAutoBan.
                return plugin.getBanLinkManager().autoBan(result, bannedAccounts.get(0))
                    .thenApply(banned -> result.withTriggeredAutoBan(banned));
            });
    }
    
    private CompletableFuture<PatternBundle> analyzePatterns(UUID joiningUuid, String ip, List<PlayerRecord> linkedRecords) {
        List<UUID> linkedUuids = linkedRecords.stream().map(PlayerRecord::uuid).toList();
        
        // The session patterns are scored first and the behaviour fingerprint after, and the
        // pattern evidence is carried into the bundle.
        return patternAnalyzer.analyze(linkedUuids.toArray(new UUID[0]), ip)
            .thenCompose(patternScore -> {
                return patternAnalyzer.calculateBehaviorFingerprint(linkedRecords)
                    .thenApply(behaviorScore -> new PatternBundle(
                        patternScore.score(),
                        behaviorScore,
                        patternScore.evidence()
                    ));
            });
    }
    
    private CompletableFuture<List<PlayerRecord>> loadPlayerRecords(List<UUID> uuids) {
        // All lookups start at once; allOf waits for every one, so the join calls below return
        // without blocking.
        List<CompletableFuture<Optional<PlayerRecord>>> futures = uuids.stream()
            .map(uuid -> plugin.getStorageManager().getPlayerRecord(uuid))
            .toList();
        
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .thenApply(v -> futures.stream()
                .map(CompletableFuture::join)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList());
    }
    
    private boolean isSuspiciousIp(String ip) {
        // Returns true at the first configured range that matches; an empty or missing list means
        // no match.
        List<String> ranges = plugin.getConfig().getStringList("suspicious_ranges");
        for (String range : ranges) {
            if (ipInRange(ip, range)) {
                return true;
            }
        }
        return false;
    }
    
    private boolean ipInRange(String ip, String cidr) {
        // Entries without a prefix length are never matched.
        if (!cidr.contains("/")) return false;
        
        String[] parts = cidr.split("/");
        if (parts.length != 2) return false;
        
        String network = parts[0];
        // A prefix that is not a number makes parseInt throw NumberFormatException.
        int prefix = Integer.parseInt(parts[1]);
        
        // Only dotted IPv4 text is compared; any other address gives false.
        if (ip.contains(".") && network.contains(".")) {
            long ipLong = ipToLong(ip);
            long networkLong = ipToLong(network);
            int shift = 32 - prefix;
            return (ipLong >> shift) == (networkLong >> shift);
        }
        return false;
    }
    
    private long ipToLong(String ip) {
        String[] octets = ip.split("\\.");
        long result = 0;
        for (int i = 0; i < 4 && i < octets.length; i++) {
            // Octets fill bits 31–24, 23–16, 15–8 and 7–0. Missing octets leave their bits zero,
            // and extra octets past the fourth are ignored.
            result |= Long.parseLong(octets[i]) << (24 - (8 * i));
        }
        return result & 0xFFFFFFFFL;
    }
    
    /**
     * Carries the four layer scores and the shared evidence list between stages of analyze.
     */
    private record DetectionBundle(
        double ipScore,
        double uuidScore,
        double patternScore,
        double behaviorScore,
        List<String> evidence,
        List<PlayerRecord> usernameMatches
    ) {
        /**
         * The copy keeps the same evidence list object, so tags added before or after still show
         * up in the result.
         */
        DetectionBundle withIpScore(double score) {
            return new DetectionBundle(score, uuidScore, patternScore, behaviorScore, evidence, usernameMatches);
        }
    }
    
    private record PatternBundle(
        double patternScore,
        double behaviorScore,
        List<String> evidence
    ) {}
}
