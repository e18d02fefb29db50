/*
 * An immutable Bukkit event that carries an NPC id, its model and a trigger name.
 * apiRepairsAndFiresEvents sees the trigger "API" in upper case for a request made through
 * BMNpcAPI.
 */
package fr.nornevia.bmnpcforcereload.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired by the reload queue; trigger is the trigger name.
 */
public final class BMNpcReloadStartEvent extends Event {
    /**
     * Bukkit looks up listeners through the static getHandlerList, so getHandlers returns this one
     * shared list for every instance.
     */
    private static final HandlerList HANDLERS=new HandlerList();
    private final int npcId; private final String model; private final String trigger;
    public BMNpcReloadStartEvent(int npcId,String model,String trigger){this.npcId=npcId;this.model=model;this.trigger=trigger;}
    public int getNpcId(){return npcId;}
    public String getModel(){return model;}
    public String getTrigger(){return trigger;}
    @Override public HandlerList getHandlers(){return HANDLERS;}
    public static HandlerList getHandlerList(){return HANDLERS;}
}
