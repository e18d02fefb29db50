// Stand-in for Bukkit's JavaPlugin: data folder plugins/<name>, config.yml, resources read from the
// plug-in's own jar, commands declared in plugin.yml, a logger that prints through the server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin, TabExecutor {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder, file;
    private Logger logger;
    private YamlConfiguration config;
    private boolean enabled;

    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file) {
        this.server = server; this.description = description; this.dataFolder = dataFolder; this.file = file;
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { if (isLoggable(r)) Server.log("[" + description.getName() + "] " + r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }
    public void onEnable() {}
    public void onDisable() {}
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }
    public final boolean isEnabled() { return enabled; }
    public final String getName() { return description.getName(); }
    public final PluginDescriptionFile getDescription() { return description; }
    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return logger; }
    public PluginCommand getCommand(String name) {
        PluginCommand c = server.getCommand(name);
        return c != null && c.getPlugin() == this ? c : null;
    }

    public YamlConfiguration getConfig() { if (config == null) reloadConfig(); return config; }
    /**
     * Only the data-folder file is read; Bukkit also sets the jar's config.yml as defaults, so
     * missing keys here have no fallback.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }
    public void saveConfig() {
        try { getConfig().save(new File(dataFolder, "config.yml")); }
        catch (IOException e) { logger.severe("Could not save config.yml: " + e); }
    }
    public void saveDefaultConfig() { if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false); }
    public void saveResource(String path, boolean replace) {
        try (JarFile jar = new JarFile(file)) {
            var entry = jar.getEntry(path);
            if (entry == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + file);
            File out = new File(dataFolder, path);
            // An existing file is kept silently; Bukkit logs a warning that it already exists.
            if (out.exists() && !replace) return;
            out.getParentFile().mkdirs();
            try (InputStream in = jar.getInputStream(entry)) { Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        } catch (IOException e) { logger.severe("Could not save " + path + ": " + e); }
    }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) { return null; }
}
