// Stand-in for Citizens' CitizensAPI: the registry of the stand-in Citizens plug-in.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

public final class CitizensAPI {
    static NPCRegistry registry;
    private CitizensAPI() {}
    public static NPCRegistry getNPCRegistry() {
        if (registry == null) throw new IllegalStateException("no implementation set");
        return registry;
    }
    public static void setNPCRegistry(NPCRegistry r) { registry = r; }
}
