package fr.nornevia.bmnpcforcereload;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * Paper 1.20+ serves Folia's global and region schedulers too, so one path serves both servers.
 * Folia refuses a delay below 1 tick, so delays are raised to 1. Handles are ScheduledTasks.
 */
public final class SchedulerBridge {
    private final BMNpcForceReloadPlugin plugin;
    public SchedulerBridge(BMNpcForceReloadPlugin plugin){this.plugin=plugin;}
    public Object later(Runnable task,long ticks){return Bukkit.getGlobalRegionScheduler().runDelayed(plugin,t->task.run(),Math.max(1L,ticks));}
    public Object repeat(Runnable task,long delay,long period){return Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin,t->task.run(),Math.max(1L,delay),Math.max(1L,period));}
    public void cancel(Object handle){if(handle instanceof ScheduledTask t)t.cancel();}
    public void cancelAll(){Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);}
    public void global(Runnable task){Bukkit.getGlobalRegionScheduler().execute(plugin,task);}
    public void region(Location location,Runnable task){Bukkit.getRegionScheduler().execute(plugin,location,task);}
    public boolean isFolia(){try{Class.forName("io.papermc.paper.threadedregions.RegionizedServer");return true;}catch(ClassNotFoundException e){return false;}}
}
