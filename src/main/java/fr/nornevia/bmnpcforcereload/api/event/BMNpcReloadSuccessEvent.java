/*
 * An immutable Bukkit event that carries an NPC id, its model and an adapter name. In
 * apiRepairsAndFiresEvents the adapter is "api" in lower case, unlike the start event's upper-case
 * trigger.
 */
package fr.nornevia.bmnpcforcereload.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired by the reload queue; adapter is the adapter that applied the model.
 */
public final class BMNpcReloadSuccessEvent extends Event {
    /**
     * Bukkit looks up listeners through the static getHandlerList, so getHandlers returns this one
     * shared list for every instance.
     */
    private static final HandlerList HANDLERS=new HandlerList();
    private final int npcId; private final String model; private final String adapter;
    public BMNpcReloadSuccessEvent(int npcId,String model,String adapter){this.npcId=npcId;this.model=model;this.adapter=adapter;}
    public int getNpcId(){return npcId;}
    public String getModel(){return model;}
    public String getAdapter(){return adapter;}
    @Override public HandlerList getHandlers(){return HANDLERS;}
    public static HandlerList getHandlerList(){return HANDLERS;}
}
