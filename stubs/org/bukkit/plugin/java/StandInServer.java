// Stand-in for a Bukkit server (see README): it loads the plugin named in plugin.yml, enables it
// and runs typed commands and runTask tasks on one main thread. It does the host's part and no more.
package org.bukkit.plugin.java;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
    private static final BlockingQueue<Runnable> MAIN_THREAD = new LinkedBlockingQueue<>();

    private final File folder;
    private final PrintStream out;
    private final Map<String, Object> description;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private final CommandSender console = message -> print("Console", message);
    private JavaPlugin plugin;
    private boolean running = true;

    public StandInServer(File folder, PrintStream out) throws IOException {
        this.folder = folder;
        this.out = out;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
    }

    /** Runs the server in the folder given, else the working directory, reading lines from standard input. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "."), System.out);
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) server.type(line);
            } catch (IOException ignored) {}
            // The end of input stops the server as "stop" does.
            server.type("stop");
        });
        reader.setDaemon(true);
        reader.start();
        server.run();
        // The plugin's HTTP worker threads would otherwise hold the JVM open for a while.
        System.exit(0);
    }

    public static void runOnMainThread(Runnable task) {
        MAIN_THREAD.add(task);
    }

    /** Hands one typed line to the main thread. */
    public void type(String line) {
        runOnMainThread(() -> handle(line.trim()));
    }

    /** Enables the plugin, then runs typed lines and tasks in order until "stop". */
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        String name = (String) description.get("name");
        Map<String, Object> declared = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        declared.keySet().forEach(command -> commands.put(command, new PluginCommand()));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, "plugins/" + name), commands);
        plugin.setEnabled(true);
        out.println("Done. Type \"<player> /<command>\", \"/<command>\", \"op <player>\" or \"stop\".");
        while (running) MAIN_THREAD.take().run();
    }

    private void handle(String line) {
        String[] words = line.split("\\s+");
        if (line.equals("stop")) {
            plugin.setEnabled(false);
            running = false;
        } else if (words.length == 2 && words[0].equals("op") && !words[1].startsWith("/")) {
            players.computeIfAbsent(words[1], StandInPlayer::new).op = true;
        } else if (!line.isEmpty()) {
            // A line that starts with a command is the console's; otherwise its first word names a player.
            int at = line.startsWith("/") ? 0 : 1;
            CommandSender sender = at == 0 ? console : players.computeIfAbsent(words[0], StandInPlayer::new);
            String label = words.length > at && words[at].startsWith("/") ? words[at].substring(1) : "";
            PluginCommand command = commands.get(label);
            // A command the plugin never took up, as when it turned itself off on enable, is unknown too.
            if (command == null || command.getExecutor() == null) {
                sender.sendMessage("Unknown command.");
                return;
            }
            command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, at + 1, words.length));
        }
    }

    // Colour codes are dropped, since a terminal would show them as stray characters.
    private void print(String to, String message) {
        out.println("[" + to + "] " + message.replaceAll("\u00A7.", ""));
    }

    private final class StandInPlayer extends Player.Spigot implements Player {
        private final String name;
        private boolean op;

        StandInPlayer(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        // Ops hold every permission; others hold those that plugin.yml gives everyone by default.
        @Override
        @SuppressWarnings("unchecked")
        public boolean hasPermission(String permission) {
            Map<String, Map<String, Object>> declared =
                    (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
            return op || Boolean.TRUE.equals(declared.getOrDefault(permission, Map.of()).get("default"));
        }

        @Override
        public Player.Spigot spigot() {
            return this;
        }

        @Override
        public void sendMessage(String message) {
            print(name, message);
        }

        // A clickable text is printed with the link it opens.
        @Override
        public void sendMessage(BaseComponent component) {
            ClickEvent click = component.getClickEvent();
            print(name, component.toPlainText() + (click == null ? "" : "  (link: " + click.getValue() + ")"));
        }
    }
}
