/*
 * Outcome of one join analysis: who joined, the linked accounts, the score and level, evidence
 * tags, whether an auto-ban was triggered and when the result was made. The interface is sealed
 * with Impl as its one implementation. create stamps the time, and withTriggeredAutoBan returns a
 * copy that keeps the original timestamp.
 */
package com.obrelio.detection;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public sealed interface DetectionResult permits DetectionResult.Impl {
    
    /**
     * The interface's accessor methods are met by this record's component accessors.
     */
    record Impl(
        UUID joiningPlayer,
        String joiningUsername,
        List<UUID> linkedAccounts,
        double riskScore,
        RiskLevel level,
        List<String> evidenceTags,
        boolean triggeredAutoBan,
        Instant detectedAt
    ) implements DetectionResult {
        @Override
        public DetectionResult withTriggeredAutoBan(boolean triggeredAutoBan) {
            return new Impl(
                joiningPlayer,
                joiningUsername,
                linkedAccounts,
                riskScore,
                level,
                evidenceTags,
                triggeredAutoBan,
                detectedAt
            );
        }
    }
    
    UUID joiningPlayer();
    String joiningUsername();
    List<UUID> linkedAccounts();
    double riskScore();
    RiskLevel level();
    List<String> evidenceTags();
    boolean triggeredAutoBan();
    Instant detectedAt();
    
    DetectionResult withTriggeredAutoBan(boolean triggeredAutoBan);
    
    static DetectionResult create(
        UUID joiningPlayer,
        String joiningUsername,
        List<UUID> linkedAccounts,
        double riskScore,
        RiskLevel level,
        List<String> evidenceTags,
        boolean triggeredAutoBan
    ) {
        // detectedAt is set here, when the result is built, not when the player joined.
        return new Impl(
            joiningPlayer,
            joiningUsername,
            linkedAccounts,
            riskScore,
            level,
            evidenceTags,
            triggeredAutoBan,
            Instant.now()
        );
    }
}
