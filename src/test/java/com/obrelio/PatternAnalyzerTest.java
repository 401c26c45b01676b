/*
 * Checks the evidence PatternAnalyzer draws from recorded sessions, and also its behaviour
 * fingerprint. The evidence helper writes the logins and quits of two accounts straight through
 * StorageManager, all on one address and with never_concurrent_min_logins lowered to 2. It then
 * asks the analyzer about the pair on a chosen address. The tests compare the evidence names in
 * the order the analyzer returns them, so a change of order fails them too.
 */
package com.obrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obrelio.data.PlayerRecord;
import com.obrelio.data.StorageManager;
import com.obrelio.detection.PatternAnalyzer;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatternAnalyzerTest {
    
    private static final String IP = "10.5.5.5";
    
    @TempDir
    Path folder;
    
    private final UUID a = UUID.randomUUID();
    private final UUID b = UUID.randomUUID();
    
    /** Records logins (+) and quits (-) of accounts a and b on IP, then gives the evidence for the two on the given IP. */
    private List<String> evidence(String ip, String... steps) throws Exception {
        // never_concurrent_min_logins is lowered to 2 so that the short login sequences below can
        // qualify.
        try (StandIn server = new StandIn(folder, StandIn.QUIET + "pattern_analysis:\n  never_concurrent_min_logins: 2\n")) {
            StorageManager storage = server.storage();
            for (String step : steps) {
                // A step's first letter picks the account and its last character decides between
                // login and quit; a login uses that letter as the player name.
                UUID uuid = step.startsWith("a") ? a : b;
                (step.endsWith("+") ? storage.recordLogin(uuid, step.substring(0, 1), IP, 10, 10) : storage.recordQuit(uuid)).join();
                // Pausing between steps gives each login and quit a later time than the one
                // before, so the order of the sessions is unambiguous.
                Thread.sleep(2);
            }
            // Sessions are always recorded on IP, while ip, the address asked about, may differ
            // from it.
            return new PatternAnalyzer(server.plugin).analyze(new UUID[] {a, b}, ip).join().evidence();
        }
    }
    
    @Test
    void alternatingAccountsShowAllThreePatterns() throws Exception {
        // a, then b, then a again, with no two sessions overlapping.
        assertEquals(List.of("session_shift", "never_concurrent", "rapid_alternation"), evidence(IP, "a+", "a-", "b+", "b-", "a+", "a-"));
    }
    
    @Test
    void theBehaviourFingerprintOfThreeAlikeAccountsIsAtMostOne() throws Exception {
        try (StandIn server = new StandIn(folder, StandIn.QUIET)) {
            // Three records on the same address, each with the same playtime of 60.
            List<PlayerRecord> records = Stream.of(a, b, UUID.randomUUID()).map(uuid -> PlayerRecord.create(uuid, "p", IP).withUpdatedPlaytime(60)).toList();
            // The score for these alike accounts comes out at exactly 1.0, the upper bound named
            // in the test.
            assertEquals(1.0, new PatternAnalyzer(server.plugin).calculateBehaviorFingerprint(records).join());
        }
    }
    
    @Test
    void overlappingSessionsShowNoPattern() throws Exception {
        // Both accounts are online at once, so none of the patterns may be found.
        assertEquals(List.of(), evidence(IP, "a+", "b+", "a-", "b-"));
    }
    
    @Test
    void noReturnToTheFirstAccountIsNoRapidAlternation() throws Exception {
        // b logs in twice and a never returns, so session_shift and never_concurrent remain but
        // rapid_alternation does not.
        assertEquals(List.of("session_shift", "never_concurrent"), evidence(IP, "a+", "a-", "b+", "b-", "b+", "b-"));
    }
    
    @Test
    void sessionsOnAnotherIpAreNoShiftAndNotNeverConcurrent() throws Exception {
        // Asked about another address, the IP-bound patterns drop out, while rapid_alternation
        // still follows from the order of the sessions alone.
        assertEquals(List.of("rapid_alternation"), evidence("10.6.6.6", "a+", "a-", "b+", "b-", "a+", "a-"));
    }
}
