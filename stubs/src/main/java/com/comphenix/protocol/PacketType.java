package com.comphenix.protocol;

/**
 * Stand-in for ProtocolLib's PacketType: the window packets of the game that the stand-in server
 * sends and receives.
 */
public class PacketType {

	private final String name;

	private PacketType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	public static class Play {

		public static class Server {
			public static final PacketType OPEN_WINDOW = new PacketType("OPEN_WINDOW");
			public static final PacketType WINDOW_DATA = new PacketType("WINDOW_DATA");
			public static final PacketType CLOSE_WINDOW = new PacketType("CLOSE_WINDOW");
		}

		public static class Client {
			public static final PacketType WINDOW_CLICK = new PacketType("WINDOW_CLICK");
			public static final PacketType CLOSE_WINDOW = new PacketType("CLOSE_WINDOW");
		}
	}
}
