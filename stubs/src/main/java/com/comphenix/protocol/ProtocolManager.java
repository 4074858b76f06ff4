package com.comphenix.protocol;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

/**
 * Stand-in for ProtocolLib's ProtocolManager: hands each packet of the stand-in server to the
 * listeners of its type, in the order they were added.
 */
public class ProtocolManager {

	private final List<PacketAdapter> listeners = new ArrayList<>();

	public void addPacketListener(PacketAdapter listener) {
		listeners.add(listener);
	}

	public void sendServerPacket(Player receiver, PacketContainer packet) throws InvocationTargetException {
		post(new PacketEvent(packet, receiver), true);
	}

	/**
	 * Returns false when a listener cancelled the packet, so the server ignores it.
	 */
	public boolean receiveClientPacket(Player sender, PacketContainer packet) {
		return post(new PacketEvent(packet, sender), false);
	}

	private boolean post(PacketEvent event, boolean sending) {
		for (PacketAdapter listener : listeners) {
			if (listener.getTypes().contains(event.getPacketType())) {
				if (sending) {
					listener.onPacketSending(event);
				} else {
					listener.onPacketReceiving(event);
				}
			}
		}
		return !event.isCancelled();
	}
}
