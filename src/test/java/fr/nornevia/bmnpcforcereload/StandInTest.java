package fr.nornevia.bmnpcforcereload;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Boots the stand-in server of stubs/ in a temporary folder with the shaded plug-in jar in plugins/,
 * as the README's start commands do; lines go to its console, ticks are advanced by hand.
 */
abstract class StandInTest {
    /** NPC 1 is spawned in chunk (0,-1) with a "knight" metadata model; NPC 2 is not spawned. */
    static final String SAVES = """
            npc:
              '1': {name: Knight, spawned: true, location: {world: world, x: 10.5, y: 64, z: -3.5}, metadata: {model: knight}}
              '2': {name: Shop Keeper, spawned: false}
            """;
    @TempDir Path dir;
    Server server;
    BMNpcForceReloadPlugin plugin;

    /** The bundled config.yml without stats nor update checks, so that nothing leaves this machine. */
    static String quietConfig() throws Exception {
        return new String(StandInTest.class.getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8).replace("stats: true", "stats: false").replace("  enabled: true\n  url", "  enabled: false\n  url");
    }
    void boot() throws Exception { boot(SAVES, quietConfig()); }
    void boot(String saves, String config) throws Exception {
        Files.createDirectories(dir.resolve("plugins/Citizens"));
        Files.writeString(dir.resolve("plugins/Citizens/saves.yml"), saves);
        Files.copy(Path.of(System.getProperty("plugin.jar")), dir.resolve("plugins/BMNpcForceReload-3.1.0.jar"));
        if (config != null) {
            Files.createDirectories(dir.resolve("plugins/BMNpcForceReload"));
            Files.writeString(dir.resolve("plugins/BMNpcForceReload/config.yml"), config);
        }
        server = new Server(dir.toFile());
        server.start();
        plugin = (BMNpcForceReloadPlugin) server.pluginManager.getPlugin("BMNpcForceReload");
    }
    @AfterEach void stop() { if (server != null) server.stop(); }

    /** Types a line at the console and returns what the console received meanwhile. */
    String console(String line) { int n = server.console.received.size(); server.console(line); return String.join("\n", server.console.received.subList(n, server.console.received.size())); }
    /** Advances the ticks and returns what the console received meanwhile. */
    String tick(int ticks) { int n = server.console.received.size(); server.tick(ticks); return String.join("\n", server.console.received.subList(n, server.console.received.size())); }
    void set(String path, Object value) { plugin.getConfig().set(path, value); plugin.saveConfig(); }
    NPC npc(int id) { return CitizensAPI.getNPCRegistry().getById(id); }
    Path data(String file) { return dir.resolve("plugins/BMNpcForceReload/" + file); }
    /** Rows of data.db, columns joined by "|". */
    List<String> rows(String sql) throws Exception {
        List<String> out = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + data("data.db")); ResultSet r = c.createStatement().executeQuery(sql)) {
            while (r.next()) { List<String> row = new ArrayList<>(); for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) row.add(r.getString(i)); out.add(String.join("|", row)); }
        }
        return out;
    }
}
