/*
 * Immutable settings of one configured NPC, as built by ReloadService.entries().
 */
package fr.nornevia.bmnpcforcereload;

public record NpcEntry(String key,int npcId,String model,boolean enabled,boolean onStartup,boolean onWorldLoad,boolean onChunkLoad,int retryAttempts,long retryDelayTicks){}
