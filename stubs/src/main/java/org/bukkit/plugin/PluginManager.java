// Stand-in for Bukkit's PluginManager: plug-ins by name, enabling and disabling them, and events
// handed to @EventHandler methods in priority order, honouring ignoreCancelled.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {}
    private final Map<String, JavaPlugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase()); }
    public boolean isPluginEnabled(String name) { Plugin p = getPlugin(name); return p != null && p.isEnabled(); }
    public List<JavaPlugin> getPlugins() { return List.copyOf(plugins.values()); }
    public void add(JavaPlugin plugin) { plugins.put(plugin.getName().toLowerCase(), plugin); }

    public void enablePlugin(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try { plugin.setEnabled(true); }
        catch (Throwable t) { plugin.getLogger().severe("Error occurred while enabling " + plugin.getName() + ": " + t); t.printStackTrace(); disablePlugin(plugin); return; }
        callEvent(new PluginEnableEvent(plugin));
    }
    public void disablePlugin(JavaPlugin plugin) {
        try { plugin.setEnabled(false); } catch (Throwable t) { plugin.getLogger().severe("Error occurred while disabling " + plugin.getName() + ": " + t); }
        handlers.removeIf(h -> h.plugin == plugin);
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a private @EventHandler is never registered here,
        // whereas Bukkit also scans declared methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, info));
        }
    }
    public void callEvent(Event event) {
        for (EventPriority priority : EventPriority.values())
            for (Handler h : handlers) {
                // A handler gets every event that is an instance of its parameter type, so one
                // taking Event receives all; Bukkit binds handlers to the event's HandlerList.
                if (h.info.priority() != priority || !h.method.getParameterTypes()[0].isInstance(event) || h.info.ignoreCancelled() && event.isCancelled()) continue;
                try { h.method.invoke(h.listener, event); }
                catch (Exception e) { System.out.println("Could not pass " + event.getClass().getSimpleName() + " to " + h.plugin.getName() + ": " + e.getCause()); }
            }
    }
}
