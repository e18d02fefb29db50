// Stand-in for Bukkit's ServerCommandEvent: a console line, without a slash.
package org.bukkit.event.server;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class ServerCommandEvent extends Event implements Cancellable {
    private final String command;
    public ServerCommandEvent(CommandSender sender, String command) { this.command = command; }
    public String getCommand() { return command; }
}
