package org.bukkit.event.enchantment;

import org.bukkit.entity.Player;

/**
 * Stand-in for the Bukkit API's EnchantItemEvent: a player takes an enchant from a table button.
 */
public class EnchantItemEvent {

	private final Player enchanter;
	private final int expLevelCost;
	private final int button;
	private boolean cancelled;

	public EnchantItemEvent(Player enchanter, int expLevelCost, int button) {
		this.enchanter = enchanter;
		this.expLevelCost = expLevelCost;
		this.button = button;
	}

	public Player getEnchanter() {
		return enchanter;
	}

	public int getExpLevelCost() {
		return expLevelCost;
	}

	public int whichButton() {
		return button;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}
}
