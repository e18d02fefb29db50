/*
 * Applies an NPC's configured BetterModel model, first by reflection against BetterModel API
 * classes and otherwise through console commands. bettermodel.mode "command" skips reflection
 * entirely. Mode "api" returns a failed reflection result directly when
 * bettermodel.fallback-to-command is false. Any other mode, including the default "auto", falls
 * back to commands after a reflection failure. Every path reports success, an error text and the
 * adapter used.
 */
package fr.nornevia.bmnpcforcereload;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Bukkit;

public final class BetterModelBridge {
    private final BMNpcForceReloadPlugin plugin;public BetterModelBridge(BMNpcForceReloadPlugin p){plugin=p;}
    /**
     * adapter names the path taken: "none" when BetterModel is absent, "api" for reflection,
     * "command" for dispatch. error is empty on success.
     */
    public record Result(boolean success,String error,String adapter){}
    public Result apply(NpcEntry e){String mode=plugin.getConfig().getString("bettermodel.mode","auto");if(!mode.equalsIgnoreCase("command")){Result r=tryReflection(e);if(r.success()||(mode.equalsIgnoreCase("api")&&!plugin.getConfig().getBoolean("bettermodel.fallback-to-command",true)))return r;}return command(e);}
    /**
     * For each candidate class, the first public method whose lowercased name contains "apply" or
     * "model", with two parameters of which the second is a String, is invoked with the Citizens
     * entity and the model name. An instance method targets the plugin object only if it belongs
     * to that class; otherwise it is called with a null target. A missing class moves on to the
     * next candidate. Any throwable becomes a failed result carrying its message.
     */
    private Result tryReflection(NpcEntry e){try{var bm=Bukkit.getPluginManager().getPlugin("BetterModel");if(bm==null)return new Result(false,"BetterModel absent","none");NPC npc=plugin.citizens().npc(e.npcId());if(npc==null||!npc.isSpawned())return new Result(false,"NPC non spawn","api");Object entity=npc.getEntity();for(String cn:new String[]{"kr.toxicity.model.api.BetterModel","kr.toxicity.model.api.BetterModelAPI"}){try{Class<?> c=Class.forName(cn);for(Method m:c.getMethods()){String n=m.getName().toLowerCase();if((n.contains("apply")||n.contains("model"))&&m.getParameterCount()==2&&m.getParameterTypes()[1]==String.class){Object target=Modifier.isStatic(m.getModifiers())?null:(c.isInstance(bm)?bm:null);m.invoke(target,entity,e.model());return new Result(true,"","api");}}}catch(ClassNotFoundException ignored){}}return new Result(false,"API BetterModel non reconnue","api");}catch(Throwable t){return new Result(false,t.getMessage(),"api");}}
    // Placeholders are filled per command, so a model name cannot add further commands
    private Result command(NpcEntry e){String tpl=plugin.getConfig().getString("settings.command-template","npc select %npc_id% && npc model %model%");for(String raw:tpl.split("&&")){String cmd=raw.replace("%npc_id%",String.valueOf(e.npcId())).replace("%model%",e.model()).trim();if(cmd.isEmpty())continue;if(!Bukkit.dispatchCommand(Bukkit.getConsoleSender(),cmd))return new Result(false,"Commande refusée: "+cmd,"command");}return new Result(true,"","command");}
}
