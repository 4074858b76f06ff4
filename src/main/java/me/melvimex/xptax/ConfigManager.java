/*
 * Loads the enchanting-table and anvil tax settings and messages from the plugin config into
 * static fields, so listeners and Helper can read them directly without holding an instance. The
 * constructor calls load once, and calling load again re-reads every value from whatever
 * configuration the plugin holds at that moment. Nothing here checks ranges; the random-tax bounds
 * are corrected later, when they are used.
 */
package me.melvimex.xptax;

public class ConfigManager {

	/**
	 * Source of getConfig for every read in load.
	 */
	final XPTax plugin;

	static String noPermission;

	/**
	 * Message templates; the enchant listener replaces placeholders such as %tax% and %needed% in
	 * them before sending.
	 */
	static String tableXpRemoved;
	static String tableMoneyRemoved;
	static String tableNotEnoughXp;
	static String tableNotEnoughMoney;

	static String anvilXpRemoved;
	static String anvilMoneyRemoved;
	static String anvilNotEnoughXp;
	static String anvilNotEnoughMoney;

	/**
	 * Uses the nested Helper.Rounding, which is the type roundTax checks.
	 */
	static Helper.Rounding taxRounding;

	// enchant table
	static boolean tableEnabled;
	static boolean tableCreativeTaxBypass;
	static boolean tableCreativeCostBypass;
	static boolean tableMoney;
	static boolean tablePercentage;
	/**
	 * When true, the tax base is the event's level cost; otherwise it is the clicked button index
	 * plus one.
	 */
	static boolean tableCalculateTaxByUnlockLevel;
	static double tableTax;
	static boolean tableRandomTaxEnabled;
	static int tableRandomTaxMin;
	static int tableRandomTaxMax;
	static boolean tableNotifyPlayer;

	// anvil
	static boolean anvilEnabled;
	static boolean anvilCreativeTaxBypass;
	static boolean anvilMoney;
	static boolean anvilPercentage;
	static double anvilTax;
	static boolean anvilRandomTaxEnabled;
	static int anvilRandomTaxMin;
	static int anvilRandomTaxMax;
	static boolean anvilNotifyPlayer;

	public ConfigManager(XPTax plugin) {
		this.plugin = plugin;
		this.load();
	}

	/**
	 * Each call overwrites all static fields, so values read between calls stay stale until the
	 * next reload.
	 */
	void load() {
		noPermission = plugin.getConfig().getString("permission_message");

		tableXpRemoved = plugin.getConfig().getString("enchantment_table.messages.xp_removed");
		tableMoneyRemoved = plugin.getConfig().getString("enchantment_table.messages.money_removed");
		tableNotEnoughXp = plugin.getConfig().getString("enchantment_table.messages.not_enough_xp");
		tableNotEnoughMoney = plugin.getConfig().getString("enchantment_table.messages.not_enough_money");

		anvilXpRemoved = plugin.getConfig().getString("anvil.messages.xp_removed");
		anvilMoneyRemoved = plugin.getConfig().getString("anvil.messages.money_removed");
		anvilNotEnoughXp = plugin.getConfig().getString("anvil.messages.not_enough_xp");
		anvilNotEnoughMoney = plugin.getConfig().getString("anvil.messages.not_enough_money");

		// Upper-casing lets "lower", "Normal" or "HIGHER" all match; any other name makes valueOf
		// throw IllegalArgumentException.
		taxRounding = Helper.Rounding.valueOf(plugin.getConfig().getString("tax-rounding").toUpperCase());

		//table
		tableEnabled = plugin.getConfig().getBoolean("enchantment_table.enabled");
		tableCreativeTaxBypass = plugin.getConfig().getBoolean("enchantment_table.creative-tax-bypass");
		// Separate from the tax bypass: this one refunds the level cost itself to creative
		// players.
		tableCreativeCostBypass = plugin.getConfig().getBoolean("enchantment_table.creative-cost-bypass");
		tableMoney = plugin.getConfig().getBoolean("enchantment_table.money");
		tablePercentage = plugin.getConfig().getBoolean("enchantment_table.percentage");
		tableCalculateTaxByUnlockLevel = plugin.getConfig().getBoolean("enchantment_table.calculate-tax-by-unlock-level");
		tableTax = plugin.getConfig().getDouble("enchantment_table.tax");
		tableRandomTaxEnabled = plugin.getConfig().getBoolean("enchantment_table.random-tax.enabled");
		// Read as ints with no checking here; the prepare listener swaps in fallbacks when they
		// are out of order or not positive.
		tableRandomTaxMin = plugin.getConfig().getInt("enchantment_table.random-tax.min-tax");
		tableRandomTaxMax = plugin.getConfig().getInt("enchantment_table.random-tax.max-tax");
		tableNotifyPlayer = plugin.getConfig().getBoolean("enchantment_table.notify_player");

		//anvil
		anvilEnabled = plugin.getConfig().getBoolean("anvil.enabled");
		anvilCreativeTaxBypass = plugin.getConfig().getBoolean("anvil.creative-tax-bypass");
		anvilMoney = plugin.getConfig().getBoolean("anvil.money");
		anvilPercentage = plugin.getConfig().getBoolean("anvil.percentage");
		anvilTax = plugin.getConfig().getDouble("anvil.tax");
		anvilRandomTaxEnabled = plugin.getConfig().getBoolean("anvil.random-tax.enabled");
		anvilRandomTaxMin = plugin.getConfig().getInt("anvil.random-tax.min-tax");
		anvilRandomTaxMax = plugin.getConfig().getInt("anvil.random-tax.max-tax");
		anvilNotifyPlayer = plugin.getConfig().getBoolean("anvil.notify_player");
	}
}
