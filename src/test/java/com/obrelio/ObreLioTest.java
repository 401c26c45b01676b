/*
 * Checks the plug-in's life cycle on a StandIn server: the enable and disable messages, the files
 * it creates under plugins/ObreLio, the data it keeps across a restart in the same folder, the
 * update check against a small local HTTP server, and the reloading of messages.yml.
 */
package com.obrelio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObreLioTest {
    
    @TempDir
    Path folder;
    
    @Test
    void startsStopsAndKeepsItsDataAcrossARestart() throws Exception {
        // Not opened in try-with-resources, because this server is closed halfway so that a second
        // one can start on the same folder.
        StandIn first = new StandIn(folder, StandIn.QUIET);
        first.await("ObreLio enabled successfully");
        first.run("join alice 10.1.1.1", "quit alice");
        // settle stores the login before the files are checked and the server stops.
        first.settle();
        for (String made : List.of("config.yml", "messages.yml", "data/database", "exports")) {
            assertTrue(Files.exists(folder.resolve("plugins/ObreLio").resolve(made)), made);
        }
        first.close();
        first.await("ObreLio disabled");
        
        // A null config leaves the config.yml of the first run in place instead of overwriting it.
        try (StandIn second = new StandIn(folder, null)) {
            second.run("altadmin inspect alice");
            // One login counted after the restart shows that the database from the first run was
            // read back.
            second.await("Total logins: 1");
        }
    }
    
    @Test
    void logsTheUpdateMessageWhenTheConfiguredUrlNamesAnotherVersion() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/latest", exchange -> {
            byte[] body = "{\"tag_name\":\"9.9.9\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try (StandIn server = new StandIn(folder, "update_checker:\n  url: http://127.0.0.1:" + http.getAddress().getPort() + "/latest\n")) {
            // The remote tag 9.9.9 differs from the running version, so the update message must be
            // logged.
            server.await("available: 9.9.9 (you run 1.0.0)");
        } finally {
            // Stopped in finally so the HTTP server does not outlive a failed wait.
            http.stop(0);
        }
    }
    
    @Test
    void reloadReadsTheMessagesAgain() throws Exception {
        try (StandIn server = new StandIn(folder, StandIn.QUIET)) {
            // messages.yml is replaced after start, so the new text appears only if reload reads
            // the file again.
            Files.writeString(folder.resolve("plugins/ObreLio/messages.yml"), "reload_success: Read anew\n");
            server.run("altadmin reload");
            server.await("Read anew");
        }
    }
}
