package com.obrelio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrelio.data.StorageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.Main;

/** The plug-in on the stand-in server, loaded as the server loads it, and what the server prints. */
final class StandIn implements AutoCloseable {
    
    static final String QUIET = "update_checker:\n  enabled: false\n";
    static final String LOW = QUIET + "detection:\n  min_risk_to_alert: 0.3\n  min_risk_to_flag: 0.3\n"
        + "auto_ban:\n  enabled: true\n  min_risk_to_autoban: 0.3\n";
    
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Main server;
    final ObreLio plugin;
    
    /** Starts a server in the folder; a config, when given, is written before the plug-in starts. */
    StandIn(Path folder, String config) throws Exception {
        Path data = Files.createDirectories(folder.resolve("plugins/ObreLio"));
        if (config != null) {
            Files.writeString(data.resolve("config.yml"), config);
        }
        server = new Main(folder.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        plugin = (ObreLio) server.load(new File("target/classes"));
    }
    
    String output() {
        return out.toString(StandardCharsets.UTF_8);
    }
    
    void run(String... lines) throws Exception {
        for (String line : lines) {
            server.line(line);
        }
    }
    
    /** Waits up to ten seconds for the text to be printed, and gives all that was printed. */
    String await(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !output().contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(output().contains(text), () -> "no '" + text + "' in:\n" + output());
        return output();
    }
    
    /** Lets the join listeners finish and storage write all that it was handed. */
    void settle() throws InterruptedException {
        Thread.sleep(500);
        storage().flushAllRecords().join();
    }
    
    StorageManager storage() {
        return plugin.getStorageManager();
    }
    
    @Override
    public void close() throws Exception {
        server.stop();
    }
}
