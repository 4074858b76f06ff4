/*
 * Draws a random table tax for each player when an enchanting table offer is prepared and stores
 * it in the plugin's map, where the enchant listener reads it.
 */
package me.melvimex.xptax;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;

public class PrepareItemEnchantListener implements Listener {

	XPTax plugin;

	public PrepareItemEnchantListener(XPTax plugin) {
		this.plugin = plugin;
	}

	@EventHandler
	public void onPrepareItem(PrepareItemEnchantEvent event) {
		Player player = event.getEnchanter();
		// Keeps the same tax until a paid enchant removes it.
		if (plugin.tableRandomTax.containsKey(player.getUniqueId())) {
			return;
		}
		int minTax = ConfigManager.tableRandomTaxMin;
		int maxTax = ConfigManager.tableRandomTaxMax;
		// E.g. min 5, max 3: min becomes 7, then max 3 is below 7 and becomes 49, so the range is
		// 7 to 49 inclusive.
		if (minTax <= 0 || minTax > maxTax) {
			minTax = 7;
		}
		if (maxTax <= 0 || maxTax < minTax) {
			maxTax = 49;
		}
		List<Integer> numbers = new ArrayList<>();
		for (int i = minTax; i <= maxTax; i++) {
			numbers.add(i);
		}
		int random = numbers.get(new Random().nextInt(numbers.size()));
		plugin.tableRandomTax.put(player.getUniqueId(), random);
	}
}
