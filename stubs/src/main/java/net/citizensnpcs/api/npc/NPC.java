// Stand-in for Citizens' NPC: id, name, metadata, traits and, when spawned, an entity.
package net.citizensnpcs.api.npc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.citizensnpcs.api.trait.Trait;
import org.bukkit.entity.Entity;

public class NPC {
    private final int id;
    private final String name;
    private final MetadataStore data = new MetadataStore();
    private final List<Trait> traits = new CopyOnWriteArrayList<>();
    private Entity entity;
    public NPC(int id, String name) { this.id = id; this.name = name; }
    public int getId() { return id; }
    public String getName() { return name; }
    public MetadataStore data() { return data; }
    public Iterable<Trait> getTraits() { return traits; }
    public void addTrait(Trait trait) { traits.add(trait); }
    public boolean isSpawned() { return entity != null; }
    public Entity getEntity() { return entity; }
    /**
     * Only stores the given entity; Citizens' NPC.spawn takes a Location and creates the entity
     * itself.
     */
    public void spawn(Entity entity) { this.entity = entity; }
}
