// Stand-in for Bukkit's PluginDescriptionFile: what plugin.yml says (name, version, main, commands).
package org.bukkit.plugin;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginDescriptionFile {
    private final YamlConfiguration yaml = new YamlConfiguration();
    /**
     * A plugin.yml lacking name, version or main is not rejected, as Bukkit rejects it.
     */
    public PluginDescriptionFile(String pluginYml) { yaml.loadFromString(pluginYml); }
    public String getName() { return yaml.getString("name", "?"); }
    public String getVersion() { return yaml.getString("version", "?"); }
    public String getMain() { return yaml.getString("main", null); }
    public ConfigurationSection getCommands() { return yaml.getConfigurationSection("commands"); }
}
