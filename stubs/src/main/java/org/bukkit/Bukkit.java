// Stand-in for Paper's Bukkit facade: static calls handed on to the one stand-in Server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.io.File;
import java.util.Collection;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    static Server server;
    private Bukkit() {}
    public static Server getServer() { return server; }
    public static String getName() { return server.getName(); }
    public static String getIp() { return server.ip; }
    public static int getPort() { return server.port; }
    public static String getMinecraftVersion() { return Server.MINECRAFT_VERSION; }
    public static int getMaxPlayers() { return server.maxPlayers; }
    public static Collection<Player> getOnlinePlayers() { return server.players.values(); }
    public static PluginManager getPluginManager() { return server.pluginManager; }
    public static CommandSender getConsoleSender() { return server.console; }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }
    /**
     * The owner is dropped, so the inventory has no holder, unlike Bukkit, where getHolder returns
     * it.
     */
    public static Inventory createInventory(InventoryHolder owner, int size, Component title) { return new Inventory(size, title); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.scheduler; }
    public static RegionScheduler getRegionScheduler() { return server.regions; }
    public static File getUpdateFolderFile() { return new File(server.pluginsFolder, "update"); }
}
