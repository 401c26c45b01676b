// Stand-in for the Paper server: its players, bans, plug-ins and schedulers. It remembers the
// players who joined, and its bans, in files in its own folder.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final AsyncScheduler asyncScheduler = new AsyncScheduler();
    private final Properties knownPlayers = new Properties();
    private final Map<UUID, Player> online = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final List<PluginDescriptionFile> descriptions = new CopyOnWriteArrayList<>();
    private final Map<BanList.Type, BanList> banLists;
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            out.println(plain(message));
        }
    };

    public Server(File folder, PrintStream out) throws IOException {
        this.folder = folder;
        this.out = out;
        File players = new File(folder, "players.properties");
        if (players.exists()) {
            try (Reader in = Files.newBufferedReader(players.toPath())) {
                knownPlayers.load(in);
            }
        }
        banLists = Map.of(BanList.Type.NAME, new BanList(new File(folder, "banned-names.properties")),
            BanList.Type.PROFILE, new BanList(new File(folder, "banned-profiles.properties")));
    }

    private static String plain(Component message) {
        return PlainTextComponentSerializer.plainText().serialize(message);
    }

    public File getFolder() {
        return folder;
    }

    public PrintStream getOut() {
        return out;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public AsyncScheduler getAsyncScheduler() {
        return asyncScheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public BanList getBanList(BanList.Type type) {
        return banLists.get(type);
    }

    public void addPermissions(PluginDescriptionFile description) {
        descriptions.add(description);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot copy, where Bukkit returns a view of the players online.
        return List.copyOf(online.values());
    }

    public Player getPlayer(UUID uuid) {
        return online.get(uuid);
    }

    public Player getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player player = online.get(uuid);
        return player != null ? player : new ServerPlayer(uuid, knownPlayers.getProperty(uuid.toString()), null);
    }

    /** A known player by name, whatever its case; else the offline-mode UUID of the name. */
    public OfflinePlayer getOfflinePlayer(String name) {
        for (String uuid : knownPlayers.stringPropertyNames()) {
            if (knownPlayers.getProperty(uuid).equalsIgnoreCase(name)) {
                return getOfflinePlayer(UUID.fromString(uuid));
            }
        }
        // No profile lookup is ever made, so an unknown name gets its offline-mode UUID even where
        // Paper in online mode would look the name up.
        return new ServerPlayer(offlineUuid(name), name, null);
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void op(String name) {
        ops.add(name.toLowerCase(Locale.ROOT));
        out.println("Made " + name + " a server operator");
    }

    /** A player connects; a banned one is refused, as a server does. */
    public void join(String name, String ip, UUID uuid) throws IOException {
        if (!ip.matches("[0-9a-fA-F.:]+")) {
            throw new IllegalArgumentException("not an IP address: " + ip);
        }
        uuid = uuid != null ? uuid : offlineUuid(name);
        for (String target : List.of(name, uuid.toString())) {
            for (BanList list : banLists.values()) {
                if (list.isBanned(target)) {
                    out.println(name + " was refused: " + list.getReason(target));
                    return;
                }
            }
        }
        ServerPlayer player = new ServerPlayer(uuid, name, new InetSocketAddress(InetAddress.getByName(ip), 25565));
        online.put(uuid, player);
        out.println(name + " joined the game");
        // Only the join event is fired; Paper calls pre-login and login events first, and a
        // plug-in could refuse the player in those.
        pluginManager.callEvent(new PlayerJoinEvent(player));
        knownPlayers.setProperty(uuid.toString(), name);
        try (Writer writer = Files.newBufferedWriter(new File(folder, "players.properties").toPath())) {
            knownPlayers.store(writer, "Players who joined the stand-in server");
        }
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        out.println(player.getName() + " left the game");
    }

    private final class ServerPlayer implements Player {
        private final UUID uuid;
        private final String name;
        private final InetSocketAddress address;

        ServerPlayer(UUID uuid, String name, InetSocketAddress address) {
            this.uuid = uuid;
            this.name = name;
            this.address = address;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPlayedBefore() {
            return knownPlayers.containsKey(uuid.toString());
        }

        @Override
        public boolean isOnline() {
            return online.containsKey(uuid);
        }

        @Override
        public boolean isBanned() {
            BanList profiles = banLists.get(BanList.Type.PROFILE);
            return profiles.isBanned(uuid.toString()) || name != null && profiles.isBanned(name);
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public void kick() {
            // No PlayerKickEvent is fired and no reason is shown, while on Paper a kick calls that
            // event first and a plug-in may cancel it.
            out.println(name + " was kicked");
            quit(this);
        }

        @Override
        public boolean hasPermission(String permission) {
            // An operator holds every permission here, even one that defaults to false, which
            // Bukkit denies to operators; other players get only the permissions that plugin.yml
            // defaults to true.
            return ops.contains(name.toLowerCase(Locale.ROOT))
                || descriptions.stream().anyMatch(d -> "true".equals(d.getPermissionDefault(permission)));
        }

        @Override
        public void sendMessage(Component message) {
            out.println("[" + name + "] " + plain(message));
        }
    }
}
