package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;

/**
 * Stand-in for the Bukkit API's Player: an online player of the stand-in server. What is sent to
 * it is printed with its name. A permission that is not set falls to operators, as an undeclared
 * permission does on the server.
 */
public class Player implements CommandSender {

	private final String name;
	private final PrintStream out;
	private final Map<String, Boolean> permissions = new HashMap<>();
	private int level;
	private GameMode gameMode = GameMode.SURVIVAL;
	private boolean op;

	public Player(String name, PrintStream out) {
		this.name = name;
		this.out = out;
	}

	public String getName() {
		return name;
	}

	public UUID getUniqueId() {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void giveExpLevels(int amount) {
		level = Math.max(0, level + amount);
	}

	public GameMode getGameMode() {
		return gameMode;
	}

	public void setGameMode(GameMode gameMode) {
		this.gameMode = gameMode;
	}

	public boolean isOp() {
		return op;
	}

	public void setOp(boolean op) {
		this.op = op;
	}

	public Map<String, Boolean> getPermissions() {
		return permissions;
	}

	@Override
	public boolean hasPermission(String name) {
		return permissions.getOrDefault(name, op);
	}

	@Override
	public void sendMessage(String message) {
		out.println("[" + name + "] " + message);
	}

	public void kickPlayer(String message) {
		out.println("[" + name + " was kicked] " + message);
	}
}
