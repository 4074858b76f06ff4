package com.comphenix.protocol.events;

import java.util.List;

import org.bukkit.plugin.Plugin;

import com.comphenix.protocol.PacketType;

/**
 * Stand-in for ProtocolLib's PacketAdapter: a listener for the packets of the given types.
 */
public abstract class PacketAdapter {

	private final List<PacketType> types;

	public PacketAdapter(Plugin plugin, ListenerPriority priority, PacketType... types) {
		this.types = List.of(types);
	}

	public List<PacketType> getTypes() {
		return types;
	}

	public void onPacketSending(PacketEvent event) {
	}

	public void onPacketReceiving(PacketEvent event) {
	}
}
