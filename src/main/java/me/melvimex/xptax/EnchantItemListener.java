/*
 * Charges an extra XP or money tax when a player enchants at a table, cancelling the enchant when
 * they cannot pay. It reads ConfigManager, draws a per-player random tax from the plugin's map
 * that the prepare listener fills, and applies Helper discounts and rounding. After a successful
 * charge the map entry is cleared, so the next prepare draws a new value.
 */
package me.melvimex.xptax;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.enchantment.EnchantItemEvent;

public class EnchantItemListener implements Listener {

	XPTax plugin;

	public EnchantItemListener(XPTax plugin) {
		this.plugin = plugin;

	}

	@EventHandler
	public void onEnchant(EnchantItemEvent event) {
		if (!ConfigManager.tableEnabled) {
			return;
		}
		Player player = event.getEnchanter();
		// Refunds button index plus one levels, e.g. the third button (index 2) gives back 3; this
		// happens even when the tax bypass below also applies.
		if (ConfigManager.tableCreativeCostBypass && player.getGameMode().equals(GameMode.CREATIVE)) {         
			player.giveExpLevels(event.whichButton() + 1);    
		}
		if (ConfigManager.tableCreativeTaxBypass && player.getGameMode().equals(GameMode.CREATIVE)) {
			return;
		}      
		int playerLevel = player.getLevel();
		double playerMoney = 0;
		int itemCost;

		if (ConfigManager.tableCalculateTaxByUnlockLevel) {
			itemCost = event.getExpLevelCost();
		} else {
			itemCost = event.whichButton() + 1;
		}
		double tax = ConfigManager.tableTax;
		if (ConfigManager.tableRandomTaxEnabled) {
			// Relies on the prepare listener having stored a value for this player first.
			tax = plugin.tableRandomTax.get(player.getUniqueId());
		}
		// Percentage mode treats tax as a percent of itemCost: tax 10, cost 30 gives 3.
		if (ConfigManager.tablePercentage) {
			tax = tax / 100;
			tax = itemCost * tax;
		}
		double discount = 0;
		if ((discount = Helper.getDiscount(player, Helper.TaxSource.ENCHANTMENT_TABLE)) != 0) {
			// A 50 percent discount turns 3 into 1.5, which NORMAL rounding makes 2.
			tax *= 1 - (discount / 100);
		}
		tax = Helper.roundTax(tax);
		if (!ConfigManager.tableMoney) {
			// Example: tax 2, price 30, level 31 gives total 32 and %needed% 1.
			final String not_enough_xp = ConfigManager.tableNotEnoughXp
					.replaceAll("%tax%", Integer.toString((int) tax))
					.replaceAll("%price%", Integer.toString(itemCost))
					.replaceAll("%total%", Integer.toString((int) (tax + itemCost)))
					.replaceAll("%needed%", Integer.toString((int) ((tax + itemCost) - playerLevel)));
			final String xp_notification = ConfigManager.tableXpRemoved
					.replaceAll("%tax%", Integer.toString((int) tax));
			// Bypass holders skip the charge and the enchant goes ahead; messages are built before
			// this check.
			if (player.hasPermission("xptax.bypass.enchantmenttable") || player.hasPermission("xptax.bypass")) {
				return;
			}
			// Requires levels for both the cost and the tax, but only the tax is removed here.
			if (playerLevel - itemCost - (int) tax >= 0) {
				player.giveExpLevels(((int) tax) * -1);
				plugin.tableRandomTax.remove(player.getUniqueId());
				if (ConfigManager.tableNotifyPlayer) {
					player.sendMessage(xp_notification);
				}
			} else {
				if (ConfigManager.tableNotifyPlayer) {
					player.sendMessage(not_enough_xp);
				}
				event.setCancelled(true);
			}
		} else {
			// If Vault is not loaded, money mode charges nothing and never cancels.
			if (Bukkit.getServer().getPluginManager().getPlugin("Vault") != null) {
				playerMoney = XPTax.getEconomy().getBalance(player);
				final String not_enough_money = ConfigManager.tableNotEnoughMoney
						.replaceAll("%tax%", Integer.toString((int) tax))
						.replaceAll("%needed%", Integer.toString((int) (tax - playerMoney)));
				final String money_notification = ConfigManager.tableMoneyRemoved
						.replaceAll("%tax%", Integer.toString((int) tax));
				if (player.hasPermission("xptax.bypass.enchantmenttable") || player.hasPermission("xptax.bypass")) {
					return;
				}
				// Money is compared against the rounded tax, not the integer shown in the message.
				if (tax > playerMoney) {
					if (ConfigManager.tableNotifyPlayer) {
						player.sendMessage(not_enough_money);
					}
					event.setCancelled(true);
				} else {
					if (ConfigManager.tableNotifyPlayer) {
						player.sendMessage(money_notification);
					}
					XPTax.getEconomy().withdrawPlayer(player, tax);
					plugin.tableRandomTax.remove(player.getUniqueId());
				}
			}
		}
	}

}
