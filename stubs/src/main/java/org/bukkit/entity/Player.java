// Stand-in for Bukkit's Player: has a permission only once made operator; prints and keeps what it
// receives, and prints the inventory it opens slot by slot.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    public final List<String> received = new CopyOnWriteArrayList<>();
    public boolean op;
    private InventoryView view;
    public Player(String name, Location location) { super(name, location); }
    /**
     * The UUID is always the offline-mode one derived from the name.
     */
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + getName()).getBytes(StandardCharsets.UTF_8)); }
    /**
     * Every permission is granted exactly when op is set, whatever the argument; Bukkit also
     * honours permission defaults and attachments.
     */
    public boolean hasPermission(String permission) { return op; }
    public void sendMessage(Component message) { received.add(Server.print(getName(), message)); }
    public InventoryView getOpenInventory() { return view; }
    public InventoryView openInventory(Inventory inventory) {
        view = new InventoryView(this, inventory);
        Server.print(getName(), Component.text("[inventaire] ").append(inventory.title()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack it = inventory.getItem(slot);
            if (it == null) continue;
            Component line = Component.text("  " + slot + " " + it.getType() + " ").append(it.getItemMeta().displayName());
            for (Component lore : it.getItemMeta().lore()) line = line.append(Component.text(" | ")).append(lore);
            Server.print(getName(), line);
        }
        return view;
    }
}
