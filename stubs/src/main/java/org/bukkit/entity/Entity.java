// Stand-in for Bukkit's Entity: a named body at a location; `model` is what BetterModel last put on it.
package org.bukkit.entity;

import org.bukkit.Location;

public class Entity {
    private final String name;
    private final Location location;
    public volatile String model;
    public Entity(String name, Location location) { this.name = name; this.location = location; }
    public String getName() { return name; }
    public Location getLocation() { return location; }
}
