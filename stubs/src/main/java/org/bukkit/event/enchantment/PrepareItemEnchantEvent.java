package org.bukkit.event.enchantment;

import org.bukkit.entity.Player;

/**
 * Stand-in for the Bukkit API's PrepareItemEnchantEvent: an item is put on a table and its offers
 * are shown.
 */
public class PrepareItemEnchantEvent {

	private final Player enchanter;

	public PrepareItemEnchantEvent(Player enchanter) {
		this.enchanter = enchanter;
	}

	public Player getEnchanter() {
		return enchanter;
	}
}
