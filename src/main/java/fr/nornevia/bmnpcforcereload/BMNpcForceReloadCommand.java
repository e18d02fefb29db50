/*
 * Handles the /bmnpcforcereload subcommands, and each one checks its own permission before acting.
 * The subcommands call into the plugin's services: the reload queue, the database, the Citizens
 * bridge, the validator, the sync and update services, and config editing. Input errors are
 * handled in one place. A missing argument shows the help text, a non-numeric id sends
 * npc_invalid_id, and any other exception is logged and reported back. Tab completion suggests
 * subcommand names, the sync option, and the configured NPC ids.
 */
package fr.nornevia.bmnpcforcereload;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

public final class BMNpcForceReloadCommand implements TabExecutor {
    private final BMNpcForceReloadPlugin plugin;
    public BMNpcForceReloadCommand(BMNpcForceReloadPlugin p){plugin=p;}
    /**
     * The specific permission or bmnpcforcereload.admin grants access. On refusal the sender is
     * told, so each caller can just skip its action.
     */
    private boolean allowed(CommandSender sender,String perm){if(sender.hasPermission(perm)||sender.hasPermission("bmnpcforcereload.admin"))return true;plugin.messages().send(sender,"no_permission");return false;}
    /**
     * Arguments are read by index without length checks, and the catch blocks below depend on
     * that. For example, "npc" with no id throws ArrayIndexOutOfBoundsException and shows help.
     * "npc abc" throws NumberFormatException and reports abc as the invalid input. For add, the
     * key defaults to npc_<id>, so "add 12 knight" creates key npc_12. enable and disable share
     * one branch, and the first argument picks the value. history asks the database for at most 10
     * records per NPC.
     */
    @Override public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){if(args.length==0||args[0].equalsIgnoreCase("help")){plugin.messages().send(sender,"help");return true;}try{switch(args[0].toLowerCase()){case "gui"->{if(allowed(sender,"bmnpcforcereload.gui")&&sender instanceof Player x)plugin.gui().open(x);}case "reload"->{if(allowed(sender,"bmnpcforcereload.config.reload")){plugin.reloadPlugin();plugin.messages().send(sender,"config_reloaded");}}case "all"->{if(allowed(sender,"bmnpcforcereload.reload.all"))plugin.reloadService().enqueueAll(ReloadService.Trigger.MANUAL_ALL,sender);}case "npc"->{if(allowed(sender,"bmnpcforcereload.reload.single"))plugin.reloadService().enqueueNpc(Integer.parseInt(args[1]),ReloadService.Trigger.MANUAL_SINGLE,sender);}case "sync"->synchronize(sender,args);case "add"->{if(allowed(sender,"bmnpcforcereload.manage")){int id=Integer.parseInt(args[1]);String model=args[2];String key=args.length>3?args[3]:"npc_"+id;plugin.add(id,model,key);plugin.messages().send(sender,"added",Map.of("npc_id",String.valueOf(id),"model",model));}}case "remove"->{if(allowed(sender,"bmnpcforcereload.manage")){int id=Integer.parseInt(args[1]);plugin.remove(id);plugin.messages().send(sender,"removed",Map.of("npc_id",String.valueOf(id)));}}case "setmodel"->{if(allowed(sender,"bmnpcforcereload.manage")){int id=Integer.parseInt(args[1]);plugin.setModel(id,args[2]);plugin.messages().send(sender,"model_changed",Map.of("npc_id",String.valueOf(id),"model",args[2]));}}case "enable","disable"->{if(allowed(sender,"bmnpcforcereload.manage")){int id=Integer.parseInt(args[1]);boolean v=args[0].equalsIgnoreCase("enable");plugin.setEnabled(id,v);plugin.messages().send(sender,v?"enabled":"disabled",Map.of("npc_id",String.valueOf(id)));}}case "status"->{if(allowed(sender,"bmnpcforcereload.status"))plugin.messages().send(sender,"status",Map.of("version",plugin.getDescription().getVersion(),"configured",String.valueOf(plugin.reloadService().entries().size()),"queue",String.valueOf(plugin.reloadService().queueSize()),"running",String.valueOf(plugin.reloadService().running()),"folia",String.valueOf(plugin.scheduler().isFolia())));}case "list"->{if(allowed(sender,"bmnpcforcereload.status"))for(NpcEntry e:plugin.reloadService().entries()){var s=plugin.database().state(e.npcId());plugin.messages().send(sender,"list_line",Map.of("key",e.key(),"id",String.valueOf(e.npcId()),"model",e.model(),"status",s==null?"never":s.status()));}}case "inspect"->{if(allowed(sender,"bmnpcforcereload.inspect")){int id=Integer.parseInt(args[1]);var i=plugin.citizens().inspect(id);var s=plugin.database().state(id);plugin.messages().send(sender,"inspect",Map.of("id",String.valueOf(id),"exists",String.valueOf(i.exists()),"spawned",String.valueOf(i.spawned()),"chunk",String.valueOf(i.chunkLoaded()),"world",i.world(),"status",s==null?"never":s.status()));}}case "history"->{if(allowed(sender,"bmnpcforcereload.history")){int id=Integer.parseInt(args[1]);for(Database.History h:plugin.database().history(id,10))plugin.messages().send(sender,"history_line",Map.of("date",DateFormat.getDateTimeInstance().format(new Date(h.time())),"status",h.status(),"message",h.message()));}}case "validate"->{if(allowed(sender,"bmnpcforcereload.validate")){var r=plugin.validator().validate();plugin.messages().send(sender,"validation_header",Map.of("errors",String.valueOf(r.errors().size()),"warnings",String.valueOf(r.warnings().size())));r.errors().forEach(x->plugin.messages().send(sender,"validation_error",Map.of("message",x)));r.warnings().forEach(x->plugin.messages().send(sender,"validation_warning",Map.of("message",x)));}}case "update"->{if(allowed(sender,"bmnpcforcereload.update"))plugin.updates().check(sender,args.length>1&&args[1].equalsIgnoreCase("download"));}default->plugin.messages().send(sender,"help");}}catch(ArrayIndexOutOfBoundsException e){plugin.messages().send(sender,"help");}catch(NumberFormatException e){plugin.messages().send(sender,"npc_invalid_id",Map.of("input",args.length>1?args[1]:"?"));}catch(Exception e){plugin.getLogger().warning("Erreur pendant la commande /bmnpc : "+e.getMessage());plugin.messages().send(sender,"command_error",Map.of("message",e.getMessage()==null?"inconnue":e.getMessage()));}return true;}
    /**
     * A second argument of "overwrite" or "force" turns on overwrite mode. When any NPC was
     * affected, the plugin config is reloaded first, so the reload service sees the imported or
     * updated entries. Only then is a repair queued for each affected id, with no sender to
     * notify.
     */
    private void synchronize(CommandSender sender,String[] args){if(!allowed(sender,"bmnpcforcereload.sync"))return;boolean overwrite=args.length>1&&(args[1].equalsIgnoreCase("overwrite")||args[1].equalsIgnoreCase("force"));plugin.messages().send(sender,"sync_started");var result=plugin.syncService().synchronize(overwrite);plugin.messages().send(sender,"sync_result",Map.of("detected",String.valueOf(result.detected()),"imported",String.valueOf(result.imported()),"updated",String.valueOf(result.updated()),"skipped",String.valueOf(result.skippedExisting()),"without_model",String.valueOf(result.withoutDetectedModel())));if(!result.affectedNpcIds().isEmpty()){plugin.reloadPlugin();for(int id:result.affectedNpcIds())plugin.reloadService().enqueueNpc(id,ReloadService.Trigger.SYNC,null);plugin.messages().send(sender,"sync_repair_queued",Map.of("count",String.valueOf(result.affectedNpcIds().size())));}}
    /**
     * The first argument is filtered by case-insensitive prefix. For sync, only "overwrite" is
     * offered, although the command also accepts "force". For subcommands that take an existing
     * id, every configured id is listed without prefix filtering.
     */
    @Override public List<String> onTabComplete(CommandSender sender, Command c, String l, String[] args){if(args.length==1)return List.of("gui","reload","all","npc","sync","add","remove","setmodel","enable","disable","status","list","inspect","history","validate","update").stream().filter(x->x.startsWith(args[0].toLowerCase())).toList();if(args.length==2&&args[0].equalsIgnoreCase("sync"))return List.of("overwrite").stream().filter(x->x.startsWith(args[1].toLowerCase())).toList();if(args.length==2&&List.of("npc","remove","setmodel","enable","disable","inspect","history").contains(args[0].toLowerCase()))return plugin.reloadService().entries().stream().map(x->String.valueOf(x.npcId())).toList();return List.of();}
}
