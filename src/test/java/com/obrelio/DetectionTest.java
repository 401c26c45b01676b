/*
 * Drives the plug-in through console lines on a StandIn server, with players joining and quitting
 * from given addresses, and checks what it prints, the events it fires and what its engine
 * returns. Each test's config is written before the plug-in starts: QUIET only turns the update
 * checker off, while LOW also lowers the alert, flag and auto-ban thresholds to 0.3 and turns
 * auto-ban on. Detection may finish after a join line has returned, so the tests poll with await
 * for the text they expect, or call settle before reading stored state or checking that something
 * was not printed.
 */
package com.obrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrelio.detection.DetectionResult;
import com.obrelio.events.AltBanEvent;
import com.obrelio.events.AltWhitelistEvent;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DetectionTest {
    
    /**
     * JUnit gives each test a fresh empty folder, so no player, ban or database carries over from
     * one test to the next.
     */
    @TempDir
    Path folder;
    
    @Test
    void alertsStaffAndFlagsAnAltJoiningFromASharedIp() throws Exception {
        // None of the IPv4 addresses joined below falls in the configured IPv6 range, so bob's
        // expected evidence names ip_match alone.
        try (StandIn server = new StandIn(folder, StandIn.LOW + "suspicious_ranges: [\"2001:db8::/32\"]\n")) {
            // staff is made an operator and joins from an address of its own, so it receives
            // alerts without sharing an IP with anyone; alice has already left when bob arrives on
            // her address.
            server.run("op staff", "join staff 10.9.9.9", "join alice 10.1.1.1", "quit alice", "join bob 10.1.1.1");
            // The alert reaches staff as a chat message, hence the [staff] prefix the server puts
            // on it; its risk of 0.32 clears the 0.3 alert threshold of LOW.
            server.await("[staff] [ObreLio] bob may be an alt (risk 0.32, MEDIUM). Linked: alice. Evidence: ip_match");
            server.run("alt bob", "altadmin inspect bob");
            server.await("alice - Risk");
            // The same 0.32 also clears LOW's flag threshold of 0.3, so bob's record must be
            // marked flagged.
            server.await("Flagged: true");
            // staff shares no address with another account, so it must never be reported as a
            // possible alt.
            assertFalse(server.output().contains("staff may be an alt"));
        }
    }
    
    @Test
    void loneJoinRaisesNoAlertWithTheDefaultsAndQuitAddsPlaytime() throws Exception {
        // With QUIET the detection thresholds keep their defaults.
        try (StandIn server = new StandIn(folder, StandIn.QUIET)) {
            server.run("join alice 10.1.1.1");
            // settle makes sure the login is stored before the session is timed.
            server.settle();
            // Sleeping just over a second lets the session count as one whole second in the
            // inspect output below.
            Thread.sleep(1100);
            server.run("quit alice", "altadmin inspect alice");
            server.await("Total playtime: 1s");
            // A lone account on an address must raise no alert under the default thresholds.
            assertFalse(server.output().contains("may be an alt"));
        }
    }
    
    @Test
    void aWhitelistedPlayerIsNeitherLinkedNorAlerted() throws Exception {
        // Filled by the listener below with the UUID each AltWhitelistEvent carries.
        List<UUID> whitelisted = new ArrayList<>();
        try (StandIn server = new StandIn(folder, StandIn.LOW)) {
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void on(AltWhitelistEvent event) {
                    whitelisted.add(event.getPlayer());
                }
            }, server.plugin);
            // carol is whitelisted by name before her first join, then joins on the address alice
            // already used.
            server.run("join alice 10.1.1.1", "altadmin whitelist carol", "join carol 10.1.1.1");
            server.settle();
            server.run("alt carol");
            server.await("No alts detected");
            assertFalse(server.output().contains("carol may be an alt"));
            // Exactly one event is expected, and it must carry the UUID the server resolves
            // carol's name to, the one she joined under.
            assertEquals(List.of(Bukkit.getOfflinePlayer("carol").getUniqueId()), whitelisted);
        }
    }
    
    @Test
    void autoBansAndKicksTheAltOfABannedPlayer() throws Exception {
        try (StandIn server = new StandIn(folder, StandIn.LOW)) {
            // alice is banned only after leaving, so bob's join on her address is judged as the
            // alt of a banned player.
            server.run("join alice 10.1.1.1", "quit alice", "altadmin ban alice", "join bob 10.1.1.1");
            server.await("bob was kicked");
            // settle lets the auto-ban reach storage before the stats are read.
            server.settle();
            server.run("altadmin stats", "join bob 10.1.1.1");
            server.await("Auto-bans: 1");
            // The server itself refuses bob's second join, so the auto-ban must have been written
            // to its ban list with this reason.
            server.await("bob was refused: [ObreLio] Alt of banned player");
        }
    }
    
    @Test
    void aCancelledAltBanEventLeavesTheAltUnbanned() throws Exception {
        try (StandIn server = new StandIn(folder, StandIn.LOW)) {
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void on(AltBanEvent event) {
                    // Cancelling every AltBanEvent must stop the auto-ban, while detection and
                    // alerting go on.
                    event.setCancelled(true);
                }
            }, server.plugin);
            server.run("join alice 10.1.1.1", "quit alice", "altadmin ban alice", "join bob 10.1.1.1");
            server.await("bob may be an alt");
            UUID bob = Bukkit.getOfflinePlayer("bob").getUniqueId();
            // Running the engine again on bob's login and waiting for its result exposes the score
            // and the auto-ban outcome, which the chat does not show.
            DetectionResult result = server.plugin.getAltEngine().analyze(bob, "bob", "10.1.1.1").join();
            // The score reaches LOW's auto-ban threshold of 0.3, so only the cancelled event can
            // account for the missing ban asserted below.
            assertTrue(result.riskScore() >= 0.3);
            assertFalse(result.triggeredAutoBan());
            // bob was neither kicked nor banned, so he is still online.
            assertTrue(Bukkit.getOfflinePlayer("bob").isOnline());
        }
    }
}
