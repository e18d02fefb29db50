// Stand-in for a Paper server (one main thread, no network): run from a server folder, it creates
// the world "world", enables the stand-ins Citizens, BetterModel and PlaceholderAPI, then each jar of
// plugins/. Each console line fires ServerCommandEvent and is then dispatched as the console; what a
// sender receives is printed with who received it. Its own console commands stand for what players
// and the world do: op, player, click, world, chunk, enable, tab, stop. Tests drive the same server
// in-process and advance ticks by hand.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import net.citizensnpcs.Citizens;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    public static final String MINECRAFT_VERSION = "1.21.4";
    public final String ip = "";
    /**
     * Fixed values; no server.properties is read, unlike a real server.
     */
    public final int port = 25565, maxPlayers = 20;
    public final File pluginsFolder;
    public final PluginManager pluginManager = new PluginManager();
    public final GlobalRegionScheduler scheduler = new GlobalRegionScheduler();
    public final RegionScheduler regions = new RegionScheduler(scheduler);
    public final Map<String, Player> players = new ConcurrentHashMap<>();
    public final List<String> output = new CopyOnWriteArrayList<>();
    public final Console console = new Console();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    /** The console: it has every permission and keeps what it receives. */
    public class Console implements CommandSender {
        public final List<String> received = new CopyOnWriteArrayList<>();
        public String getName() { return "CONSOLE"; }
        public boolean hasPermission(String permission) { return true; }
        public void sendMessage(Component message) { received.add(print(getName(), message)); }
    }

    public Server(File folder) { pluginsFolder = new File(folder, "plugins"); Bukkit.server = this; }
    public String getName() { return "StandIn"; }

    public static void log(String line) { System.out.println(line); Bukkit.server.output.add(line); }
    /** Prints a message as plain text after the name of who received it, and returns the text. */
    public static String print(String to, Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        log(to + "> " + text);
        return text;
    }

    public World world(String name) { return worlds.computeIfAbsent(name, World::new); }
    /**
     * An unknown name creates a player at world 0.5, 64, 0.5 on first use, and no join event is
     * fired.
     */
    public Player player(String name) { return players.computeIfAbsent(name, n -> new Player(n, new Location(world("world"), 0.5, 64, 0.5))); }
    public PluginCommand getCommand(String label) { return commands.get(label.toLowerCase()); }

    public void start() throws Exception {
        world("world").getChunkAt(0, 0).load();
        load(new Citizens(), new PluginDescriptionFile("name: Citizens\nversion: 2.0-standin\ncommands: {npc: {}, citizens: {}}"), null);
        load(new kr.toxicity.model.api.BetterModel(), new PluginDescriptionFile("name: BetterModel\nversion: 1.0-standin"), null);
        load(new PlaceholderAPIPlugin(), new PluginDescriptionFile("name: PlaceholderAPI\nversion: 2.11-standin\ncommands: {papi: {}}"), null);
        File[] jars = pluginsFolder.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                PluginDescriptionFile d;
                try (JarFile j = new JarFile(jar)) { d = new PluginDescriptionFile(new String(j.getInputStream(j.getEntry("plugin.yml")).readAllBytes(), StandardCharsets.UTF_8)); }
                ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
                load((JavaPlugin) Class.forName(d.getMain(), true, loader).getDeclaredConstructor().newInstance(), d, jar);
            }
        }
        log("Done! The stand-in server runs " + pluginManager.getPlugins().size() + " plug-ins.");
    }
    private void load(JavaPlugin plugin, PluginDescriptionFile d, File jar) {
        // Each plug-in is enabled right after it loads, in the order start() gives (the built-in
        // ones, then jars by file name); Paper orders plug-ins by depend and softdepend, which
        // this ignores.
        plugin.init(this, d, new File(pluginsFolder, d.getName()), jar);
        if (d.getCommands() != null) for (String name : d.getCommands().getKeys(false)) {
            PluginCommand c = new PluginCommand(name, plugin);
            // A later plug-in's label or alias replaces an earlier one, and no plugin:label form
            // is registered, unlike Bukkit, which keeps the first and adds the prefixed label.
            commands.put(name.toLowerCase(), c);
            Object aliases = d.getCommands().get(name + ".aliases");
            if (aliases instanceof List<?> l) l.forEach(a -> commands.put(String.valueOf(a).toLowerCase(), c));
        }
        pluginManager.add(plugin);
        pluginManager.enablePlugin(plugin);
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split(" ");
        PluginCommand c = getCommand(parts[0]);
        if (c == null) return false;
        // No permission declared in plugin.yml is checked before the executor runs.
        c.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand c = getCommand(parts[0]);
        return c == null ? List.of() : c.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** A line typed at the console. */
    public void console(String line) {
        ServerCommandEvent event = new ServerCommandEvent(console, line);
        pluginManager.callEvent(event);
        if (event.isCancelled() || line.isBlank()) return;
        String[] a = line.trim().split(" +");
        switch (a[0].toLowerCase()) {
            case "stop" -> stop();
            case "op" -> { player(a[1]).op = true; log("Made " + a[1] + " a server operator"); }
            case "player" -> chat(player(a[1]), line.trim().split(" +", 3)[2]);
            case "click" -> pluginManager.callEvent(new InventoryClickEvent(player(a[1]).getOpenInventory(), Integer.parseInt(a[2]), a.length > 3 && a[3].equalsIgnoreCase("right")));
            case "world" -> pluginManager.callEvent(new WorldLoadEvent(world(a[1])));
            case "chunk" -> { Chunk c = world(a[1]).getChunkAt(Integer.parseInt(a[2]), Integer.parseInt(a[3])); c.load(); pluginManager.callEvent(new ChunkLoadEvent(c)); }
            case "enable" -> { JavaPlugin p = (JavaPlugin) pluginManager.getPlugin(a[1]); pluginManager.disablePlugin(p); pluginManager.enablePlugin(p); }
            case "tab" -> log(String.join(", ", tabComplete(console, line.substring(4))));
            default -> { if (!dispatchCommand(console, line)) log("Unknown command. Type \"help\" for help."); }
        }
    }
    /** A line typed by a player: a /command fires PlayerCommandPreprocessEvent, then runs as the player. */
    public void chat(Player player, String line) {
        // Plain chat is only logged; no chat event is fired, unlike Paper.
        if (!line.startsWith("/")) { log("<" + player.getName() + "> " + line); return; }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && !dispatchCommand(player, line.substring(1))) player.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
    }

    public void tick(int ticks) { for (int i = 0; i < ticks; i++) scheduler.tick(); }
    public void stop() {
        if (!running) return;
        running = false;
        List<JavaPlugin> all = pluginManager.getPlugins();
        // Jar plug-ins, whose plugin.yml names a main class, go first in load order, then the
        // built-in ones; Paper disables plug-ins in reverse load order.
        for (JavaPlugin p : all) if (p.getDescription().getMain() != null) pluginManager.disablePlugin(p);
        for (JavaPlugin p : all) pluginManager.disablePlugin(p);
        log("Stopped.");
    }

    /** Runs from the server folder: 20 ticks a second, console lines handed to the main thread. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) { String l = line; server.scheduler.execute(null, () -> server.console(l)); }
            } catch (Exception ignored) {}
            server.scheduler.execute(null, server::stop);
        });
        reader.setDaemon(true);
        reader.start();
        while (server.running) { server.scheduler.tick(); Thread.sleep(50); }
        System.exit(0);
    }
}
