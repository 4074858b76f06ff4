package com.comphenix.protocol;

/**
 * Stand-in for ProtocolLib's ProtocolLibrary: the static way to the protocol manager of the
 * enabled ProtocolLib plug-in.
 */
public class ProtocolLibrary {

	static ProtocolManager protocolManager;

	public static ProtocolManager getProtocolManager() {
		return protocolManager;
	}
}
