/*
 * Shared tax helpers: rounds a tax by the configured mode and finds a player's discount percent
 * from permissions.
 */
package me.melvimex.xptax;

import org.bukkit.entity.Player;

public class Helper {

	public enum Rounding {
		LOWER,
		NORMAL,
		HIGHER;
	}

	public static enum TaxSource {
		ANVIL,
		ENCHANTMENT_TABLE
	}

	/**
	 * With 2.5, LOWER gives 2, NORMAL 3 and HIGHER 3.
	 */
	public static long roundTax(double tax) {
		Rounding rounding = ConfigManager.taxRounding;
		if (rounding.equals(Rounding.NORMAL)) {
			return Math.round(tax);
		} else if (rounding.equals(Rounding.LOWER)) {
			return (long) Math.floor(tax);
		} else if (rounding.equals(Rounding.HIGHER)) {
			return (long) Math.ceil(tax);
		}
		return Math.round(tax);
	}

	public static double getDiscount(Player player, TaxSource source) {
		String type = null;
		switch (source) {
		case ANVIL:
			type = "anvil";
			break;
		case ENCHANTMENT_TABLE:
			type = "enchantmenttable";
			break;
		}
		// Scanning down from 100 makes the highest granted discount win; operators always get 100,
		// and no match gives 0.
		for (int i = 100; i > 0; i--) {
			if (player.isOp()) {
				return 100;
			}
			if (player.hasPermission("xptax.discount." + type + "." + Integer.toString(i))) {
				return i;
			}
		}
		return 0;
	}
}
