package org.bukkit.command;

/**
 * Stand-in for the Bukkit API's CommandSender: the console or a player.
 */
public interface CommandSender {

	void sendMessage(String message);

	void sendMessage(String[] messages);

	boolean hasPermission(String name);
}
