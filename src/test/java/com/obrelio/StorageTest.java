/*
 * Exercises StorageManager directly on a running plug-in: alt links, purging a player, pruning
 * inactive players and the detection stats. Many writes are issued without waiting on their
 * results and are followed at once by reads that must see them, so the tests rely on storage
 * carrying out its calls in the order they were made. Each test uses two random UUIDs and a fresh
 * folder, and therefore a fresh database.
 */
package com.obrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrelio.data.StorageManager;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {
    
    @TempDir
    Path folder;
    
    private final UUID a = UUID.randomUUID();
    private final UUID b = UUID.randomUUID();
    
    @Test
    void aLinkIsOnePerPairFoundFromEitherSideAndAManualOneIsNotDowngraded() throws Exception {
        try (StandIn server = new StandIn(folder, StandIn.QUIET)) {
            StorageManager storage = server.storage();
            // The same pair is saved twice, from opposite sides: first as a manual link at
            // confidence 1.0, then as an ip link at 0.8.
            storage.saveAltLink(a, b, "manual", 1.0);
            storage.saveAltLink(b, a, "ip", 0.8);
            // Only one link results, and it is found from either account.
            assertEquals(List.of(b), storage.getLinkedAccounts(a).join());
            assertEquals(List.of(a), storage.getLinkedAccounts(b).join());
            // The manual source and confidence 1.0 survive the later ip save, and the link is
            // marked confirmed, as 1.
            assertEquals(List.of(Map.of("account", b.toString(), "source", "manual", "confidence", 1.0, "confirmed", 1)),
                storage.getPlayerExportData(a).join().get("links"));
            // Removing with the accounts in reverse order still deletes the single link.
            storage.removeLink(b, a);
            assertEquals(List.of(), storage.getLinkedAccounts(a).join());
        }
    }
    
    @Test
    void purgeRemovesEveryTraceOfThePlayer() throws Exception {
        try (StandIn server = new StandIn(folder, StandIn.QUIET)) {
            StorageManager storage = server.storage();
            storage.recordLogin(a, "anna", "10.1.1.1", 10, 10);
            storage.recordLogin(b, "ben", "10.1.1.1", 10, 10);
            storage.recordQuit(a);
            storage.saveAltLink(a, b, "ip", 0.8);
            storage.saveDetection(a, "alt", "{}", 0.5, "alert");
            storage.addToWhitelist(a);
            // a had a login, a quit, a link, a detection and a whitelist entry, and purging must
            // erase each of them.
            storage.purgePlayer(a);
            assertTrue(storage.getPlayerRecord(a).join().isEmpty());
            // b's use of the shared address is kept; only a's entry goes.
            assertEquals(List.of(b), storage.getUuidsForIp("10.1.1.1").join());
            assertEquals(List.of(), storage.getLinkedAccounts(b).join());
            // Sessions since the epoch cover every session a ever had.
            assertEquals(List.of(), storage.getSessions(List.of(a), Instant.EPOCH).join());
            assertFalse(storage.isWhitelisted(a).join());
            // A purged player's export data is empty lists, not missing keys.
            assertEquals(Map.of("links", List.of(), "detections", List.of()), storage.getPlayerExportData(a).join());
        }
    }
    
    @Test
    void pruneDeletesInactivePlayersAndKeepsRecentOnes() throws Exception {
        try (StandIn server = new StandIn(folder, StandIn.QUIET)) {
            StorageManager storage = server.storage();
            storage.recordLogin(a, "anna", "10.1.1.1", 10, 10);
            // Waiting on the second login makes sure both rows exist before the database is
            // changed outside the plug-in.
            storage.recordLogin(b, "ben", "10.1.1.2", 10, 10).join();
            // Opens the plug-in's SQLite file directly to set a's last_seen to 0, earlier than any
            // real time stamp whatever its unit.
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/ObreLio/data/database"));
                 PreparedStatement age = db.prepareStatement("UPDATE players SET last_seen = 0 WHERE uuid = ?")) {
                age.setString(1, a.toString());
                age.executeUpdate();
            }
            // With a limit of 180, a falls past it while b, seen a moment ago, does not.
            storage.pruneInactiveRecords(180).join();
            assertTrue(storage.getPlayerRecord(a).join().isEmpty());
            // Pruning also drops a's address entry, which leaves no account on 10.1.1.1.
            assertEquals(List.of(), storage.getUuidsForIp("10.1.1.1").join());
            assertTrue(storage.getPlayerRecord(b).join().isPresent());
        }
    }
    
    @Test
    void statsCountLinksAutoBansAndFlaggedPlayers() throws Exception {
        try (StandIn server = new StandIn(folder, StandIn.QUIET)) {
            StorageManager storage = server.storage();
            storage.recordLogin(a, "anna", "10.1.1.1", 10, 10);
            storage.recordLogin(b, "ben", "10.1.1.1", 10, 10);
            storage.saveAltLink(a, b, "ip", 0.8);
            // A second link, from b to a third account, makes two links in total.
            storage.saveAltLink(b, UUID.randomUUID(), "ip", 0.8);
            storage.saveDetection(a, "ban_alt", "{}", 0.9, "auto_ban");
            storage.saveDetection(b, "alt", "{}", 0.6, "alert");
            // Only a is marked flagged.
            storage.updateRiskScore(a, 0.9, true);
            storage.updateRiskScore(b, 0.2, false);
            // The stats come back as a single row holding all three counts.
            assertEquals(List.of(Map.of("total_links", 2, "auto_bans", 1, "flagged", 1)), storage.getDetectionStats().join());
        }
    }
}
