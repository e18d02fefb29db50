/*
 * An immutable Bukkit event that carries an NPC id, its model and an error text, read through
 * getters. apiRepairsAndFiresEvents expects "NPC non spawn" as the error for an unspawned NPC.
 */
package fr.nornevia.bmnpcforcereload.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired by the reload queue; error is the error of the last try.
 */
public final class BMNpcReloadFailureEvent extends Event {
    /**
     * Bukkit looks up listeners through the static getHandlerList, so getHandlers returns this one
     * shared list for every instance.
     */
    private static final HandlerList HANDLERS=new HandlerList();
    private final int npcId; private final String model; private final String error;
    public BMNpcReloadFailureEvent(int npcId,String model,String error){this.npcId=npcId;this.model=model;this.error=error;}
    public int getNpcId(){return npcId;}
    public String getModel(){return model;}
    public String getError(){return error;}
    @Override public HandlerList getHandlers(){return HANDLERS;}
    public static HandlerList getHandlerList(){return HANDLERS;}
}
