/*
 * Turns chunk loads into delayed NPC reloads. For each entry that opts into chunk-load reloads, it
 * checks whether the NPC's spawned entity stands in the loaded chunk, and it schedules a reload
 * for every match after a configured tick delay. A per-chunk timestamp throttles repeats, and it
 * is stamped only when the chunk matched an NPC.
 */
package fr.nornevia.bmnpcforcereload;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;

public final class ChunkMonitor {
    private final BMNpcForceReloadPlugin plugin;
    private final Map<String, Long> cooldown = new ConcurrentHashMap<>();

    public ChunkMonitor(BMNpcForceReloadPlugin plugin) { this.plugin = plugin; }

    public void onLoad(Chunk chunk) {
        if (!plugin.getConfig().getBoolean("chunk-monitor.enabled", true)) return;
        String key = chunk.getWorld().getUID() + ":" + chunk.getX() + ":" + chunk.getZ();
        long now = System.currentTimeMillis();
        long cooldownMillis = plugin.getConfig().getLong("chunk-monitor.cooldown-seconds", 10L) * 1000L;
        // With the default 10 seconds, a chunk stamped at 1000 ms ignores loads until 11000 ms,
        // and an unseen chunk compares against 0.
        if (now - cooldown.getOrDefault(key, 0L) < cooldownMillis) return;
        List<NpcEntry> hit = new ArrayList<>();
        for (NpcEntry e : plugin.reloadService().entries()) {
            if (!e.onChunkLoad()) continue;
            CitizensBridge.Inspection inspection = plugin.citizens().inspect(e.npcId());
            // Shifting block coordinates right by 4 floors them to chunk coordinates, so block X
            // -17 lands in chunk -2.
            if (inspection.location() != null && inspection.location().getWorld() == chunk.getWorld()
                    && inspection.location().getBlockX() >> 4 == chunk.getX()
                    && inspection.location().getBlockZ() >> 4 == chunk.getZ()) hit.add(e);
        }
        if (hit.isEmpty()) return;
        cooldown.put(key, now);
        long delayTicks = plugin.getConfig().getLong("chunk-monitor.delay-ticks", 20L);
        for (NpcEntry e : hit) plugin.scheduler().later(() -> plugin.reloadService().enqueueNpc(e.npcId(), ReloadService.Trigger.CHUNK_LOAD, null), delayTicks);
    }
}
