/*
 * Bukkit plugin entry point that builds the shared services and wires them to the server. onEnable
 * sets up the async executor, the HTTP client, the config and messages files and the data folders.
 * It then builds the storage, detection, ban-link and staff-alert managers, registers the
 * listeners and commands, and schedules database setup, pruning and an optional update check.
 * Other classes reach these services through the static instance and the getters. onDisable
 * flushes and closes storage before it stops the executor.
 */
package com.obrelio;

import com.obrelio.ban.BanLinkManager;
import com.obrelio.commands.AltAdminCommand;
import com.obrelio.commands.AltCommand;
import com.obrelio.data.StorageManager;
import com.obrelio.detection.AltEngine;
import com.obrelio.listeners.LoginListener;
import com.obrelio.listeners.QuitListener;
import com.obrelio.staff.StaffAlertManager;
import com.obrelio.util.MiniMessageUtil;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ObreLio extends JavaPlugin {
    
    /**
     * Set at the start of onEnable, so it is null before the plugin is enabled.
     */
    private static ObreLio instance;
    private StorageManager storageManager;
    private AltEngine altEngine;
    private BanLinkManager banLinkManager;
    private StaffAlertManager staffAlertManager;
    /**
     * Holds one daemon thread, so tasks given to getAsyncExecutor run one at a time in the order
     * they were submitted, and the thread does not keep the JVM alive.
     */
    private Executor asyncExecutor;
    private Logger logger;
    private FileConfiguration messages;
    private HttpClient httpClient;
    
    /**
     * Read once during onEnable and never refreshed, so a plugin added or removed later is not
     * noticed until the next enable.
     */
    private boolean placeholderApiEnabled = false;
    
    @Override
    public void onEnable() {
        instance = this;
        logger = getLogger();
        
        this.asyncExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "ObreLio-Async");
            t.setDaemon(true);
            return t;
        });
        
        this.httpClient = HttpClient.newHttpClient();
        
        // The config and messages.yml are copied from the jar only when missing, so both exist on
        // disk before any later getConfig or getMessages read.
        saveDefaultConfig();
        loadMessages();
        setupDataFolder();
        
        // Resolves to data/database inside the plugin folder, which setupDataFolder has just
        // created.
        this.storageManager = new StorageManager(this, getDataPath("database"));
        this.altEngine = new AltEngine(this);
        this.banLinkManager = new BanLinkManager(this);
        this.staffAlertManager = new StaffAlertManager(this);
        
        getServer().getPluginManager().registerEvents(new LoginListener(this), this);
        getServer().getPluginManager().registerEvents(new QuitListener(this), this);
        
        AltCommand altCommand = new AltCommand(this);
        AltAdminCommand altAdminCommand = new AltAdminCommand(this);
        
        // The alt and altadmin commands must be declared in the plugin descriptor, because
        // getCommand returns null for a command that is not declared.
        getCommand("alt").setExecutor(altCommand);
        getCommand("alt").setTabCompleter(altCommand);
        getCommand("altadmin").setExecutor(altAdminCommand);
        getCommand("altadmin").setTabCompleter(altAdminCommand);
        
        placeholderApiEnabled = getServer().getPluginManager().getPlugin("PlaceholderAPI") != null;
        if (placeholderApiEnabled) {
            logger.info("PlaceholderAPI found, enabling placeholders");
        }
        
        if (getConfig().getBoolean("update_checker.enabled", true)) {
            checkForUpdates();
        }
        
        // Database setup runs on the async scheduler and is not awaited, so onEnable returns
        // before initializeDatabase has finished.
        Bukkit.getAsyncScheduler().runNow(this, task -> {
            storageManager.initializeDatabase();
        });
        
        // Startup pruning is on by default and runs once, 5 seconds after enable.
        if (getConfig().getBoolean("storage.prune_on_startup", true)) {
            Bukkit.getAsyncScheduler().runDelayed(this, task -> {
                runPruning();
            }, 5, TimeUnit.SECONDS);
        }
        
        // This runs whatever prune_on_startup says: the first run comes 1 hour after enable, then
        // one every 24 hours.
        Bukkit.getAsyncScheduler().runAtFixedRate(this, task -> {
            runPruning();
        }, 1, 24, TimeUnit.HOURS);
        
        logger.info("ObreLio enabled successfully");
    }
    
    @Override
    public void onDisable() {
        // join blocks until every pending record is written, so the store is not closed under an
        // unfinished flush. The null check covers an enable that stopped before storage was
        // created.
        if (storageManager != null) {
            storageManager.flushAllRecords().join();
            storageManager.close();
        }
        
        // newSingleThreadExecutor returns an ExecutorService, so this branch runs. It waits up to
        // 10 seconds for queued tasks and then forces a stop.
        if (asyncExecutor instanceof ExecutorService executorService) {
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                executorService.shutdownNow();
                // Restores the interrupt flag that awaitTermination cleared, so callers further up
                // can still see it.
                Thread.currentThread().interrupt();
            }
        }
        
        logger.info("ObreLio disabled");
    }
    
    private void setupDataFolder() {
        File dataDir = new File(getDataFolder(), "data");
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        
        File exportsDir = new File(getDataFolder(), "exports");
        if (!exportsDir.exists()) {
            exportsDir.mkdirs();
        }
    }
    
    /**
     * Existing edits to messages.yml are kept because the bundled copy is written only when the
     * file is absent. Each call reads the file from disk again.
     */
    private void loadMessages() {
        File messagesFile = new File(getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(messagesFile);
    }
    
    private Path getDataPath(String filename) {
        return getDataFolder().toPath().resolve("data").resolve(filename);
    }
    
    /**
     * Records inactive for longer than the configured number of days are removed, with 180 days as
     * the default.
     */
    private void runPruning() {
        int pruneDays = getConfig().getInt("storage.prune_inactive_days", 180);
        storageManager.pruneInactiveRecords(pruneDays);
    }
    
    /**
     * The request is built on the async scheduler and sent with sendAsync. Any failure, whether it
     * is thrown or comes through the future, is logged only at FINE, so by default it leaves no
     * visible trace.
     */
    private void checkForUpdates() {
        Bukkit.getAsyncScheduler().runNow(this, task -> {
            try {
                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(getConfig().getString("update_checker.url", "https://api.github.com/repos/YourName/ObreLio/releases/latest")))
                    .timeout(Duration.ofSeconds(10))
                    .header("Accept", "application/vnd.github.v3+json")
                    .GET()
                    .build();
                
                httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(response -> {
                        if (response.statusCode() == 200) {
                            String body = response.body();
                            
                            String tagName = extractTagName(body);
                            String currentVersion = getDescription().getVersion();
                            
                            // Any difference between the two strings counts as an update, and no
                            // version ordering is done. For example, tag "1.3.0" against version
                            // "1.2.0" warns, and equal strings do not.
                            if (tagName != null && !tagName.equals(currentVersion)) {
                                String msg = getMessages().getString("update_available");
                                if (msg != null) {
                                    msg = msg.replace("{current}", currentVersion)
                                             .replace("{latest}", tagName);
                                    getLogger().warning(MiniMessageUtil.parseLegacy(msg));
                                }
                            }
                        }
                    })
                    .exceptionally(ex -> {
                        getLogger().log(Level.FINE, "Failed to check for updates", ex);
                        return null;
                    });
            } catch (Exception ex) {
                getLogger().log(Level.FINE, "Update check failed", ex);
            }
        });
    }
    
    /**
     * Finds the first "tag_name" key and returns the text between the quotes after its colon. For
     * example, {"tag_name":"1.4.0"} yields 1.4.0, and a body without that key yields null.
     */
    private String extractTagName(String json) {
        int start = json.indexOf("\"tag_name\"");
        if (start == -1) return null;
        // skip past the key, the colon and the opening quote of the value
        start = json.indexOf("\"", json.indexOf(":", start)) + 1;
        int end = json.indexOf("\"", start);
        return json.substring(start, end);
    }
    
    public static ObreLio getInstance() {
        return instance;
    }
    
    public StorageManager getStorageManager() {
        return storageManager;
    }
    
    public AltEngine getAltEngine() {
        return altEngine;
    }
    
    public BanLinkManager getBanLinkManager() {
        return banLinkManager;
    }
    
    public StaffAlertManager getStaffAlertManager() {
        return staffAlertManager;
    }
    
    public Executor getAsyncExecutor() {
        return asyncExecutor;
    }
    
    public FileConfiguration getMessages() {
        return messages;
    }
    
    public boolean isPlaceholderApiEnabled() {
        return placeholderApiEnabled;
    }
    
    /**
     * Only messages.yml is read again here, and the main config is left as it was.
     */
    public void reloadMessages() {
        loadMessages();
    }
}
