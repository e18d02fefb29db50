// Stand-in for the PlaceholderAPI plug-in: keeps the registered expansions and answers
// `papi parse <player> <text>` with the text's %identifier_params% placeholders filled.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    public final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /**
     * Here an instance method of the plug-in; PlaceholderAPI offers it as the static
     * PlaceholderAPI.setPlaceholders.
     */
    public String setPlaceholders(OfflinePlayer player, String text) {
        return PLACEHOLDER.matcher(text).replaceAll(m -> {
            PlaceholderExpansion e = expansions.get(m.group(1).toLowerCase());
            String value = e == null ? null : e.onRequest(player, m.group(2));
            return Matcher.quoteReplacement(value == null ? m.group() : value);
        });
    }
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) { sender.sendMessage(Component.text("Usage: /papi parse <player> <text>")); return true; }
        String text = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length));
        // Any name yields a player, since the server's player() creates one it does not know yet.
        sender.sendMessage(Component.text(setPlaceholders(Bukkit.getServer().player(args[1]), text)));
        return true;
    }
}
