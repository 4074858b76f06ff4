package net.milkbowl.vault.economy;

import org.bukkit.entity.Player;

/**
 * Stand-in for Vault's Economy API: the balance of a player, and taking money from it.
 */
public interface Economy {

	double getBalance(Player player);

	void withdrawPlayer(Player player, double amount);
}
