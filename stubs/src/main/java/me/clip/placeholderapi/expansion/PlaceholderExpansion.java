// Stand-in for PlaceholderAPI's PlaceholderExpansion: register() hands it to the stand-in
// PlaceholderAPI plug-in, which answers %identifier_params% through onRequest.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();
    public boolean persist() { return false; }
    public String onRequest(OfflinePlayer player, String params) { return null; }
    public boolean register() {
        if (!(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin papi)) return false;
        papi.expansions.put(getIdentifier().toLowerCase(), this);
        return true;
    }
}
