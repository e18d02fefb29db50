/*
 * Copies model assignments found by Citizens detection into the plugin's npcs config section. Ids
 * already known to the reload service are skipped, or, when overwriting, get only their model and
 * enabled flag replaced. Other ids get a new entry under a unique key with default reload and
 * retry settings. The config is saved only when something changed, and the returned counts
 * separate new entries from updates.
 */
package fr.nornevia.bmnpcforcereload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.citizensnpcs.api.CitizensAPI;

import org.bukkit.configuration.ConfigurationSection;

public final class CitizensModelSyncService {
    private final BMNpcForceReloadPlugin plugin;

    public CitizensModelSyncService(BMNpcForceReloadPlugin plugin) { this.plugin = plugin; }

    public SyncResult synchronize(boolean overwriteExisting) {
        List<CitizensBridge.DetectedNpc> detected = plugin.citizens().detectConfiguredModels();
        List<Integer> importedIds = new ArrayList<>();
        int updated = 0;
        int skippedExisting = 0;

        Set<Integer> configuredIds = new HashSet<>();
        // Existing entry keys are lowercased, so a new key never differs from an existing one only
        // by case.
        Set<String> usedKeys = new HashSet<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("npcs");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                usedKeys.add(key.toLowerCase(Locale.ROOT));
                int id = plugin.getConfig().getInt("npcs." + key + ".npc-id", -1);
                if (id > 0) configuredIds.add(id);
            }
        }

        for (CitizensBridge.DetectedNpc npc : detected) {
            NpcEntry existing = plugin.reloadService().entry(npc.npcId());
            if (existing != null) {
                if (!overwriteExisting) { skippedExisting++; continue; }
                // Overwriting touches only model and enabled, and the entry's reload, retry and
                // other settings stay.
                plugin.getConfig().set("npcs." + existing.key() + ".model", npc.model());
                plugin.getConfig().set("npcs." + existing.key() + ".enabled", true);
                updated++;
                importedIds.add(npc.npcId());
                continue;
            }
            String key = uniqueKey(npc.npcName(), npc.npcId(), usedKeys);
            usedKeys.add(key.toLowerCase(Locale.ROOT));
            configuredIds.add(npc.npcId());
            writeEntry(key, npc);
            importedIds.add(npc.npcId());
        }
        if (!importedIds.isEmpty()) plugin.saveConfig();
        // importedIds holds both new and updated ids, so subtracting updates leaves new entries: 5
        // ids with 2 updates gives 3 imported.
        int imported = importedIds.size() - updated;
        // Saved-only detections can exceed the live registry count, hence the floor at zero; e.g.
        // 4 live NPCs with 6 detected gives 0.
        int withoutModel = Math.max(0, countCitizens() - detected.size());
        return new SyncResult(detected.size(), imported, updated, skippedExisting, withoutModel, List.copyOf(importedIds));
    }

    private void writeEntry(String key, CitizensBridge.DetectedNpc npc) {
        String path = "npcs." + key + ".";
        plugin.getConfig().set(path + "npc-id", npc.npcId());
        plugin.getConfig().set(path + "model", npc.model());
        plugin.getConfig().set(path + "enabled", true);
        plugin.getConfig().set(path + "sync-source", npc.source());
        plugin.getConfig().set(path + "reload.on-startup", true);
        plugin.getConfig().set(path + "reload.on-world-load", true);
        plugin.getConfig().set(path + "reload.on-chunk-load", true);
        plugin.getConfig().set(path + "retry.attempts", 3);
        plugin.getConfig().set(path + "retry.delay-ticks", 40);
    }

    private String uniqueKey(String name, int id, Set<String> usedKeys) {
        // For the name §aGuard Captain and id 12, lowercasing, dropping the §a color code and
        // replacing other characters gives guard_captain, and a name that reduces to nothing
        // becomes npc_12.
        String base = name == null ? "npc_" + id : name.toLowerCase(Locale.ROOT).replaceAll("§[0-9a-fk-or]", "").replaceAll("[^a-z0-9_-]", "_").replaceAll("_+", "_").replaceAll("^_+|_+$", "");
        if (base.isBlank()) base = "npc_" + id;
        String candidate = base;
        // On a collision the id is appended, giving guard_captain_12, then a counter starting at 2
        // gives guard_captain_12_2, guard_captain_12_3 and so on.
        if (usedKeys.contains(candidate.toLowerCase(Locale.ROOT))) candidate = base + "_" + id;
        int suffix = 2;
        while (usedKeys.contains(candidate.toLowerCase(Locale.ROOT))) candidate = base + "_" + id + "_" + suffix++;
        return candidate;
    }

    private int countCitizens() {
        try {
            Object registry = CitizensAPI.getNPCRegistry();
            // A registry that is not Iterable, or that fails while counting, yields 0.
            if (!(registry instanceof Iterable<?> iterable)) return 0;
            int count = 0;
            for (Object ignored : iterable) count++;
            return count;
        } catch (Throwable ignored) { return 0; }
    }

    public record SyncResult(int detected, int imported, int updated, int skippedExisting, int withoutDetectedModel, List<Integer> affectedNpcIds) {}
}
