package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLib;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import net.milkbowl.vault.economy.Economy;

/**
 * A plain stand-in for a Minecraft server, the host program and not part of the plug-in. It loads
 * plug-ins as the server does (plugin.yml, the main class, plugins/&lt;name&gt;/, onEnable), with
 * stand-in ProtocolLib and Vault plug-ins and an economy unless left out, and reads console lines, some of which
 * play the part of the players.
 */
public class Main {

	private final PrintStream out;
	private final File pluginsFolder;
	private final Server server;
	private final ProtocolManager protocolManager;
	private final MemoryEconomy economy;
	private final Map<String, JavaPlugin> commands = new HashMap<>();
	private final Map<String, String> usages = new HashMap<>();
	private final Map<String, Player> players = new HashMap<>();
	private final CommandSender console;
	private int windowIds;
	private boolean closedByServer;

	public Main(PrintStream out, File pluginsFolder, boolean protocolLib, boolean vault, boolean withEconomy) {
		this.out = out;
		this.pluginsFolder = pluginsFolder;
		server = new Server(out);
		console = new CommandSender() {
			@Override
			public void sendMessage(String message) {
				out.println(message);
			}

			@Override
			public boolean hasPermission(String name) {
				return true;
			}
		};
		if (protocolLib) {
			ProtocolLib plugin = new ProtocolLib();
			enable("ProtocolLib", plugin, Main.class.getClassLoader());
			protocolManager = ProtocolLibrary.getProtocolManager();
			// The player's client: a close-window packet from the server shuts its window.
			protocolManager.addPacketListener(new PacketAdapter(plugin, ListenerPriority.NORMAL, PacketType.Play.Server.CLOSE_WINDOW) {
				@Override
				public void onPacketSending(PacketEvent event) {
					closedByServer = true;
					out.println("[" + event.getPlayer().getName() + "'s window closed by the server]");
				}
			});
		} else {
			protocolManager = null;
		}
		if (vault) {
			enable("Vault", new JavaPlugin() {
			}, Main.class.getClassLoader());
		}
		economy = vault && withEconomy ? new MemoryEconomy() : null;
		if (economy != null) {
			server.getServicesManager().register(Economy.class, economy);
		}
	}

	public static void main(String[] args) throws Exception {
		List<String> options = Arrays.asList(args);
		Main main = new Main(System.out, new File("plugins"), !options.contains("--no-protocollib"), !options.contains("--no-vault"),
				!options.contains("--no-economy"));
		for (String arg : args) {
			if (!arg.startsWith("--")) {
				main.load(new URLClassLoader(new URL[] {new File(arg).toURI().toURL()}, Main.class.getClassLoader()));
			}
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && main.run(line)) {
		}
	}

	/**
	 * Loads the plug-in whose plugin.yml the class loader holds, and enables it.
	 */
	@SuppressWarnings("unchecked")
	public void load(ClassLoader loader) throws Exception {
		Map<String, Object> description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
		declared.forEach((name, command) -> {
			commands.put(name, plugin);
			usages.put(name, String.valueOf(command.get("usage")));
		});
		enable((String) description.get("name"), plugin, loader);
	}

	private void enable(String name, JavaPlugin plugin, ClassLoader loader) {
		plugin.init(server, new File(pluginsFolder, name), loader);
		server.getPluginManager().addPlugin(name, plugin);
		plugin.onEnable();
	}

	/**
	 * Runs one console line; false once it is "stop".
	 */
	public boolean run(String line) {
		String[] words = line.trim().split("\\s+");
		try {
			switch (words[0]) {
			case "":
				break;
			case "stop":
				return false;
			case "player":
				setPlayer(words);
				show(words[1]);
				break;
			case "money":
				if (economy == null) {
					throw new IllegalStateException("Vault is not loaded");
				}
				economy.setBalance(online(words[1]), Double.parseDouble(words[2]));
				show(words[1]);
				break;
			case "as":
				command(online(words[1]), Arrays.copyOfRange(words, 2, words.length));
				show(words[1]);
				break;
			case "enchant":
				enchant(online(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
				show(words[1]);
				break;
			case "anvil":
				anvil(online(words[1]), Integer.parseInt(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 2);
				show(words[1]);
				break;
			default:
				command(console, words);
			}
		} catch (Exception e) {
			e.printStackTrace(out);
		}
		return true;
	}

	public Player online(String name) {
		Player player = players.get(name);
		if (player == null) {
			throw new IllegalArgumentException("No player " + name + " is online");
		}
		return player;
	}

	private void setPlayer(String[] words) {
		Player player = players.computeIfAbsent(words[1], name -> new Player(name, out));
		player.setLevel(Integer.parseInt(words[2]));
		player.setGameMode(GameMode.valueOf(words[3].toUpperCase()));
		player.setOp(words.length > 4 && words[4].equals("op"));
		player.getPermissions().clear();
		// A permission with a leading "-" is denied, as a permission set to false is.
		for (int i = player.isOp() ? 5 : 4; i < words.length; i++) {
			boolean denied = words[i].startsWith("-");
			player.getPermissions().put(denied ? words[i].substring(1) : words[i], !denied);
		}
	}

	private void show(String name) {
		Player player = online(name);
		out.println(name + ": level " + player.getLevel() + (economy == null ? "" : ", balance " + economy.getBalance(player)));
	}

	private void command(CommandSender sender, String[] words) {
		String name = words[0].toLowerCase();
		JavaPlugin plugin = commands.get(name);
		if (plugin == null) {
			sender.sendMessage("Unknown command: " + words[0]);
		} else if (!plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length))) {
			sender.sendMessage(usages.get(name).replace("<command>", words[0]));
		}
	}

	/**
	 * The game takes the button's levels, button+1, unless the enchant is cancelled.
	 */
	private void enchant(Player player, int button, int levelCost) {
		server.getPluginManager().callEvent(new PrepareItemEnchantEvent(player));
		EnchantItemEvent event = new EnchantItemEvent(player, levelCost, button);
		server.getPluginManager().callEvent(event);
		// Levels are taken without the game's check that the player has both the level cost and
		// button+1 levels. giveExpLevels only keeps the result from going below zero.
		if (!event.isCancelled()) {
			player.giveExpLevels(-(button + 1));
		}
	}

	/**
	 * The packets of one use of an anvil: the server opens the window and sends its cost, the
	 * player clicks a slot and then closes the window, unless the server closed it. Taking the
	 * result, slot 2, costs the levels unless the click is cancelled.
	 */
	private void anvil(Player player, int cost, int slot) throws Exception {
		// One counter serves all players and never wraps. The game counts window ids per player,
		// cycling from 1 to 100.
		int window = ++windowIds;
		boolean clicked = true;
		closedByServer = false;
		if (protocolManager != null) {
			PacketContainer open = new PacketContainer(PacketType.Play.Server.OPEN_WINDOW);
			open.getIntegers().write(0, window);
			open.getStrings().write(0, "minecraft:anvil");
			protocolManager.sendServerPacket(player, open);
			PacketContainer data = new PacketContainer(PacketType.Play.Server.WINDOW_DATA);
			data.getIntegers().write(0, window).write(1, 0).write(2, cost);
			protocolManager.sendServerPacket(player, data);
			PacketContainer click = new PacketContainer(PacketType.Play.Client.WINDOW_CLICK);
			click.getIntegers().write(0, window).write(1, slot);
			clicked = protocolManager.receiveClientPacket(player, click);
		}
		// Charged even to creative players and without a level check. In the game, creative
		// players take the result for free, and others must have the cost in levels.
		if (clicked && slot == 2) {
			player.giveExpLevels(-cost);
		}
		if (protocolManager != null && !closedByServer) {
			PacketContainer close = new PacketContainer(PacketType.Play.Client.CLOSE_WINDOW);
			close.getIntegers().write(0, window);
			protocolManager.receiveClientPacket(player, close);
		}
	}
}
