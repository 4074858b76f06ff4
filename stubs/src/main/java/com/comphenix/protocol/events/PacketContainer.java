package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;

/**
 * Stand-in for ProtocolLib's PacketContainer: a packet's type and its integer and string fields.
 */
public class PacketContainer {

	private final PacketType type;
	/**
	 * Any index can be written here. ProtocolLib allows only the packet's real fields.
	 */
	private final StructureModifier<Integer> integers = new StructureModifier<>();
	private final StructureModifier<String> strings = new StructureModifier<>();

	public PacketContainer(PacketType type) {
		this.type = type;
	}

	public PacketType getType() {
		return type;
	}

	public StructureModifier<Integer> getIntegers() {
		return integers;
	}

	public StructureModifier<String> getStrings() {
		return strings;
	}
}
