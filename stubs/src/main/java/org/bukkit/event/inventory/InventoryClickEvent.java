// Stand-in for Bukkit's InventoryClickEvent: a left or right click on a raw slot of an open view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private final boolean right;
    public InventoryClickEvent(InventoryView view, int rawSlot, boolean right) { this.view = view; this.rawSlot = rawSlot; this.right = right; }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public InventoryView getView() { return view; }
    public int getRawSlot() { return rawSlot; }
    public boolean isRightClick() { return right; }
}
