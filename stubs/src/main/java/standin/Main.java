// Stand-in for the Paper server's console: loads a plug-in as a server does, then reads console lines
// (join, quit, op, as, tab, stop, or a plug-in command run as the console).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main {
    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();

    public Main(File folder, PrintStream out) throws Exception {
        server = new Server(folder, out);
        Bukkit.setServer(server);
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** Loads a plug-in from its jar, or a folder of its classes, and enables it on the main thread. */
    public JavaPlugin load(File location) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {location.toURI().toURL()}, Main.class.getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(YamlConfiguration.load(in));
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(server.getFolder(), "plugins/" + description.getName()));
        server.getPluginManager().addPlugin(plugin);
        server.addPermissions(description);
        plugins.add(plugin);
        // Unlike a Paper server, onLoad is never called before onEnable.
        server.getScheduler().runAndWait(() -> {
            plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
            plugin.onEnable();
        });
        return plugin;
    }

    /** Runs one console line on the main thread and returns once it is done. */
    public void line(String line) throws Exception {
        server.getScheduler().runAndWait(() -> {
            try {
                handle(line.stripLeading());
            } catch (ArrayIndexOutOfBoundsException e) {
                server.getOut().println("Missing argument. Lines: join <name> <ip> [uuid], quit <name>, op <name>, "
                    + "as <name> <command line>, tab <command line>, stop, or a command");
            } catch (Exception e) {
                server.getOut().println("Could not run '" + line + "': " + e);
            }
        });
    }

    private void handle(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        switch (words[0]) {
            case "" -> { }
            case "join" -> server.join(words[1], words[2], words.length > 3 ? UUID.fromString(words[3]) : null);
            case "quit" -> server.quit(online(words[1]));
            case "op" -> server.op(words[1]);
            case "as" -> dispatch(online(words[1]), rest.substring(rest.indexOf(' ') + 1));
            case "tab" -> {
                String[] args = rest.split(" ", -1);
                server.getOut().println(command(args[0]).tabComplete(server.getConsoleSender(), args[0], Arrays.copyOfRange(args, 1, args.length)));
            }
            default -> dispatch(server.getConsoleSender(), line);
        }
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name + " is online");
        }
        return player;
    }

    private PluginCommand command(String label) {
        // Only names listed under commands in plugin.yml are found here, so aliases and
        // plugin:command labels, which Paper accepts, give an unknown-command error instead.
        return plugins.stream().map(p -> p.getCommand(label.toLowerCase())).filter(c -> c != null).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("unknown command " + label));
    }

    private void dispatch(CommandSender sender, String commandLine) {
        // Runs of whitespace are merged here, while Bukkit splits on single spaces and passes an
        // empty argument for each repeated space.
        String[] words = commandLine.trim().split("\\s+");
        command(words[0]).execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void stop() throws Exception {
        // Plug-ins are disabled in load order here, but Bukkit disables them in reverse order.
        server.getScheduler().runAndWait(() -> plugins.forEach(plugin -> {
            plugin.getLogger().info("Disabling " + plugin.getName());
            plugin.onDisable();
        }));
        server.getScheduler().shutdown();
        server.getAsyncScheduler().shutdown();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar paper-standin.jar <plug-in jar>");
            System.exit(2);
        }
        Main main = new Main(new File("."), System.out);
        main.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            main.line(line);
        }
        main.stop();
        System.exit(0);
    }
}
