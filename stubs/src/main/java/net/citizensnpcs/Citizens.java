// Stand-in for the Citizens plug-in: reads plugins/Citizens/saves.yml (root "npc", integer ids,
// name, spawned, location world/x/y/z, metadata) into the NPC registry, spawning NPCs in loaded
// chunks, and answers `npc select <id>`, `npc model <model>` (recorded as the NPC's "model"
// metadata) and `citizens reload`.
package net.citizensnpcs;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

public class Citizens extends JavaPlugin {
    private final Map<String, NPC> selected = new ConcurrentHashMap<>();

    @Override public void onEnable() { load(); }
    private void load() {
        NPCRegistry registry = new NPCRegistry();
        ConfigurationSection root = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "saves.yml")).getConfigurationSection("npc");
        if (root != null) for (String key : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(key);
            NPC npc = new NPC(Integer.parseInt(key), s.getString("name", "NPC"));
            ConfigurationSection meta = s.getConfigurationSection("metadata");
            if (meta != null) for (String k : meta.getKeys(false)) npc.data().set(k, meta.get(k));
            if (s.getBoolean("spawned", false)) {
                Location at = new Location(Bukkit.getServer().world(s.getString("location.world", "world")), number(s, "location.x"), number(s, "location.y"), number(s, "location.z"));
                // The chunk is loaded here first, so each NPC saved as spawned gets its entity at
                // once.
                at.getChunk().load();
                npc.spawn(new Entity(npc.getName(), at));
            }
            registry.add(npc);
        }
        CitizensAPI.setNPCRegistry(registry);
    }
    private static double number(ConfigurationSection s, String path) { return s.get(path) instanceof Number n ? n.doubleValue() : 0; }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String reply;
        if (command.getName().equals("citizens")) {
            // Nothing ever writes saves.yml, so a reload builds new NPCs from the file and drops
            // models set with /npc model and any traits added since.
            load();
            reply = "Citizens reloaded.";
        } else if (args.length == 2 && args[0].equalsIgnoreCase("select")) {
            NPC npc = CitizensAPI.getNPCRegistry().getById(Integer.parseInt(args[1]));
            if (npc != null) selected.put(sender.getName(), npc);
            reply = npc == null ? "No NPC with the id " + args[1] + "." : "Selected " + npc.getName() + " (ID " + npc.getId() + ").";
        } else if (args.length == 2 && args[0].equalsIgnoreCase("model") && selected.containsKey(sender.getName())) {
            NPC npc = selected.get(sender.getName());
            npc.data().set("model", args[1]);
            reply = "Model of " + npc.getName() + " set to " + args[1] + ".";
        } else reply = "Usage: /npc select <id> | /npc model <model> (with an NPC selected) | /citizens reload";
        sender.sendMessage(Component.text(reply));
        return true;
    }
}
