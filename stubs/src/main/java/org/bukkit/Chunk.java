// Stand-in for Bukkit's Chunk: 16×16 blocks of a world, loaded or not.
package org.bukkit;

public class Chunk {
    private final World world;
    private final int x, z;
    Chunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }
    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    private long key() { return ((long) x << 32) ^ (z & 0xffffffffL); }
    public boolean isLoaded() { return world.loaded.contains(key()); }
    public boolean load() { world.loaded.add(key()); return true; }
}
