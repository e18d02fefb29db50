/*
 * Periodically posts a JSON heartbeat describing the server and this plugin to a statistics
 * endpoint, unless config key stats is false. start() resolves a persistent random server id, then
 * schedules sendHeartbeatSafely. The requestRunning flag allows only one HTTP request in flight:
 * it is set before sending and cleared when the async call completes or fails to start. stop()
 * cancels the schedule and clears that flag, and start() calls it first so a restart never leaves
 * two schedules.
 */
package fr.nornevia.bmnpcforcereload;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;

/** Envoie périodiquement un heartbeat si les statistiques sont activées. */
public final class PluginStats {
    private static final String API_URL = "https://stats.example/api/v1/servers/heartbeat";
    /**
     * The first heartbeat comes after 200 ticks, then one every 1200 ticks. At 20 ticks per second
     * that is 10 seconds, then once a minute.
     */
    private static final long INITIAL_DELAY_TICKS = 200L;
    private static final long INTERVAL_TICKS = 1200L;

    private final BMNpcForceReloadPlugin plugin;
    private final Gson gson = new Gson();
    /**
     * True while a request is pending. The compareAndSet call drops any tick that arrives during
     * that time.
     */
    private final AtomicBoolean requestRunning = new AtomicBoolean(false);
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Holds the handle returned by the scheduler; it is null when nothing is scheduled.
     */
    private Object task;
    private String serverId;

    public PluginStats(BMNpcForceReloadPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        stop();
        if (!plugin.getConfig().getBoolean("stats", true)) {
            plugin.getLogger().info("Statistiques désactivées dans config.yml.");
            return;
        }

        serverId = loadOrCreateServerId();
        task = plugin.scheduler().repeat(this::sendHeartbeatSafely, INITIAL_DELAY_TICKS, INTERVAL_TICKS);
    }

    public void stop() {
        plugin.scheduler().cancel(task);
        task = null;
        requestRunning.set(false);
    }

    private void sendHeartbeatSafely() {
        // Skips this tick if the previous request has not completed. A synchronous exception from
        // building or sending releases the flag here, because whenComplete would never run in that
        // case.
        if (!requestRunning.compareAndSet(false, true)) return;
        try {
            sendHeartbeat();
        } catch (Exception exception) {
            requestRunning.set(false);
            plugin.getLogger().fine("Impossible d'envoyer les statistiques : " + exception.getMessage());
        }
    }

    private void sendHeartbeat() {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("server_id", serverId);
        payload.put("plugin", plugin.getName());
        payload.put("plugin_version", plugin.getDescription().getVersion());
        payload.put("server_name", Bukkit.getServer().getName());
        payload.put("configured_host", Bukkit.getIp());
        payload.put("port", Bukkit.getPort());
        payload.put("minecraft_version", Bukkit.getMinecraftVersion());
        payload.put("software", Bukkit.getName());
        payload.put("players_online", Bukkit.getOnlinePlayers().size());
        payload.put("players_max", Bukkit.getMaxPlayers());

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(API_URL))
                .timeout(Duration.ofSeconds(12))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("User-Agent", userAgent())
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(payload)))
                .build();

        // The call is asynchronous, so the scheduler thread is not held during the request. The
        // response body is discarded; only the status code is used.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .whenComplete((response, error) -> {
                    // The flag is cleared first so that an error or a non-2xx response still lets
                    // the next tick send.
                    requestRunning.set(false);
                    if (error != null) {
                        plugin.getLogger().fine("API de statistiques inaccessible : " + error.getMessage());
                        return;
                    }
                    // A status outside 200-299 is only logged at fine level; nothing is retried.
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        plugin.getLogger().fine("Réponse HTTP " + response.statusCode() + " de l'API de statistiques.");
                    }
                });
    }

    private String userAgent() {
        return "ExampleStudio/BMNpcForceReload/" + plugin.getDescription().getVersion()
                + " (https://modrinth.com/plugin/bmnpcforcereload)";
    }

    /**
     * A stored id is reused only if it parses as a UUID. An unreadable or malformed file, or a
     * failed directory creation, falls through to a new random UUID.
     */
    private String loadOrCreateServerId() {
        Path file = plugin.getDataFolder().toPath().resolve("stats-server-id.txt");
        try {
            Files.createDirectories(file.getParent());
            if (Files.exists(file)) {
                String existing = Files.readString(file, StandardCharsets.UTF_8).trim();
                UUID.fromString(existing);
                return existing;
            }
        } catch (IllegalArgumentException | IOException ignored) {
            // L'identifiant sera régénéré ci-dessous.
        }

        String generated = UUID.randomUUID().toString();
        try {
            // If this write fails, the generated id is still returned. The server then gets a new
            // id on each start until the file can be saved.
            Files.writeString(file, generated, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            plugin.getLogger().warning("Impossible d'enregistrer l'identifiant des statistiques : " + exception.getMessage());
        }
        return generated;
    }
}
