/*
 * Runs the plug-in's commands end to end against a StandIn opened on a JUnit temporary folder.
 * Each test feeds lines such as "join", "quit", "as" and "tab" plus command lines to run(). It
 * then checks the output through await() and output(), or reads storage directly. inOrder checks
 * that expected texts appear in sequence, covering /alt paging, the admin subcommands, and the
 * help, permission, usage and tab-completion replies.
 */
package com.obrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrelio.events.AltLinkConfirmedEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {
    
    @TempDir
    Path folder;
    
    /** Asserts that the texts stand in this order in the output, from the given index on. */
    private static int inOrder(String output, int from, String... texts) {
        for (String text : texts) {
            int at = output.indexOf(text, from);
            // indexOf gives -1 for a missing text, which fails this check.
            assertTrue(at >= from, () -> "'" + text + "' not in order in:\n" + output);
            from = at;
        }
        return from;
    }
    
    @Test
    void altListsFiveLinksAPageInOrderBetweenHeaderAndFooter() throws Exception {
        try (StandIn server = new StandIn(folder, StandIn.QUIET)) {
            server.run("join main 10.0.0.1");
            // Each alt joins from its own IP, so the only links are the manual ones.
            for (int i = 1; i <= 7; i++) {
                server.run("join p" + i + " 10.0.1." + i, "altadmin link main p" + i);
            }
            server.run("alt main");
            String output = server.await("Total links: 7");
            int footer = inOrder(output, 0, "Alts of main (page 1/2)", "p1 - Risk", "p2 - Risk", "p3 - Risk", "p4 - Risk", "p5 - Risk", "Total links: 7");
            assertFalse(output.contains("p6 - Risk"));
            server.run("alt main 2");
            // Searching from the page 1 footer means page 2's lines count only if they come after
            // it in the text.
            inOrder(server.await("page 2/2"), footer, "Alts of main (page 2/2)", "p6 - Risk", "p7 - Risk", "Total links: 7");
        }
    }
    
    @Test
    void confirmUnlinkLinkNoteAndPurge() throws Exception {
        // Collects the UUID from each AltLinkConfirmedEvent fired during the test.
        List<UUID> confirmed = new ArrayList<>();
        try (StandIn server = new StandIn(folder, StandIn.QUIET)) {
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void on(AltLinkConfirmedEvent event) {
                    confirmed.add(event.getPlayer());
                }
            }, server.plugin);
            // The shared IP gives alice and bob a detected link with source ip.
            server.run("join alice 10.1.1.1", "join bob 10.1.1.1");
            server.settle();
            UUID bob = Bukkit.getOfflinePlayer("bob").getUniqueId();
            server.run("altadmin confirm bob");
            Map<?, ?> link = (Map<?, ?>) ((List<?>) server.storage().getPlayerExportData(bob).join().get("links")).get(0);
            // Confirming keeps the detected source and only sets confirmed, which reads back as
            // the integer 1.
            assertEquals(List.of("ip", 1), List.of(link.get("source"), link.get("confirmed")));
            assertEquals(List.of(bob), confirmed);
            
            // After the unlink bob has no alts; the manual relink then shows under Links, and
            // purging leaves no data at all.
            server.run("altadmin unlink bob alice", "alt bob");
            server.await("No alts detected");
            server.run("altadmin link alice bob", "altadmin note bob uses a vpn", "altadmin inspect bob");
            server.await("Links: alice");
            server.await("Notes: uses a vpn");
            server.run("altadmin purge bob", "altadmin inspect bob");
            server.await("No data for bob");
        }
    }
    
    @Test
    void historyListsTheSessionsNewestFirst() throws Exception {
        try (StandIn server = new StandIn(folder, StandIn.QUIET)) {
            // b's session in between is not listed for a. a's first session is expected to show as
            // 0s, and the newest, still open, comes first.
            server.run("join a 10.2.2.2", "quit a", "join b 10.2.2.2", "quit b", "join a 10.2.2.3", "altadmin history a");
            inOrder(server.await("still open"), 0, "Sessions of a", "from 10.2.2.3, still open", "from 10.2.2.2, 0s");
            // An unknown name gets the no-data reply.
            server.run("altadmin history nobody");
            server.await("No data for nobody");
        }
    }
    
    @Test
    void banBansThePlayerAndEveryLinkedAccount() throws Exception {
        try (StandIn server = new StandIn(folder, StandIn.QUIET)) {
            // bob is linked to alice by hand and carl is not, while cafe has never joined.
            server.run("join alice 10.1.1.1", "join bob 10.1.1.2", "join carl 10.1.1.3", "quit bob", "quit carl",
                "altadmin link alice bob", "altadmin ban alice cheating", "altadmin ban cafe");
            server.settle();
            server.run("join bob 10.1.1.2", "join carl 10.1.1.3");
            // bob's refusal carries the reason given for alice, carl still joins, and cafe ends up
            // on the name ban list anyway.
            server.await("bob was refused: cheating");
            assertTrue(server.output().contains("carl joined the game"));
            assertTrue(Bukkit.getBanList(BanList.Type.NAME).isBanned("cafe"));
        }
    }
    
    @Test
    void exportWritesAJsonFileOfTheStoredData() throws Exception {
        try (StandIn server = new StandIn(folder, StandIn.QUIET)) {
            // The note holds quotes, so the export's JSON escaping is checked when it is read
            // back.
            server.run("join alice 10.1.1.1", "join bob 10.1.1.1", "altadmin note bob says \"hi\"");
            server.settle();
            server.run("altadmin export bob");
            server.await("Exported bob");
            Path file;
            // The export folder is expected to hold just this one file.
            try (var files = Files.list(folder.resolve("plugins/ObreLio/exports"))) {
                file = files.findFirst().orElseThrow();
            }
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            assertEquals("bob", json.get("username").getAsString());
            assertEquals("says \"hi\"", json.get("notes").getAsString());
            assertEquals("10.1.1.1", json.getAsJsonArray("knownIps").get(0).getAsString());
            // The link's account is the other side of the pair, alice.
            assertEquals(Bukkit.getOfflinePlayer("alice").getUniqueId().toString(),
                json.getAsJsonArray("links").get(0).getAsJsonObject().get("account").getAsString());
        }
    }
    
    @Test
    void helpPermissionsUsageAndTabCompletion() throws Exception {
        try (StandIn server = new StandIn(folder, StandIn.QUIET)) {
            // A bare altadmin and an unknown subcommand both show the help, and bob lacks
            // permission for altadmin and alt. Missing arguments give usage lines, and tab
            // completion lists the thirteen subcommands, then the online player matching "b".
            server.run("join bob 10.1.1.1", "altadmin", "altadmin nonsense", "as bob altadmin stats", "as bob alt alice",
                "altadmin inspect", "alt", "tab altadmin ", "tab altadmin inspect b");
            inOrder(server.output(), 0, "=== ObreLio Admin Commands ===", "=== ObreLio Admin Commands ===",
                "[bob] You do not have permission", "[bob] You do not have permission", "Usage: /altadmin inspect <player>",
                "Usage: /alt <player> [page]", "[inspect, history, link, unlink, whitelist, unwhitelist, confirm, note, ban, purge, stats, reload, export]",
                "[bob]");
        }
    }
}
