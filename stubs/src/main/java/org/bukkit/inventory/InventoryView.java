// Stand-in for Bukkit's InventoryView: what a player has open, titled like its inventory.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final HumanEntity player;
    private final Inventory top;
    public InventoryView(HumanEntity player, Inventory top) { this.player = player; this.top = top; }
    public HumanEntity getPlayer() { return player; }
    public Inventory getTopInventory() { return top; }
    public Component title() { return top.title(); }
}
