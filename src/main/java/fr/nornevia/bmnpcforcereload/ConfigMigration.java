/*
 * Upgrades the plugin config to version 3, turning flat legacy npcs values into per-NPC sections
 * with default reload and retry settings. It runs unless automatic migration is turned off, and
 * only when the version is below 3 or a flat value remains. The current file is optionally backed
 * up before the in-memory config is rewritten and saved.
 */
package fr.nornevia.bmnpcforcereload;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public final class ConfigMigration {
    private final BMNpcForceReloadPlugin plugin;

    public ConfigMigration(BMNpcForceReloadPlugin plugin) { this.plugin = plugin; }

    public boolean migrate() {
        if (!plugin.getConfig().getBoolean("migration.automatic", true)) return false;
        int configVersion = plugin.getConfig().getInt("config-version", 1);
        ConfigurationSection npcRoot = plugin.getConfig().getConfigurationSection("npcs");
        boolean legacy = false;
        if (npcRoot != null) {
            for (String key : npcRoot.getKeys(false)) {
                // A string or integer directly under npcs marks the old flat layout, and one such
                // value is enough.
                if (npcRoot.isString(key) || npcRoot.isInt(key)) {
                    legacy = true;
                    break;
                }
            }
        }
        if (configVersion >= 3 && !legacy) return false;

        try {
            File configFile = new File(plugin.getDataFolder(), "config.yml");
            if (plugin.getConfig().getBoolean("migration.backup-old-config", true) && configFile.exists()) {
                // The backup name carries the old version, e.g. config-v2-backup.yml, and replaces
                // an earlier backup of that name.
                Files.copy(configFile.toPath(), new File(plugin.getDataFolder(), "config-v" + configVersion + "-backup.yml").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (legacy && npcRoot != null) {
                Map<String, Object> old = new LinkedHashMap<>();
                // Only the flat legacy values are copied out and removed; named section entries
                // stay as they are.
                for (String key : npcRoot.getKeys(false)) if (npcRoot.getConfigurationSection(key) == null) old.put(key, npcRoot.get(key));
                // Old keys are cleared before new sections are written, so a legacy key such as
                // npc_5 holding 5 is replaced by the new npc_5 section instead of erasing it
                // afterwards.
                for (String key : old.keySet()) npcRoot.set(key, null);
                for (Map.Entry<String, Object> e : old.entrySet()) {
                    int id;
                    String model;
                    // Two legacy shapes are read: model: id, such as guard: 12, and id: model,
                    // such as 12: guard; anything else is skipped.
                    if (e.getValue() instanceof Number number) {
                        id = number.intValue();
                        model = e.getKey();
                    } else {
                        try {
                            id = Integer.parseInt(e.getKey());
                            model = String.valueOf(e.getValue());
                        } catch (Exception ignored) { continue; }
                    }
                    // Entries sharing an id write to the same npc_<id> section, so the later one
                    // wins.
                    String key = "npc_" + id;
                    String p = "npcs." + key + ".";
                    plugin.getConfig().set(p + "npc-id", id);
                    plugin.getConfig().set(p + "model", model);
                    plugin.getConfig().set(p + "enabled", true);
                    plugin.getConfig().set(p + "reload.on-startup", true);
                    plugin.getConfig().set(p + "reload.on-world-load", true);
                    plugin.getConfig().set(p + "reload.on-chunk-load", true);
                    plugin.getConfig().set(p + "retry.attempts", 3);
                    plugin.getConfig().set(p + "retry.delay-ticks", 40);
                }
            }
            plugin.getConfig().set("config-version", 3);
            plugin.saveConfig();
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Migration impossible: " + e.getMessage());
            return false;
        }
    }
}
