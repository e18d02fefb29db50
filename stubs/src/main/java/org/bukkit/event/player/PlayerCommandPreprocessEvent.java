// Stand-in for Bukkit's PlayerCommandPreprocessEvent: a player typed a /command.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class PlayerCommandPreprocessEvent extends Event implements Cancellable {
    private final String message;
    public PlayerCommandPreprocessEvent(Player player, String message) { this.message = message; }
    public String getMessage() { return message; }
}
