/*
 * Exposes reload-queue figures and stored per-NPC state as PlaceholderAPI placeholders under the
 * bmnpc identifier.
 */
package fr.nornevia.bmnpcforcereload;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public final class PlaceholderHook extends PlaceholderExpansion {
    private final BMNpcForceReloadPlugin plugin;
    public PlaceholderHook(BMNpcForceReloadPlugin plugin){this.plugin=plugin;}
    @Override public @NotNull String getIdentifier(){return "bmnpc";}
    @Override public @NotNull String getAuthor(){return "ExampleStudio";}
    @Override public @NotNull String getVersion(){return plugin.getDescription().getVersion();}
    /**
     * Keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override public boolean persist(){return true;}
    /**
     * The id follows the prefix, so status_12 parses 12 from index 7. A non-numeric id is
     * swallowed and falls through to the later checks. An unmatched name returns null, which
     * PlaceholderAPI treats as unknown. status gives never and failures gives 0 when nothing is
     * stored. model reads the live config, not the database.
     */
    @Override public String onRequest(OfflinePlayer player,@NotNull String p){if(p.equals("total"))return String.valueOf(plugin.reloadService().entries().size());if(p.equals("queue"))return String.valueOf(plugin.reloadService().queueSize());if(p.equals("running"))return String.valueOf(plugin.reloadService().running());if(p.startsWith("status_"))try{Database.State s=plugin.database().state(Integer.parseInt(p.substring(7)));return s==null?"never":s.status();}catch(Exception ignored){}if(p.startsWith("model_"))try{NpcEntry e=plugin.reloadService().entry(Integer.parseInt(p.substring(6)));return e==null?"unknown":e.model();}catch(Exception ignored){}if(p.startsWith("failures_"))try{Database.State s=plugin.database().state(Integer.parseInt(p.substring(9)));return s==null?"0":String.valueOf(s.failures());}catch(Exception ignored){}return null;}
}
