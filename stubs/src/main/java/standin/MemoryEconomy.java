package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

import net.milkbowl.vault.economy.Economy;

/**
 * Part of the stand-in server, not of the plug-in: an economy that keeps each player's balance in
 * memory, registered under Vault's Economy as an economy plug-in does.
 */
public class MemoryEconomy implements Economy {

	private final Map<UUID, Double> balances = new HashMap<>();

	@Override
	public double getBalance(Player player) {
		return balances.getOrDefault(player.getUniqueId(), 0.0);
	}

	@Override
	public void withdrawPlayer(Player player, double amount) {
		balances.put(player.getUniqueId(), getBalance(player) - amount);
	}

	public void setBalance(Player player, double amount) {
		balances.put(player.getUniqueId(), amount);
	}
}
