// Stand-in for Bukkit's Event. The cancelled flag lives here so that Cancellable events share it.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;
    public HandlerList getHandlers() { return null; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
