package org.bukkit;

import java.util.logging.Logger;

/**
 * Stand-in for the Bukkit API's Bukkit class: the static way to the running server.
 */
public final class Bukkit {

	private static Server server;

	private Bukkit() {
	}

	public static Server getServer() {
		return server;
	}

	/**
	 * Called by the stand-in server when it starts.
	 */
	public static void setServer(Server server) {
		Bukkit.server = server;
	}

	public static Logger getLogger() {
		return server.getLogger();
	}
}
