// Stand-in for Bukkit's YamlConfiguration: SnakeYAML reads and writes the file, the sections keep
// Bukkit's rules.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends ConfigurationSection {
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration y = new YamlConfiguration();
        try { if (file.isFile()) y.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8)); }
        catch (Exception e) { System.out.println("Cannot load " + file + ": " + e.getMessage()); }
        return y;
    }
    public void loadFromString(String text) {
        map.clear();
        // A document whose top level is not a map leaves the section empty here, where Bukkit
        // throws InvalidConfigurationException.
        if (new Yaml().load(text) instanceof Map<?, ?> m) fill(m);
    }
    public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(o).dump(toMap());
    }
    public void save(File file) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
