// Stand-in for Bukkit's PluginCommand: a command declared in a plugin.yml, run by its executor
// (the owning plug-in unless set).
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {
    private final JavaPlugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;
    public PluginCommand(String name, JavaPlugin owner) { super(name); this.owner = owner; executor = owner; completer = owner; }
    public JavaPlugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Exceptions are logged and give false; Bukkit throws a CommandException instead.
        try { return executor.onCommand(sender, this, label, args); }
        catch (Throwable t) { owner.getLogger().severe("Unhandled exception executing command '" + label + "': " + t); return false; }
    }
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        List<String> out = completer.onTabComplete(sender, this, label, args);
        return out == null ? List.of() : out;
    }
}
