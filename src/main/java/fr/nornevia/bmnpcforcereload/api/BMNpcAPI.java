package fr.nornevia.bmnpcforcereload.api;

import fr.nornevia.bmnpcforcereload.BMNpcForceReloadPlugin;

import java.util.concurrent.CompletableFuture;

/**
 * Entry point for other plugins. The future completes true when the repair succeeded, false on a
 * failure, an unknown NPC, a merged duplicate or a request dropped when the plugin stops or reloads.
 */
public final class BMNpcAPI {
    private static BMNpcForceReloadPlugin plugin;
    private BMNpcAPI(){}
    public static void initialize(BMNpcForceReloadPlugin p){plugin=p;}
    public static CompletableFuture<Boolean> reloadNpc(int npcId){return plugin.reloadService().enqueueNpcApi(npcId);}
}
