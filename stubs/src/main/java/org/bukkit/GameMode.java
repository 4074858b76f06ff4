package org.bukkit;

/**
 * Stand-in for the Bukkit API's GameMode, with the modes the stand-in server sets.
 */
public enum GameMode {
	SURVIVAL,
	CREATIVE;
}
