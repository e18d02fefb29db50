// Stand-in for Paper's ScheduledTask: a task of the stand-in scheduler, due at a tick, repeating
// when it has a period.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public class ScheduledTask {
    final Plugin owner;
    final Consumer<ScheduledTask> body;
    final long period;
    long due;
    private volatile boolean cancelled;
    ScheduledTask(Plugin owner, Consumer<ScheduledTask> body, long due, long period) { this.owner = owner; this.body = body; this.due = due; this.period = period; }
    public void cancel() { cancelled = true; }
    public boolean isCancelled() { return cancelled; }
}
