// Stand-in for Citizens' NPCRegistry: the NPCs by id, in saves.yml order.
package net.citizensnpcs.api.npc;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class NPCRegistry implements Iterable<NPC> {
    private final Map<Integer, NPC> npcs = new LinkedHashMap<>();
    public void add(NPC npc) { npcs.put(npc.getId(), npc); }
    public NPC getById(int id) { return npcs.get(id); }
    @Override public Iterator<NPC> iterator() { return npcs.values().iterator(); }
}
