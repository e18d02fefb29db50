// Stand-in for Citizens' MetadataStore: an NPC's saved metadata by key.
package net.citizensnpcs.api.npc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetadataStore {
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    @SuppressWarnings("unchecked")
    public <T> T get(String key) { return (T) values.get(key); }
    public void set(String key, Object value) { values.put(key, value); }
}
