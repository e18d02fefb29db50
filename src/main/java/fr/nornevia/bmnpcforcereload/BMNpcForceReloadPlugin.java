/*
 * Serves as the plugin's entry point and wires the services together. onEnable migrates the
 * config, builds each service, registers listeners and the command, and schedules a delayed repair
 * of all NPCs at startup. Several triggers queue repairs through the reload service: world loads,
 * chunk loads, Citizens or BetterModel being enabled, and their reload commands typed by players
 * or the console. The add/remove/setModel/setEnabled helpers edit the npcs.<key> config section
 * and save it. The reload service picks up those edits when reloadPlugin restarts it.
 */
package fr.nornevia.bmnpcforcereload;

import fr.nornevia.bmnpcforcereload.api.BMNpcAPI;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class BMNpcForceReloadPlugin extends JavaPlugin implements Listener {
    /**
     * These fields stay null until onEnable assigns them. onDisable checks each one, so it still
     * works if enabling stopped partway.
     */
    private SchedulerBridge scheduler; private Messages messages; private CitizensBridge citizens; private BetterModelBridge better; private Database database; private ReloadService reload; private ChunkMonitor chunks; private ConfigValidator validator; private AdminGui gui; private UpdateService updates; private PluginStats stats; private CitizensModelSyncService sync;
    /**
     * The config is saved and migrated before any service reads it, and the database is opened
     * before the reload service starts. The startup delay is read in seconds and multiplied by 20
     * into ticks, so the default of 20 s becomes 400 ticks.
     */
    @Override public void onEnable(){saveDefaultConfig();saveLang();new ConfigMigration(this).migrate();scheduler=new SchedulerBridge(this);messages=new Messages(this);citizens=new CitizensBridge();better=new BetterModelBridge(this);database=new Database(this);database.open();reload=new ReloadService(this);chunks=new ChunkMonitor(this);validator=new ConfigValidator(this);gui=new AdminGui(this);updates=new UpdateService(this);stats=new PluginStats(this);sync=new CitizensModelSyncService(this);BMNpcAPI.initialize(this);Bukkit.getPluginManager().registerEvents(this,this);Bukkit.getPluginManager().registerEvents(gui,this);var ex=new BMNpcForceReloadCommand(this);Objects.requireNonNull(getCommand("bmnpcforcereload")).setExecutor(ex);Objects.requireNonNull(getCommand("bmnpcforcereload")).setTabCompleter(ex);if(Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI"))new PlaceholderHook(this).register();reload.start();scheduler.later(()->reload.enqueueAll(ReloadService.Trigger.STARTUP,null),getConfig().getLong("settings.startup-delay-seconds",20)*20L);updates.start();stats.start();getLogger().info("BMNpcForceReload 3.1.0 universel activé (Folia="+scheduler.isFolia()+").");}

    private void saveLang(){saveResource("lang/fr.yml",false);saveResource("lang/en.yml",false);}
    /**
     * The workers that use the scheduler and database are stopped first. Scheduled tasks are then
     * cancelled, and the database is closed last.
     */
    @Override public void onDisable(){if(stats!=null)stats.stop();if(updates!=null)updates.stop();if(reload!=null)reload.stop();if(scheduler!=null)scheduler.cancelAll();if(database!=null)database.close();}
    /**
     * The reload service is stopped before the config is reread and restarted afterwards, so it
     * runs with the new settings. The database, scheduler and bridges are kept as they are.
     */
    public void reloadPlugin(){reload.stop();if(stats!=null)stats.stop();if(updates!=null)updates.stop();reloadConfig();new ConfigMigration(this).migrate();messages.reload();reload.start();updates.start();stats.start();}

    @EventHandler public void chunk(ChunkLoadEvent e){chunks.onLoad(e.getChunk());}
    /**
     * When settings.enabled is on, each entry flagged for world load gets a repair queued 40 ticks
     * later.
     */
    @EventHandler public void world(WorldLoadEvent e){if(getConfig().getBoolean("settings.enabled",true))for(NpcEntry n:reload.entries())if(n.onWorldLoad())scheduler.later(()->reload.enqueueNpc(n.npcId(),ReloadService.Trigger.WORLD_LOAD,null),40L);}
    /**
     * A 60-tick delay lets Citizens or BetterModel finish enabling before every NPC is queued.
     */
    @EventHandler public void pluginEnable(PluginEnableEvent e){String n=e.getPlugin().getName();if(getConfig().getBoolean("settings.repair-after-plugin-reload",true)&&(n.equalsIgnoreCase("Citizens")||n.equalsIgnoreCase("BetterModel")))scheduler.later(()->reload.enqueueAll(ReloadService.Trigger.PLUGIN_RELOAD,null),60L);}
    /**
     * MONITOR priority only observes the command. Cancelled commands are skipped, so only commands
     * that actually ran trigger a repair.
     */
    @EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true)public void command(PlayerCommandPreprocessEvent e){watch(e.getMessage());}
    /**
     * Console commands arrive without a leading slash, so one is added to match the patterns in
     * watch.
     */
    @EventHandler(priority=EventPriority.MONITOR)public void console(ServerCommandEvent e){watch("/"+e.getCommand());}
    /**
     * The check is a lowercase prefix match, so "/BM Reload all" also triggers a full repair after
     * 60 ticks.
     */
    private void watch(String cmd){String c=cmd.toLowerCase(Locale.ROOT);if(getConfig().getBoolean("settings.repair-after-plugin-reload",true)&&(c.startsWith("/citizens reload")||c.startsWith("/bettermodel reload")||c.startsWith("/bm reload")))scheduler.later(()->reload.enqueueAll(ReloadService.Trigger.PLUGIN_RELOAD,null),60L);}
    /**
     * Characters outside letters, digits, underscore and dash become underscores, so "my npc!"
     * becomes key my_npc_. An existing key is overwritten with default reload flags and a retry
     * policy of 3 attempts, 40 ticks apart.
     */
    public void add(int id,String model,String key){key=key.replaceAll("[^a-zA-Z0-9_-]","_");String p="npcs."+key+".";getConfig().set(p+"npc-id",id);getConfig().set(p+"model",model);getConfig().set(p+"enabled",true);getConfig().set(p+"reload.on-startup",true);getConfig().set(p+"reload.on-world-load",true);getConfig().set(p+"reload.on-chunk-load",true);getConfig().set(p+"retry.attempts",3);getConfig().set(p+"retry.delay-ticks",40);saveConfig();}
    /**
     * The id is resolved through the reload service's loaded entries. An id not found there leaves
     * the config untouched.
     */
    public void remove(int id){NpcEntry e=reload.entry(id);if(e!=null){getConfig().set("npcs."+e.key(),null);saveConfig();}}
    public void setModel(int id,String m){NpcEntry e=reload.entry(id);if(e!=null){getConfig().set("npcs."+e.key()+".model",m);saveConfig();}}
    public void setEnabled(int id,boolean v){NpcEntry e=reload.entry(id);if(e!=null){getConfig().set("npcs."+e.key()+".enabled",v);saveConfig();}}
    /**
     * The loaded entry's current enabled flag is inverted.
     */
    public void toggle(int id){NpcEntry e=reload.entry(id);if(e!=null)setEnabled(id,!e.enabled());}
    public SchedulerBridge scheduler(){return scheduler;}public Messages messages(){return messages;}public CitizensBridge citizens(){return citizens;}public BetterModelBridge betterModel(){return better;}public Database database(){return database;}public ReloadService reloadService(){return reload;}public ConfigValidator validator(){return validator;}public AdminGui gui(){return gui;}public UpdateService updates(){return updates;}public CitizensModelSyncService syncService(){return sync;}
}
