// Stand-in for Bukkit's World: a name, a UID and the set of its loaded chunks.
package org.bukkit;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class World {
    private final String name;
    private final UUID uid = UUID.randomUUID();
    final Set<Long> loaded = ConcurrentHashMap.newKeySet();
    public World(String name) { this.name = name; }
    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Chunk getChunkAt(int x, int z) { return new Chunk(this, x, z); }
}
