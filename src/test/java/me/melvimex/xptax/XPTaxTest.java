/*
 * Runs the XPTax plug-in end to end on the server in standin.Main and checks the results of
 * console lines and player actions. Each test writes plugins/XPTax/config.yml from the bundled
 * config.yml plus its overrides. It then builds a new Main that loads the plug-in from the test
 * class path. Finally it drives the server with console lines and reads the printed output. The
 * expected numbers come from the "Name: level N" lines that Main prints after each player command.
 * A test that rewrites the file after start sends "xptax reload" to apply it.
 */
package me.melvimex.xptax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;

import standin.Main;

/**
 * Loads the plug-in on the stand-in server as it loads a jar, and plays the console and the
 * players.
 */
public class XPTaxTest {

	/**
	 * JUnit gives each test a new empty folder, used as the plugins folder, so config files never
	 * carry over from one test to the next.
	 */
	@TempDir
	File plugins;

	/**
	 * Gathers all that the server logger, the console and the players print. Every Main a test
	 * builds shares it, so run resets it before each batch of lines.
	 */
	final ByteArrayOutputStream output = new ByteArrayOutputStream();
	Main server;

	/**
	 * Writes plugins/XPTax/config.yml: the bundled one with settings such as "anvil.tax=3".
	 */
	@SuppressWarnings("unchecked")
	void configure(String... settings) throws Exception {
		// Starts from the bundled config.yml, so any key a test does not override keeps its
		// shipped value.
		Map<String, Object> config = new Yaml().load(getClass().getResourceAsStream("/config.yml"));
		for (String setting : settings) {
			// A setting such as "anvil.random-tax.min-tax=4" splits into the keys anvil,
			// random-tax and min-tax, and the value text "4".
			String[] keys = setting.split("=")[0].split("\\.");
			Map<String, Object> section = config;
			// Walks down every key but the last. Each of these must name a section that exists in
			// the bundled file, or a NullPointerException or ClassCastException follows.
			for (int i = 0; i < keys.length - 1; i++) {
				section = (Map<String, Object>) section.get(keys[i]);
			}
			// The value is parsed as YAML: "3" becomes an Integer, "2.5" a Double, "true" a
			// Boolean and "lower" a String. These are the types that FileConfiguration's getters
			// check for.
			section.put(keys[keys.length - 1], new Yaml().load(setting.split("=")[1]));
		}
		File file = new File(plugins, "XPTax/config.yml");
		// Creates plugins/XPTax so the write works before any server has made that folder.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), new Yaml().dump(config));
	}

	/**
	 * Writes the file before load enables the plug-in. The server has ProtocolLib, Vault and an
	 * economy.
	 */
	void start(String... settings) throws Exception {
		configure(settings);
		server = new Main(new PrintStream(output, true), plugins, true, true, true);
		server.load(getClass().getClassLoader());
	}

	/**
	 * Returns only what these lines printed. Main.run catches exceptions and prints their stack
	 * traces to this buffer, so a failing line shows up in the returned text instead of being
	 * thrown.
	 */
	String run(String... lines) {
		output.reset();
		for (String line : lines) {
			server.run(line);
		}
		return output.toString();
	}

	@Test
	void startWritesTheConfigAndAddsTheAnvilListenersWithProtocolLib() throws Exception {
		// Built without configure, so config.yml must be written by the plug-in itself, as the
		// first assertion checks.
		server = new Main(new PrintStream(output, true), plugins, true, true, true);
		server.load(getClass().getClassLoader());
		String log = output.toString();
		assertTrue(new File(plugins, "XPTax/config.yml").isFile());
		assertTrue(log.contains("[XPTax] Plugin by") && log.contains("ProtocolLib found!") && log.contains("Economy plugin found!"), log);
		assertNotNull(XPTax.getInstance());
		assertNotNull(XPTax.getEconomy());
		// Default anvil tax: 30 levels minus tax 7 minus cost 5 leaves 18.
		assertTrue(run("player Steve 30 survival", "anvil Steve 5").contains("Steve: level 18"));

		output.reset();
		// Without ProtocolLib, and with Vault but no economy, the anvil is not taxed: 30 minus
		// cost 5 leaves 25.
		server = new Main(new PrintStream(output, true), plugins, false, true, false);
		server.load(getClass().getClassLoader());
		log = output.toString();
		assertTrue(log.contains("ProtocolLib not found!") && log.contains("Economy plugin not found!"), log);
		assertTrue(run("player Steve 30 survival", "anvil Steve 5").contains("Steve: level 25"));

		// Here ProtocolLib and an economy are present, but anvil.enabled=false still leaves only
		// the cost.
		start("anvil.enabled=false");
		assertTrue(run("player Steve 30 survival", "anvil Steve 5").contains("Steve: level 25"));
	}

	@Test
	void helpShowsTheThreeLines() throws Exception {
		start();
		// Main prints each message with println, hence the line separator. The trailing empty
		// string keeps the final separator.
		assertEquals(String.join(System.lineSeparator(), "[XPTax] Commands:", "/xptax help - shows this help",
				"/xptax reload - reloads the configuration", ""), run("xptax help"));
	}

	@Test
	void reloadRereadsTheConfigForTheConsoleAndAdmins() throws Exception {
		start();
		// The file is rewritten after start, and the reload applies the new tax of 2: 30 minus 2
		// minus button 0's 1 level gives 27.
		configure("enchantment_table.tax=2");
		assertTrue(run("xptax reload").contains("[XPTax] Config. reloaded successfully!"));
		assertTrue(run("player Steve 30 survival", "enchant Steve 0 1").contains("Steve: level 27"));

		File config = new File(plugins, "XPTax/config.yml");
		// With the file deleted, reload is expected to write the default config back.
		config.delete();
		run("xptax reload");
		assertTrue(config.isFile());

		// The expected answers show that xptax.reload alone is refused, while adding xptax.admin
		// lets the reload through.
		String out = run("player Steve 30 survival xptax.reload", "as Steve xptax reload");
		assertTrue(out.contains("[Steve] You do not have permission to do that."), out);
		out = run("player Steve 30 survival xptax.reload xptax.admin", "as Steve xptax reload");
		assertTrue(out.contains("[Steve] [XPTax] Config. reloaded successfully!"), out);
		assertTrue(run("xptax other").contains("/xptax <help|reload>"));
	}

	@Test
	void tableTaxInLevels() throws Exception {
		start();
		// Button 2 takes 3 levels: 30 minus tax 7 minus 3 leaves 20.
		String out = run("player Steve 30 survival", "enchant Steve 2 30");
		assertTrue(out.contains("[Steve] 7 levels were taken as tax.") && out.contains("Steve: level 20"), out);
		// The price in the message is button+1 = 3, not the level cost 30. At 9 levels, tax 7 plus
		// price 3 = 10 is one short, so the level stays 9.
		out = run("player Steve 9 survival", "enchant Steve 2 30");
		assertTrue(out.contains("[Steve] Not enough levels: tax 7 + price 3 = 10, you need 1 more.") && out.contains("Steve: level 9"), out);
	}

	@Test
	void tableTaxInMoney() throws Exception {
		start("enchantment_table.money=true");
		// The tax is paid in money: balance 10 minus 7 leaves 3, and the level drops only by
		// button 0's 1 level, to 29.
		String out = run("player Steve 30 survival", "money Steve 10", "enchant Steve 0 1");
		assertTrue(out.contains("[Steve] 7 was taken as tax.") && out.contains("Steve: level 29, balance 3.0"), out);
		// A balance of 3 is 4 short of 7, so the enchant is cancelled and neither level nor
		// balance changes.
		out = run("enchant Steve 0 1");
		assertTrue(out.contains("[Steve] Not enough money for the tax of 7: you need 4 more.") && out.contains("Steve: level 29, balance 3.0"), out);
	}

	int drawnTax(String out) {
		// Reads the tax out of the "tax N + price" refusal message, the only place a test can see
		// a drawn value.
		Matcher matcher = Pattern.compile("tax (\\d+) \\+").matcher(out);
		assertTrue(matcher.find(), out);
		return Integer.parseInt(matcher.group(1));
	}

	@Test
	void tableRandomTaxIsDrawnInItsBoundsAndKeptUntilPaid() throws Exception {
		// Equal bounds of 4 fix the draw: 30 minus 4 minus 1 gives 25.
		start("enchantment_table.random-tax.enabled=true", "enchantment_table.random-tax.min-tax=4", "enchantment_table.random-tax.max-tax=4");
		assertTrue(run("player Steve 30 survival", "enchant Steve 0 1").contains("Steve: level 25"));

		// With bounds of 0, the drawn tax is expected between 7 and 49. Level 0 makes the enchant
		// fail, so the drawn value shows in the message.
		start("enchantment_table.random-tax.enabled=true", "enchantment_table.random-tax.min-tax=0", "enchantment_table.random-tax.max-tax=0");
		int tax = drawnTax(run("player Steve 0 survival", "enchant Steve 0 1"));
		assertTrue(tax >= 7 && tax <= 49, "tax " + tax);
		// Five more refused tries must report the same tax, so a draw is kept until it is paid.
		for (int i = 0; i < 5; i++) {
			assertEquals(tax, drawnTax(run("enchant Steve 0 1")));
		}
		// setPlayer reuses the same Player object, so the kept draw still applies. A level of
		// tax+1 covers the tax plus button 0's 1 level exactly, leaving 0.
		assertTrue(run("player Steve " + (tax + 1) + " survival", "enchant Steve 0 1").contains("Steve: level 0"));
	}

	@Test
	void anvilTaxInLevels() throws Exception {
		start();
		String out = run("player Steve 30 survival", "anvil Steve 5");
		assertTrue(out.contains("[Steve] 7 levels were taken as tax.") && out.contains("Steve: level 18"), out);
		// Clicking slot 0 instead of the result slot 2 takes neither cost nor tax.
		assertTrue(run("anvil Steve 5 0").contains("Steve: level 18"));
		// At 11 levels, tax 7 plus cost 5 = 12 is one short. The plug-in sends a server
		// close-window packet, which Main's listener prints, and the level stays 11.
		out = run("player Steve 11 survival", "anvil Steve 5");
		assertTrue(out.contains("[Steve] Not enough levels: tax 7 + cost 5 = 12, you need 1 more.")
				&& out.contains("[Steve's window closed by the server]") && out.contains("Steve: level 11"), out);
	}

	@Test
	void anvilTaxInMoney() throws Exception {
		start("anvil.money=true");
		String out = run("player Steve 30 survival", "money Steve 10", "anvil Steve 5");
		// Balance 10 minus tax 7 leaves 3, and the level 30 minus cost 5 leaves 25.
		assertTrue(out.contains("[Steve] 7 was taken as tax.") && out.contains("Steve: level 25, balance 3.0"), out);
		// The second try is 4 short of 7, so the click is refused and the window is closed by the
		// server.
		out = run("anvil Steve 5");
		assertTrue(out.contains("[Steve] Not enough money for the tax of 7: you need 4 more.")
				&& out.contains("[Steve's window closed by the server]") && out.contains("Steve: level 25, balance 3.0"), out);
	}

	@Test
	void anvilRandomTaxIsDrawnWhenTheWindowDataArrives() throws Exception {
		start("anvil.random-tax.enabled=true", "anvil.random-tax.min-tax=4", "anvil.random-tax.max-tax=4");
		// Fixed draw of 4 on the anvil: 30 minus 4 minus 5 gives 21.
		assertTrue(run("player Steve 30 survival", "anvil Steve 5").contains("Steve: level 21"));
	}

	@Test
	void percentageAndUnlockLevelCost() throws Exception {
		start("enchantment_table.percentage=true", "enchantment_table.tax=50", "anvil.percentage=true", "anvil.tax=50");
		// A tax of 50 percent of the price: button 2's price 3 gives 1.5, expected to round to 2,
		// and 30 minus 2 minus 3 gives 25. For the anvil, 50 percent of cost 10 is 5, and 25 minus
		// 5 minus 10 gives 10.
		assertTrue(run("player Steve 30 survival", "enchant Steve 2 30").contains("Steve: level 25"));
		assertTrue(run("anvil Steve 10").contains("Steve: level 10"));

		// Here the 10 percent is taken of the level cost 30, not of the price 1: tax 3, so 33
		// minus 3 minus 1 gives 29.
		start("enchantment_table.percentage=true", "enchantment_table.tax=10", "enchantment_table.calculate-tax-by-unlock-level=true");
		String out = run("player Steve 33 survival", "enchant Steve 0 30");
		assertTrue(out.contains("[Steve] 3 levels were taken as tax.") && out.contains("Steve: level 29"), out);
		// At 32 levels the expected shortfall of 1 means the requirement is the unlock level 30
		// plus tax 3 = 33, not tax plus price.
		out = run("player Steve 32 survival", "enchant Steve 0 30");
		assertTrue(out.contains("you need 1 more") && out.contains("Steve: level 32"), out);
	}

	@Test
	void theHighestDiscountWinsAndOperatorsGetAll() throws Exception {
		start();
		// With discounts of both 25 and 50, the expected 4 levels is tax 7 halved to 3.5 and
		// rounded up, so the higher discount applies.
		String out = run("player Steve 30 survival xptax.discount.enchantmenttable.25 xptax.discount.enchantmenttable.50", "enchant Steve 0 1");
		assertTrue(out.contains("[Steve] 4 levels were taken as tax."), out);
		// The anvil tax 7 at 50 percent also becomes 4: 30 minus 4 minus 5 gives 21.
		assertTrue(run("player Steve 30 survival xptax.discount.anvil.50", "anvil Steve 5").contains("Steve: level 21"));
		// Player.hasPermission gives an operator every permission that is not set, so the bypasses
		// are denied explicitly. The expected 25 = 30 minus cost 5 means the operator's discounts
		// left no tax.
		assertTrue(run("player Op 30 survival op -xptax.bypass -xptax.bypass.anvil", "anvil Op 5").contains("Op: level 25"));
	}

	@Test
	void taxRounding() throws Exception {
		// A tax of 2.5 rounded down gives 2, so 30 minus 2 minus 1 = 27. Normal rounding gives 3
		// and 26, and 2.4 rounded up also gives 3 and 26.
		start("tax-rounding=lower", "enchantment_table.tax=2.5");
		assertTrue(run("player Steve 30 survival", "enchant Steve 0 1").contains("Steve: level 27"));
		start("tax-rounding=normal", "enchantment_table.tax=2.5");
		assertTrue(run("player Steve 30 survival", "enchant Steve 0 1").contains("Steve: level 26"));
		start("tax-rounding=higher", "enchantment_table.tax=2.4");
		assertTrue(run("player Steve 30 survival", "enchant Steve 0 1").contains("Steve: level 26"));
	}

	@Test
	void bypassPermissions() throws Exception {
		start();
		// xptax.bypass covers both: 30 minus 1 minus 5 gives 24, with no tax.
		assertTrue(run("player Steve 30 survival xptax.bypass", "enchant Steve 0 1", "anvil Steve 5").contains("Steve: level 24"));
		// With only the anvil bypassed, the enchant gives 30 minus 7 minus 1 = 22, then the anvil
		// 22 minus 5 = 17.
		String out = run("player Steve 30 survival xptax.bypass.anvil", "enchant Steve 0 1", "anvil Steve 5");
		assertTrue(out.contains("Steve: level 22") && out.contains("Steve: level 17"), out);
		// With only the table bypassed, the enchant gives 29, then the anvil 29 minus 7 minus 5 =
		// 17.
		out = run("player Steve 30 survival xptax.bypass.enchantmenttable", "enchant Steve 0 1", "anvil Steve 5");
		assertTrue(out.contains("Steve: level 29") && out.contains("Steve: level 17"), out);
	}

	@Test
	void creativePlayersAreUntaxedAndEnchantForFree() throws Exception {
		start();
		// In creative mode, by default neither the tax nor the enchant price is taken, but the
		// anvil cost is: 30 minus 5 gives 25.
		assertTrue(run("player Steve 30 creative", "enchant Steve 2 30", "anvil Steve 5").contains("Steve: level 25"));
		// With all three bypasses off, the enchant gives 30 minus 7 minus 3 = 20, then the anvil
		// 20 minus 7 minus 5 = 8.
		start("enchantment_table.creative-tax-bypass=false", "anvil.creative-tax-bypass=false", "enchantment_table.creative-cost-bypass=false");
		String out = run("player Steve 30 creative", "enchant Steve 2 30", "anvil Steve 5");
		assertTrue(out.contains("Steve: level 20") && out.contains("Steve: level 8"), out);
	}

	@Test
	void noMessageWithoutNotifyAndNoTableTaxWhenDisabled() throws Exception {
		start("enchantment_table.notify_player=false", "anvil.notify_player=false");
		// Taxes are still taken, only without a message: 30 minus 7 minus 1 = 22, then 22 minus 7
		// minus 5 = 10.
		String out = run("player Steve 30 survival", "enchant Steve 0 1", "anvil Steve 5");
		assertFalse(out.contains("[Steve]"), out);
		assertTrue(out.contains("Steve: level 22") && out.contains("Steve: level 10"), out);
		// With the table tax off, only the price is taken: 30 minus 1 gives 29.
		start("enchantment_table.enabled=false");
		assertTrue(run("player Steve 30 survival", "enchant Steve 0 1").contains("Steve: level 29"));
	}

	/**
	 * Writes the integers as fields 0, 1, 2 and so on, in the order Main uses: the window id
	 * first, then a slot, or a property and its value.
	 */
	static PacketContainer packet(PacketType type, int... integers) {
		PacketContainer packet = new PacketContainer(type);
		for (int i = 0; i < integers.length; i++) {
			packet.getIntegers().write(i, integers[i]);
		}
		return packet;
	}

	@Test
	void onlyClosingTheTrackedWindowEndsTheTracking() throws Exception {
		start();
		// Window 50 is never reached by Main's counter in this test, because no anvil line runs.
		// The cost 5 goes in field 2 of WINDOW_DATA.
		run("player Steve 30 survival");
		Player steve = server.online("Steve");
		ProtocolManager packets = ProtocolLibrary.getProtocolManager();
		PacketContainer open = packet(PacketType.Play.Server.OPEN_WINDOW, 50);
		open.getStrings().write(0, "minecraft:anvil");
		packets.sendServerPacket(steve, open);
		packets.sendServerPacket(steve, packet(PacketType.Play.Server.WINDOW_DATA, 50, 0, 5));
		// Closing window 51 must not end the tracking of 50. Main charges no cost for these
		// hand-made clicks, so the 7 levels taken are the tax alone: 30 minus 7 gives 23.
		packets.receiveClientPacket(steve, packet(PacketType.Play.Client.CLOSE_WINDOW, 51));
		packets.receiveClientPacket(steve, packet(PacketType.Play.Client.WINDOW_CLICK, 50, 2));
		assertEquals(23, steve.getLevel());
		// After window 50 itself is closed, a new click is not taxed and the level stays 23.
		packets.receiveClientPacket(steve, packet(PacketType.Play.Client.CLOSE_WINDOW, 50));
		packets.receiveClientPacket(steve, packet(PacketType.Play.Client.WINDOW_CLICK, 50, 2));
		assertEquals(23, steve.getLevel());

		// Window ids are counted per player: Alex's anvil with Steve's id neither prices nor ends Steve's.
		run("player Alex 30 survival");
		Player alex = server.online("Alex");
		// Steve's window 50 reopens with cost 5, and Alex gets his own window 50 with cost 20.
		// Alex closing his 50 must leave Steve's tracked, so Steve's click is still taxed: 23
		// minus 7 gives 16.
		packets.sendServerPacket(steve, open);
		packets.sendServerPacket(steve, packet(PacketType.Play.Server.WINDOW_DATA, 50, 0, 5));
		packets.sendServerPacket(alex, open);
		packets.sendServerPacket(alex, packet(PacketType.Play.Server.WINDOW_DATA, 50, 0, 20));
		packets.receiveClientPacket(alex, packet(PacketType.Play.Client.CLOSE_WINDOW, 50));
		packets.receiveClientPacket(steve, packet(PacketType.Play.Client.WINDOW_CLICK, 50, 2));
		assertEquals(16, steve.getLevel());
	}
}
