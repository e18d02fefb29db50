// Stand-in for Paper's and Folia's GlobalRegionScheduler: the stand-in server's one main thread runs
// every task at the tick it is due; other threads hand work to it through this scheduler.
package io.papermc.paper.threadedregions.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public class GlobalRegionScheduler {
    private final List<ScheduledTask> tasks = new ArrayList<>();
    private long tick;

    private synchronized ScheduledTask schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period) {
        ScheduledTask t = new ScheduledTask(plugin, body, tick + delay, period);
        tasks.add(t);
        return t;
    }
    public void execute(Plugin plugin, Runnable run) { schedule(plugin, t -> run.run(), 1, 0); }
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> body, long delay) {
        if (delay < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        return schedule(plugin, body, delay, 0);
    }
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period) {
        if (delay < 1 || period < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        return schedule(plugin, body, delay, period);
    }
    public synchronized void cancelTasks(Plugin plugin) { for (ScheduledTask t : tasks) if (t.owner == plugin) t.cancel(); }

    /** Advances one tick and runs, in the order they were scheduled, the tasks now due. */
    public void tick() {
        List<ScheduledTask> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(ScheduledTask::isCancelled);
            for (ScheduledTask t : tasks) if (t.due <= tick) due.add(t);
        }
        for (ScheduledTask t : due) {
            if (t.isCancelled()) continue;
            try { t.body.accept(t); }
            catch (Throwable e) { System.out.println("Task of " + (t.owner == null ? "the server" : t.owner.getName()) + " failed: " + e); e.printStackTrace(System.out); }
            synchronized (this) { if (t.period > 0) t.due += t.period; else t.cancel(); }
        }
    }
}
