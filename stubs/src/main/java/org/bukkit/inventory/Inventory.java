// Stand-in for Bukkit's Inventory: a titled row of slots.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/**
 * A constructible class here, unlike Bukkit's Inventory interface.
 */
public class Inventory {
    private final ItemStack[] items;
    private final Component title;
    public Inventory(int size, Component title) { items = new ItemStack[size]; this.title = title; }
    public int getSize() { return items.length; }
    public Component title() { return title; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
}
