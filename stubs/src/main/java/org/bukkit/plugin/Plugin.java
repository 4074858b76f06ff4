package org.bukkit.plugin;

/**
 * Stand-in for the Bukkit API's Plugin: what the server loads and enables.
 */
public interface Plugin {

	void onEnable();
}
