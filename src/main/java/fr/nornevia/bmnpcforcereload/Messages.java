/*
 * Builds chat components from a per-language YAML file, prefixing every message and filling in
 * placeholders before MiniMessage parses the text.
 */
package fr.nornevia.bmnpcforcereload;

import java.io.File;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

public final class Messages {
    private final BMNpcForceReloadPlugin plugin;
    private final MiniMessage mm=MiniMessage.miniMessage();
    private YamlConfiguration yaml;
    public Messages(BMNpcForceReloadPlugin plugin){this.plugin=plugin;reload();}
    /**
     * The language comes from config key language (default fr). A missing file is first copied
     * from the bundled resource without overwriting, so edited files survive a reload.
     */
    public void reload(){String lang=plugin.getConfig().getString("language","fr");File file=new File(plugin.getDataFolder(),"lang/"+lang+".yml");if(!file.exists())plugin.saveResource("lang/"+lang+".yml",false);yaml=YamlConfiguration.loadConfiguration(file);}
    /**
     * A missing key yields a red fallback text instead of null. Each <name> token is replaced by
     * its escaped value, so npc_id=5 turns <npc_id> into 5, and a value cannot add tags.
     */
    public Component component(String key,Map<String,String> vars){String raw=yaml.getString("prefix","")+yaml.getString(key,"<red>Missing message: "+key);for(var e:vars.entrySet())raw=raw.replace("<"+e.getKey()+">",escape(e.getValue()));return mm.deserialize(raw);}
    /**
     * Unlike component(), this adds no prefix and escapes nothing.
     */
    public Component raw(String text){return mm.deserialize(text);}
    public void send(CommandSender sender,String key){send(sender,key,Map.of());}
    public void send(CommandSender sender,String key,Map<String,String> vars){sender.sendMessage(component(key,vars));}
    /**
     * Null becomes an empty string. MiniMessage's own escape keeps the angle brackets visible.
     */
    private String escape(String value){return value==null?"":mm.escapeTags(value);}
}
