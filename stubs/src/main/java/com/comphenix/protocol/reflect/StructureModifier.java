package com.comphenix.protocol.reflect;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ProtocolLib's StructureModifier: a packet's fields of one type, by index.
 */
public class StructureModifier<T> {

	private final Map<Integer, T> fields = new HashMap<>();

	public T read(int index) {
		if (!fields.containsKey(index)) {
			throw new IndexOutOfBoundsException("No field " + index);
		}
		return fields.get(index);
	}

	/**
	 * Unlike read, gives null for a field that is not there.
	 */
	public T readSafely(int index) {
		return fields.get(index);
	}

	public StructureModifier<T> write(int index, T value) {
		fields.put(index, value);
		return this;
	}
}
