// Stand-in for Paper's and Folia's RegionScheduler: the stand-in has one region, so work for any
// location runs on the global scheduler's main thread.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public class RegionScheduler {
    private final GlobalRegionScheduler global;
    public RegionScheduler(GlobalRegionScheduler global) { this.global = global; }
    public void execute(Plugin plugin, Location location, Runnable run) { global.execute(plugin, run); }
}
