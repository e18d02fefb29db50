/*
 * Checks the loaded NPC entries and the server environment. It collects errors for duplicate ids,
 * blank models, retry counts below 1 and missing Citizens or BetterModel plugins, and warnings for
 * no entries or an interval under 30 seconds.
 */
package fr.nornevia.bmnpcforcereload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;

public final class ConfigValidator {
    private final BMNpcForceReloadPlugin plugin;

    public ConfigValidator(BMNpcForceReloadPlugin plugin) { this.plugin = plugin; }

    public Result validate() {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        Set<Integer> ids = new HashSet<>();
        for (NpcEntry entry : plugin.reloadService().entries()) {
            // Set.add returns false for a repeat, so an id listed three times reports two errors.
            if (!ids.add(entry.npcId())) errors.add("ID dupliqué: " + entry.npcId());
            if (entry.model().isBlank()) errors.add(entry.key() + ": modèle vide");
            if (entry.retryAttempts() < 1) errors.add(entry.key() + ": tentatives invalides");
        }
        if (ids.isEmpty()) warnings.add("Aucun NPC configuré.");
        if (Bukkit.getPluginManager().getPlugin("Citizens") == null) errors.add("Citizens absent.");
        if (Bukkit.getPluginManager().getPlugin("BetterModel") == null) errors.add("BetterModel absent.");
        // An absent interval is read as 7200 seconds and passes.
        if (plugin.getConfig().getLong("settings.interval-seconds", 7200L) < 30L) warnings.add("Intervalle inférieur à 30 secondes.");
        return new Result(errors, warnings);
    }

    public record Result(List<String> errors, List<String> warnings) {}
}
