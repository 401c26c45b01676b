/*
 * Implements the admin command: it checks a base permission, picks a handler from the first
 * argument and tab-completes subcommand names and online player names. Handlers turn typed names
 * into UUIDs with Bukkit's offline-player lookup. They then call the plugin's storage manager,
 * ban-link manager or reload methods. Replies come from the plugin's messages config with
 * {placeholder} substitution and go through MiniMessageUtil. Handlers that read storage get a
 * CompletableFuture back, build the reply in its callback and deliver it with the scheduler's
 * runTask. Every path returns true, so Bukkit never prints the command's usage string.
 */
package com.obrelio.commands;

import com.obrelio.ObreLio;
import com.obrelio.data.PlayerRecord;
import com.obrelio.data.StorageManager;
import com.obrelio.events.AltLinkConfirmedEvent;
import com.obrelio.events.AltWhitelistEvent;
import com.obrelio.util.MiniMessageUtil;
import com.obrelio.util.TimeUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class AltAdminCommand implements CommandExecutor, TabCompleter {

    private final ObreLio plugin;

    public AltAdminCommand(ObreLio plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This node gates every subcommand, and several handlers check a narrower node as well, so
        // a sender needs both; for example, ban needs obrelio.admin and obrelio.admin.ban.
        if (!sender.hasPermission("obrelio.admin")) {
            sender.sendMessage(MiniMessageUtil.parse(plugin.getMessages().getString("no_permission")));
            return true;
        }
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        // Lower-casing makes "INSPECT" and "inspect" dispatch alike; any unknown word falls to the
        // default branch, which shows help.
        String sub = args[0].toLowerCase();
        return switch (sub) {
            case "inspect" -> handleInspect(sender, args);
            case "history" -> handleHistory(sender, args);
            case "link" -> handleLink(sender, args);
            case "unlink" -> handleUnlink(sender, args);
            case "whitelist" -> handleWhitelist(sender, args);
            case "unwhitelist" -> handleUnwhitelist(sender, args);
            case "confirm" -> handleConfirm(sender, args);
            case "note" -> handleNote(sender, args);
            case "ban" -> handleBan(sender, args);
            case "purge" -> handlePurge(sender, args);
            case "stats" -> handleStats(sender);
            case "reload" -> handleReload(sender);
            case "export" -> handleExport(sender, args);
            default -> { sendHelp(sender); yield true; }
        };
    }

    /**
     * The two configured lines are joined with a newline; each built-in default is used only when
     * its key is absent from the messages config.
     */
    private void sendHelp(CommandSender sender) {
        String helpMsg = plugin.getMessages().getString("help_title", "=== Admin Commands ===") + "\n" +
                plugin.getMessages().getString("help_subcommands", "See config");
        sender.sendMessage(MiniMessageUtil.parse(helpMsg));
    }

    private boolean handleInspect(CommandSender sender, String[] args) {
        if (!sender.hasPermission("obrelio.admin.inspect")) {
            sender.sendMessage(MiniMessageUtil.parse(plugin.getMessages().getString("no_permission")));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(MiniMessageUtil.parse("<yellow>Usage: /altadmin inspect <player></yellow>"));
            return true;
        }
        // A lookup by name yields a player object even for a name that has never joined, so the
        // target may have no stored record; the null branch below reports that case.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        UUID targetUuid = target.getUniqueId();
        // An empty Optional becomes null so the next stage can branch on a single value.
        CompletableFuture<PlayerRecord> recordFuture = plugin.getStorageManager().getPlayerRecord(targetUuid)
                .thenApply(opt -> opt.orElse(null));
        recordFuture.thenAccept(record -> {
            if (record == null) {
                String msg = plugin.getMessages().getString("player_no_data", "No data for player");
                // The reply is handed to runTask instead of being sent straight from the future's
                // callback, which may not be running on the server's main thread.
                Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(MiniMessageUtil.parse(msg.replace("{player}", args[1]))));
                return;
            }
            // The linked-account lookup starts only once a record exists, so a player without data
            // gets just the no-data message.
            CompletableFuture<List<UUID>> linkedFuture = plugin.getStorageManager().getLinkedAccounts(targetUuid);
            linkedFuture.thenAccept(linked -> {
                // Risk level thresholds: >= 0.85 high, >= 0.7 medium, otherwise low
                String riskStr = switch (record.riskScore() >= 0.85 ? "HIGH" : record.riskScore() >= 0.7 ? "MEDIUM" : "LOW") {
                    // The ternary picks the label and the switch adds colour and the score to two
                    // decimals; a score of 0.72 fails 0.85, passes 0.7 and becomes "<gold>MEDIUM
                    // (0.72)".
                    case "HIGH" -> "<red>HIGH (" + String.format("%.2f", record.riskScore()) + ")";
                    case "MEDIUM" -> "<gold>MEDIUM (" + String.format("%.2f", record.riskScore()) + ")";
                    default -> "<yellow>LOW (" + String.format("%.2f", record.riskScore()) + ")";
                };
                // Linked UUIDs whose offline player has no known name are dropped, so the Links
                // line can show fewer names than there are links.
                List<String> linkedNames = linked.stream()
                        .map(uuid -> Bukkit.getOfflinePlayer(uuid).getName())
                        .filter(Objects::nonNull)
                        .toList();
                // Placeholders are filled by position: the name as typed, then the IP count and
                // the comma-joined IPs, logins, formatted playtime, the coloured risk, linked
                // names, the flag colour, and the notes or "None" when they are null.
                String msg = """
                        <gray>=== Inspecting %s ===
                        <gray>IPs (%d): <yellow>%s</yellow>
                        <gray>Total logins: %d | Total playtime: %s
                        <gray>Risk: %s
                        <gray>Links: <yellow>%s</yellow>
                        <gray>Flagged: %s
                        <gray>Notes: %s
                        """.formatted(
                        args[1], record.knownIps().size(), String.join(", ", record.knownIps()),
                        record.totalLogins(), TimeUtil.formatDuration(record.totalPlaytime()),
                        riskStr, String.join(", ", linkedNames), record.flagged() ? "<red>true" : "<green>false",
                        record.notes() != null ? record.notes() : "None"
                );
                Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(MiniMessageUtil.parse(msg)));
            });
        });
        // Returns at once; the reply arrives later from the scheduled task once both lookups
        // complete.
        return true;
    }

    /**
     * Lists the player's latest sessions from storage, newest first: start time, IP and length,
     * or that the session is still open.
     */
    private boolean handleHistory(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(MiniMessageUtil.parse("<yellow>Usage: /altadmin history <player></yellow>"));
            return true;
        }
        UUID targetUuid = Bukkit.getOfflinePlayer(args[1]).getUniqueId();
        plugin.getStorageManager().getSessions(List.of(targetUuid), Instant.EPOCH).thenAccept(sessions -> {
            List<String> lines = new ArrayList<>();
            lines.add(plugin.getMessages().getString(sessions.isEmpty() ? "player_no_data" : "history_header", "History of {player}")
                    .replace("{player}", args[1]));
            for (int i = sessions.size() - 1; i >= Math.max(0, sessions.size() - 10); i--) {
                StorageManager.Session session = sessions.get(i);
                String length = session.end() == null ? plugin.getMessages().getString("history_open", "still open")
                        : TimeUtil.formatDuration((int) Duration.between(session.start(), session.end()).toSeconds());
                lines.add(plugin.getMessages().getString("history_entry", "{start} {ip} {length}")
                        .replace("{start}", session.start().truncatedTo(ChronoUnit.SECONDS).toString())
                        .replace("{ip}", session.ip()).replace("{length}", length));
            }
            Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(MiniMessageUtil.parse(String.join("\n", lines))));
        });
        return true;
    }

    private boolean handleLink(CommandSender sender, String[] args) {
        if (!sender.hasPermission("obrelio.admin.link")) {
            sender.sendMessage(MiniMessageUtil.parse(plugin.getMessages().getString("no_permission")));
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage(MiniMessageUtil.parse("<yellow>Usage: /altadmin link <player1> <player2> [reason]</yellow>"));
            return true;
        }
        OfflinePlayer p1 = Bukkit.getOfflinePlayer(args[1]);
        OfflinePlayer p2 = Bukkit.getOfflinePlayer(args[2]);
        // Words after the second name are joined with single spaces into the reason, which
        // defaults to "manual"; the stored link always gets source "manual" and confidence 1.0,
        // and the reason is only put into the reply.
        String reason = args.length > 3 ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : "manual";
        plugin.getStorageManager().saveAltLink(p1.getUniqueId(), p2.getUniqueId(), "manual", 1.0);
        sender.sendMessage(MiniMessageUtil.parse(plugin.getMessages().getString("link_created", "Linked players")
                .replace("{player1}", args[1]).replace("{player2}", args[2]).replace("{reason}", reason)));
        return true;
    }

    private boolean handleUnlink(CommandSender sender, String[] args) {
        // Unlinking is gated by the same node as linking.
        if (!sender.hasPermission("obrelio.admin.link")) {
            sender.sendMessage(MiniMessageUtil.parse(plugin.getMessages().getString("no_permission")));
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage(MiniMessageUtil.parse("<yellow>Usage: /altadmin unlink <player1> <player2></yellow>"));
            return true;
        }
        OfflinePlayer p1 = Bukkit.getOfflinePlayer(args[1]);
        OfflinePlayer p2 = Bukkit.getOfflinePlayer(args[2]);
        // The two UUIDs are passed in the order the names were typed.
        plugin.getStorageManager().removeLink(p1.getUniqueId(), p2.getUniqueId());
        sender.sendMessage(MiniMessageUtil.parse(plugin.getMessages().getString("link_removed", "Removed link")
                .replace("{player1}", args[1]).replace("{player2}", args[2])));
        return true;
    }

    /**
     * Only the base admin permission is needed here, as for unwhitelist, confirm and note.
     */
    private boolean handleWhitelist(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(MiniMessageUtil.parse("<yellow>Usage: /altadmin whitelist <player></yellow>"));
            return true;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        plugin.getStorageManager().addToWhitelist(target.getUniqueId());
        AltWhitelistEvent event = new AltWhitelistEvent(target.getUniqueId(), sender);
        // callEvent runs listeners synchronously, so the event is dispatched before the
        // confirmation is sent; it carries the UUID and the sender who issued the command.
        Bukkit.getPluginManager().callEvent(event);
        sender.sendMessage(MiniMessageUtil.parse(plugin.getMessages().getString("whitelist_added", "Whitelisted")
                .replace("{player}", args[1])));
        return true;
    }

    private boolean handleUnwhitelist(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(MiniMessageUtil.parse("<yellow>Usage: /altadmin unwhitelist <player></yellow>"));
            return true;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        plugin.getStorageManager().removeFromWhitelist(target.getUniqueId());
        sender.sendMessage(MiniMessageUtil.parse(plugin.getMessages().getString("whitelist_removed", "Removed from whitelist")
                .replace("{player}", args[1])));
        return true;
    }

    private boolean handleConfirm(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(MiniMessageUtil.parse("<yellow>Usage: /altadmin confirm <player></yellow>"));
            return true;
        }
        // confirm a pending link by target player
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        plugin.getStorageManager().confirmLink(target.getUniqueId(), target.getUniqueId());
        AltLinkConfirmedEvent event = new AltLinkConfirmedEvent(target.getUniqueId(), sender);
        Bukkit.getPluginManager().callEvent(event);
        sender.sendMessage(MiniMessageUtil.parse("<green>Confirmed link for " + args[1] + "</green>"));
        return true;
    }

    private boolean handleNote(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(MiniMessageUtil.parse("<yellow>Usage: /altadmin note <player> <text></yellow>"));
            return true;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        // Everything after the player name becomes the note; "note Steve uses vpn" stores "uses
        // vpn".
        String note = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        plugin.getStorageManager().addNote(target.getUniqueId(), note);
        sender.sendMessage(MiniMessageUtil.parse(plugin.getMessages().getString("note_added", "Note added")
                .replace("{player}", args[1]).replace("{note}", note)));
        return true;
    }

    private boolean handleBan(CommandSender sender, String[] args) {
        if (!sender.hasPermission("obrelio.admin.ban")) {
            sender.sendMessage(MiniMessageUtil.parse(plugin.getMessages().getString("no_permission")));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(MiniMessageUtil.parse("<yellow>Usage: /altadmin ban <player> [reason]</yellow>"));
            return true;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        // The reason defaults to "Banned" when nothing follows the name; the OfflinePlayer itself,
        // not its UUID, goes to banWithAlts.
        String reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "Banned";
        plugin.getBanLinkManager().banWithAlts(target, reason);
        sender.sendMessage(MiniMessageUtil.parse("<green>Banned " + args[1] + "</green>"));
        return true;
    }

    private boolean handlePurge(CommandSender sender, String[] args) {
        if (!sender.hasPermission("obrelio.admin.purge")) {
            sender.sendMessage(MiniMessageUtil.parse(plugin.getMessages().getString("no_permission")));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(MiniMessageUtil.parse("<yellow>Usage: /altadmin purge <player></yellow>"));
            return true;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        plugin.getStorageManager().purgePlayer(target.getUniqueId());
        sender.sendMessage(MiniMessageUtil.parse(plugin.getMessages().getString("purge_success", "Purged")
                .replace("{player}", args[1])));
        return true;
    }

    private boolean handleStats(CommandSender sender) {
        // Stats arrive as a list of maps; each known key overwrites its counter, so the last map
        // holding a key wins and an absent key leaves 0.
        plugin.getStorageManager().getDetectionStats().thenAccept(stats -> {
            int links = 0, autobans = 0, flagged = 0;
            for (Map<String, Object> stat : stats) {
                // The cast unboxes the value as an Integer; a value of any other boxed type would
                // throw ClassCastException inside the callback.
                if (stat.containsKey("total_links")) links = (int) stat.get("total_links");
                if (stat.containsKey("auto_bans")) autobans = (int) stat.get("auto_bans");
                if (stat.containsKey("flagged")) flagged = (int) stat.get("flagged");
            }
            String msg = plugin.getMessages().getString("stats_body", "Stats: links={links}, autobans={autobans}, flagged={flagged}")
                    .replace("{links}", String.valueOf(links))
                    .replace("{autobans}", String.valueOf(autobans))
                    .replace("{flagged}", String.valueOf(flagged));
            Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(MiniMessageUtil.parse(msg)));
        });
        return true;
    }

    private boolean handleReload(CommandSender sender) {
        // The config and messages are both reloaded before the reply text is read, so the reply
        // uses the freshly loaded reload_success entry.
        plugin.reloadConfig();
        plugin.reloadMessages();
        sender.sendMessage(MiniMessageUtil.parse(plugin.getMessages().getString("reload_success")));
        return true;
    }

    private boolean handleExport(CommandSender sender, String[] args) {
        if (!sender.hasPermission("obrelio.admin.export")) {
            sender.sendMessage(MiniMessageUtil.parse(plugin.getMessages().getString("no_permission")));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(MiniMessageUtil.parse("<yellow>Usage: /altadmin export <player></yellow>"));
            return true;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        UUID targetUuid = target.getUniqueId();
        CompletableFuture<Map<String, Object>> exportFuture = plugin.getStorageManager().getPlayerExportData(targetUuid);
        exportFuture.thenAccept(data -> {
            try {
                // Files go into an exports folder under the plugin's data folder, which is created
                // on first use.
                File exportDir = new File(plugin.getDataFolder(), "exports");
                if (!exportDir.exists()) exportDir.mkdirs();
                // The name is the target UUID, an underscore and the current Unix time in seconds
                // plus ".json", so exports of one player made in different seconds do not
                // overwrite each other.
                String filename = targetUuid.toString() + "_" + Instant.now().getEpochSecond() + ".json";
                File exportFile = new File(exportDir, filename);
                // Simple JSON dump
                String json = toJson(data);
                try (FileWriter writer = new FileWriter(exportFile)) {
                    writer.write(json);
                }
                Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(MiniMessageUtil.parse(plugin.getMessages().getString("export_success", "Exported to {file}")
                        .replace("{player}", args[1]).replace("{file}", filename))));
            } catch (IOException e) {
                // On failure only the server log records it; the sender receives no reply.
                plugin.getLogger().severe("Export failed: " + e.getMessage());
            }
        });
        return true;
    }

    /**
     * Writes a value as JSON: a map as an object, a list as an array, a number, a boolean or null
     * as it is, and anything else as a quoted string with its backslashes and quotes escaped.
     */
    private String toJson(Object value) {
        if (value instanceof Map<?, ?> map) {
            return map.entrySet().stream().map(entry -> toJson(String.valueOf(entry.getKey())) + ": " + toJson(entry.getValue()))
                    .collect(Collectors.joining(",\n  ", "{\n  ", "\n}"));
        }
        if (value instanceof List<?> list) {
            return list.stream().map(this::toJson).collect(Collectors.joining(", ", "[", "]"));
        }
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // At the first argument all thirteen subcommand names are offered unfiltered.
            return List.of("inspect", "history", "link", "unlink", "whitelist", "unwhitelist", "confirm", "note", "ban", "purge", "stats", "reload", "export");
        }
        if (args.length >= 2) {
            String sub = args[0].toLowerCase();
            // For single-player subcommands, online names are matched case-insensitively against
            // the second argument, whatever position is being completed.
            if (sub.equals("inspect") || sub.equals("history") || sub.equals("whitelist") || sub.equals("unwhitelist") ||
                sub.equals("confirm") || sub.equals("note") || sub.equals("ban") || sub.equals("purge") || sub.equals("export")) {
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                        .toList();
            }
            if (sub.equals("link") || sub.equals("unlink")) {
                // link and unlink match the last argument being typed, so both player slots
                // complete.
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(name -> name.toLowerCase().startsWith(args[args.length-1].toLowerCase()))
                        .toList();
            }
        }
        return List.of();
    }
}
