// Stand-in for Citizens' Trait: something another plug-in attaches to an NPC.
package net.citizensnpcs.api.trait;

public abstract class Trait {}
