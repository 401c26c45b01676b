/*
 * Shows a paged list of the accounts linked to a named player. The name is resolved through the
 * offline-player lookup, and players who have never joined and are not online are rejected. Linked
 * UUIDs come from storage asynchronously, and each entry shows a name, a risk score and a click
 * action. The reply, made of a header, up to five entries per page and a footer with the total, is
 * delivered with the scheduler's runTask. Tab completion offers online names for the first
 * argument only.
 */
package com.obrelio.commands;

import com.obrelio.ObreLio;
import com.obrelio.data.PlayerRecord;
import com.obrelio.util.MiniMessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class AltCommand implements CommandExecutor, TabCompleter {

    private final ObreLio plugin;

    public AltCommand(ObreLio plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("obrelio.command.alt")) {
            sender.sendMessage(MiniMessageUtil.parse(plugin.getMessages().getString("no_permission")));
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(MiniMessageUtil.parse("<yellow>Usage: /alt <player> [page]</yellow>"));
            return true;
        }
        String targetName = args[0];
        // A missing or non-numeric page argument leaves page 1; out-of-range pages are clamped
        // once the link count is known.
        int targetPage = 1;
        if (args.length > 1) {
            try {
                targetPage = Integer.parseInt(args[1]);
            } catch (NumberFormatException ignored) {}
        }
        // Resolve player name to UUID
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage(MiniMessageUtil.parse(plugin.getMessages().getString("player_not_found", "Player not found: {player}")
                    .replace("{player}", targetName)));
            return true;
        }
        UUID targetUuid = target.getUniqueId();
        final int finalPage = targetPage;
        CompletableFuture<List<UUID>> linkedFuture = plugin.getStorageManager().getLinkedAccounts(targetUuid);
        linkedFuture.thenAccept(linked -> {
            int pageSize = 5;
            // Ceiling division: 12 links give (12 + 4) / 5 = 3 pages, and zero links still give 1
            // page.
            int totalPages = Math.max(1, (linked.size() + pageSize - 1) / pageSize);
            // Clamps the requested page into range: 0 or -2 becomes 1, and 9 with 3 pages becomes
            // 3.
            int page = Math.max(1, Math.min(finalPage, totalPages));
            List<String> lines = new ArrayList<>();
            String header = plugin.getMessages().getString("alt_list_header", "=== Alt Accounts ===");
            lines.add(header.replace("{player}", targetName)
                    .replace("{page}", String.valueOf(page))
                    .replace("{total_pages}", String.valueOf(totalPages)));
            if (linked.isEmpty()) {
                lines.add(plugin.getMessages().getString("alt_list_empty", "No alts detected."));
            } else {
                // On page 3 of 12 links, start is 10 and end is 12, so two entries are listed.
                int start = (page - 1) * pageSize;
                int end = Math.min(start + pageSize, linked.size());
                for (int i = start; i < end; i++) {
                    UUID linkedUuid = linked.get(i);
                    OfflinePlayer linkedPlayer = Bukkit.getOfflinePlayer(linkedUuid);
                    // Falls back to the UUID text when the server knows no name.
                    String name = linkedPlayer.getName() != null ? linkedPlayer.getName() : linkedUuid.toString();
                    CompletableFuture<Double> riskFuture = plugin.getStorageManager().getPlayerRecord(linkedUuid)
                            .thenApply(opt -> opt.map(PlayerRecord::riskScore).orElse(0.0));
                    double risk = riskFuture.join();
                    String entry = plugin.getMessages().getString("alt_list_entry", "{name} - Risk: {risk}");
                    entry = entry.replace("{name}", name).replace("{risk}", String.format("%.2f", risk));
                    lines.add(entry + " <click:run_command:'/alt " + name + "'><gray>[Inspect]</gray></click>");
                }
            }
            lines.add(plugin.getMessages().getString("alt_list_footer", "Total links: {count}")
                    .replace("{count}", String.valueOf(linked.size())));
            // All lines are joined with newlines and parsed once, so the reply is a single
            // multi-line message.
            Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(MiniMessageUtil.parse(String.join("\n", lines))));
        });
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                    .toList();
        }
        return List.of();
    }
}
