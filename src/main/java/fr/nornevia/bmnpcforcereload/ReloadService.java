/*
 * Queues NPC model reload requests and works through them one request and one NPC at a time.
 * enqueue() merges duplicates by key and calls next() when idle. run() walks the request's
 * entries; attempt() checks the NPC and applies the model on its region thread, and fail() retries
 * after a delay. Each finished entry schedules run() for the following index, so progress is a
 * chain of scheduled tasks rather than a loop, ending in a summary and a scheduled next().
 */
package fr.nornevia.bmnpcforcereload;

import fr.nornevia.bmnpcforcereload.api.event.BMNpcReloadFailureEvent;
import fr.nornevia.bmnpcforcereload.api.event.BMNpcReloadStartEvent;
import fr.nornevia.bmnpcforcereload.api.event.BMNpcReloadSuccessEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;

public final class ReloadService {
    public enum Trigger { AUTOMATIC, STARTUP, WORLD_LOAD, CHUNK_LOAD, PLUGIN_RELOAD, MANUAL_ALL, MANUAL_SINGLE, GUI, API, SYNC }

    /**
     * target is null for a whole-list request; future is set only for API requests.
     */
    private record Request(List<NpcEntry> entries, Trigger trigger, CommandSender sender, Integer target, CompletableFuture<Boolean> future) {}

    private final BMNpcForceReloadPlugin plugin;
    private final Queue<Request> queue = new ArrayDeque<>();
    /**
     * Holds the keys of waiting requests, ALL:<trigger> or NPC:<id>. A key is freed when its
     * request starts, so the same request can queue again while it runs.
     */
    private final Set<String> keys = new HashSet<>();
    private boolean running;
    private Object timer;

    public ReloadService(BMNpcForceReloadPlugin plugin){this.plugin=plugin;}

    /**
     * The interval in seconds is multiplied by 20, with a floor of 600 ticks. A setting of 10
     * seconds gives 200 ticks, raised to 600; the default of 7200 gives 144000.
     */
    public void start(){stopTimer();long ticks=Math.max(600L,plugin.getConfig().getLong("settings.interval-seconds",7200)*20L);timer=plugin.scheduler().repeat(()->enqueueAll(Trigger.AUTOMATIC,null),ticks,ticks);}
    /**
     * Pending API futures complete false. Only waiting requests are dropped.
     */
    public synchronized void stop(){stopTimer();queue.forEach(r->{if(r.future!=null)r.future.complete(false);});queue.clear();keys.clear();}
    private void stopTimer(){plugin.scheduler().cancel(timer);timer=null;}

    /**
     * Rebuilt from config on every call. Entries with a non-positive npc-id or a blank model are
     * skipped. The other settings default to enabled, all triggers on, 3 attempts and 40 ticks
     * between attempts.
     */
    public List<NpcEntry> entries(){ConfigurationSection root=plugin.getConfig().getConfigurationSection("npcs");if(root==null)return List.of();List<NpcEntry> out=new ArrayList<>();for(String key:root.getKeys(false)){String p="npcs."+key+".";int id=plugin.getConfig().getInt(p+"npc-id",-1);String model=plugin.getConfig().getString(p+"model","");if(id>0&&!model.isBlank())out.add(new NpcEntry(key,id,model,plugin.getConfig().getBoolean(p+"enabled",true),plugin.getConfig().getBoolean(p+"reload.on-startup",true),plugin.getConfig().getBoolean(p+"reload.on-world-load",true),plugin.getConfig().getBoolean(p+"reload.on-chunk-load",true),plugin.getConfig().getInt(p+"retry.attempts",3),plugin.getConfig().getLong(p+"retry.delay-ticks",40L)));}return out;}
    public NpcEntry entry(int id){return entries().stream().filter(e->e.npcId()==id).findFirst().orElse(null);}

    /**
     * The startup repair takes only the entries with reload.on-startup.
     */
    public void enqueueAll(Trigger trigger,CommandSender sender){enqueue(new Request(trigger==Trigger.STARTUP?entries().stream().filter(NpcEntry::onStartup).toList():entries(),trigger,sender,null,null));}
    /**
     * An unknown id only tells the sender npc_not_found and queues nothing.
     */
    public void enqueueNpc(int id,Trigger trigger,CommandSender sender){NpcEntry e=entry(id);if(e==null){if(sender!=null)plugin.messages().send(sender,"npc_not_found",Map.of("npc_id",String.valueOf(id)));return;}enqueue(new Request(List.of(e),trigger,sender,id,null));}
    /**
     * Completes false for an unknown NPC, a merged duplicate or a request dropped by stop().
     * Otherwise it completes true only if no attempt ended in failure.
     */
    public CompletableFuture<Boolean> enqueueNpcApi(int id){CompletableFuture<Boolean> f=new CompletableFuture<>();NpcEntry e=entry(id);if(e==null){f.complete(false);return f;}enqueue(new Request(List.of(e),Trigger.API,null,id,f));return f;}

    /**
     * With merging on, a key that is already waiting drops the new request, tells the sender and
     * completes its future false. With merging off, keys.add is never called.
     */
    private synchronized void enqueue(Request request){String key=request.target==null?"ALL:"+request.trigger:"NPC:"+request.target;if(plugin.getConfig().getBoolean("queue.merge-duplicate-requests",true)&&!keys.add(key)){if(request.sender!=null)plugin.messages().send(request.sender,"request_merged");if(request.future!=null)request.future.complete(false);return;}queue.add(request);if(request.sender!=null)plugin.messages().send(request.sender,"queued");if(!running)next();}
    /**
     * counts holds successes, failures and skipped entries, in that order.
     */
    private synchronized void next(){Request request=queue.poll();if(request==null){running=false;return;}running=true;keys.remove(request.target==null?"ALL:"+request.trigger:"NPC:"+request.target);run(request,0,new int[3],System.currentTimeMillis());}

    private void run(Request request,int index,int[] counts,long started){
        // Past the last entry, the future is true when no entry failed; skipped entries do not
        // count against it. next() is scheduled on the global scheduler rather than called here.
        if(index>=request.entries.size()){if(request.sender!=null)plugin.messages().send(request.sender,"reload_summary",Map.of("success",String.valueOf(counts[0]),"failed",String.valueOf(counts[1]),"skipped",String.valueOf(counts[2]),"duration_ms",String.valueOf(System.currentTimeMillis()-started)));if(request.future!=null)request.future.complete(counts[1]==0);plugin.scheduler().global(this::next);return;}
        NpcEntry entry=request.entries.get(index);
        // Disabled entries count as skipped but still wait the between-NPC delay.
        if(!entry.enabled()){counts[2]++;later(request,index,counts,started);return;}
        attempt(request,entry,index,counts,started,1);
    }

    private void attempt(Request request,NpcEntry entry,int index,int[] counts,long started,int number){
        // number is the 1-based attempt count. A missing or unspawned NPC goes to fail(), so it is
        // retried like a failed apply.
        CitizensBridge.Inspection inspection=plugin.citizens().inspect(entry.npcId());
        if(!inspection.exists()){fail(request,entry,index,counts,started,number,"NPC Citizens introuvable");return;}
        if(!inspection.spawned()){fail(request,entry,index,counts,started,number,"NPC non spawn");return;}
        plugin.scheduler().region(inspection.location(),()->{
            Bukkit.getPluginManager().callEvent(new BMNpcReloadStartEvent(entry.npcId(),entry.model(),request.trigger.name()));
            BetterModelBridge.Result result=plugin.betterModel().apply(entry);
            if(result.success()){counts[0]++;plugin.database().record(entry,true,"",request.trigger.name(),result.adapter());Bukkit.getPluginManager().callEvent(new BMNpcReloadSuccessEvent(entry.npcId(),entry.model(),result.adapter()));later(request,index,counts,started);}else fail(request,entry,index,counts,started,number,result.error());
        });
    }

    private void fail(Request request,NpcEntry entry,int index,int[] counts,long started,int number,String error){
        // Retries while number is below retry.attempts. With 3, failures on attempts 1 and 2 are
        // retried and a failure on attempt 3 is final; 0 or 1 means no retry. Only that final
        // outcome is counted and recorded.
        if(number<entry.retryAttempts()){plugin.scheduler().later(()->attempt(request,entry,index,counts,started,number+1),entry.retryDelayTicks());return;}
        counts[1]++;plugin.database().record(entry,false,error,request.trigger.name(),"");Bukkit.getPluginManager().callEvent(new BMNpcReloadFailureEvent(entry.npcId(),entry.model(),error));later(request,index,counts,started);
    }
    /**
     * The delay comes from settings.delay-between-npcs-ticks, default 10.
     */
    private void later(Request request,int index,int[] counts,long started){plugin.scheduler().later(()->run(request,index+1,counts,started),plugin.getConfig().getLong("settings.delay-between-npcs-ticks",10));}
    public boolean running(){return running;}
    public int queueSize(){return queue.size();}
}
