// Stand-in for Bukkit's Material: the item types the admin menu shows.
package org.bukkit;

public enum Material { GRAY_DYE, LIME_DYE, RED_DYE, ANVIL, COMPARATOR }
