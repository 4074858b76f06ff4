package com.comphenix.protocol;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the ProtocolLib plug-in: enabling it starts a new protocol manager.
 */
public class ProtocolLib extends JavaPlugin {

	@Override
	public void onEnable() {
		ProtocolLibrary.protocolManager = new ProtocolManager();
	}
}
