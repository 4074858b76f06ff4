/*
 * Charges an extra cost, in levels or in money, when a player takes the result out of an anvil. On
 * enable it loads the config, registers this class and two listener objects for Bukkit events, and
 * looks up ProtocolLib and a Vault economy; if ProtocolLib is present and anvil taxing is on, it
 * attaches four packet listeners. The open listener records each player's anvil window id, the
 * data listener stores the cost the server sends for it and may draw a random tax, the click
 * listener charges or refuses on a take-result click, and the close listener forgets the window.
 * The economy and the plugin instance are static and reachable through getters.
 */
package me.melvimex.xptax;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLib;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class XPTax extends JavaPlugin implements Listener {

    /**
     * Static so getEconomy can hand it out without the instance; it stays null when Vault or an
     * economy provider is missing, and then money mode in the click handler does nothing.
     */
    private static Economy economy = null;

    private ProtocolLib protocolLib = null;
    private ProtocolManager protocolManager;
    private static XPTax instance;
    private ConfigManager configManager;
    /**
     * Window ids come from open packets and costs from window data packets, both kept per player
     * as ids are counted per player; both are dropped when the tracked window closes. Packets
     * arrive on several threads, so the anvil's maps are concurrent.
     */
    final ConcurrentHashMap<Player, Integer> windows = new ConcurrentHashMap<>();
    final ConcurrentHashMap<Player, Integer> costs = new ConcurrentHashMap<>();
    /**
     * Random anvil tax per player UUID, filled by the data listener only when absent and removed
     * only after a successful charge, so one drawn value survives closing and reopening anvils
     * until it is paid.
     */
    final ConcurrentHashMap<UUID, Integer> anvilRandomTax = new ConcurrentHashMap<>();
    final HashMap<UUID, Integer> tableRandomTax = new HashMap<>();

    /**
     * Built with this plugin at field initialisation and registered for events in onEnable.
     */
    private final EnchantItemListener enchantItemListener = new EnchantItemListener(this);
    private final PrepareItemEnchantListener prepareItemEnchantListener = new PrepareItemEnchantListener(this);

    @Override
    public void onEnable() {
        // Set first so getInstance already works for anything that runs later during enable.
        instance = this;
        configManager = new ConfigManager(this);
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(enchantItemListener, this);
        getServer().getPluginManager().registerEvents(prepareItemEnchantListener, this);

        Bukkit.getLogger().info("[XPTax] Plugin by ExampleDev");
        Bukkit.getLogger().info("[XPTax] If you need support, contact me on:");
        Bukkit.getLogger().info("[XPTax] Skype/Spigot: ExampleDev - Email: support@mail.example");

        // Writes the bundled config only if no file exists yet, before getConfig is read for
        // anvil.enabled below.
        saveDefaultConfig();

        setupProtocol();
        setupEconomy();

        // Without ProtocolLib no packet listener is attached and protocolManager stays null, so
        // anvil taxing is off entirely.
        if (protocolLib != null) {
            protocolManager = ProtocolLibrary.getProtocolManager();

            // Read only here, so changing anvil.enabled and reloading neither attaches nor
            // detaches the packet listeners.
            if (getConfig().getBoolean("anvil.enabled", true)) {
                windowDataListener();
                windowOpenListener();
                windowCloseListener();
                windowClickListener();
            }
        }

    }

    public void windowClickListener() {
        PacketAdapter packetAdapter = new PacketAdapter(this, ListenerPriority.NORMAL, PacketType.Play.Client.WINDOW_CLICK) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                if (event.isCancelled()) {
                    return;
                }

                PacketContainer packetContainer = event.getPacket();
                Player windowOwner = event.getPlayer();
                // Integer 0 of the click packet is the window id, matched against the id stored by
                // the open listener.
                int windowId = packetContainer.getIntegers().read(0);

                // Skips the click when no anvil is tracked, when the cost is still the 0 set on
                // open or sent as 0, or when the click belongs to another window.
                if (costs.get(windowOwner) == null || costs.get(windowOwner) == 0 || !windows.get(windowOwner).equals(windowId)) {
                    return;
                }

                // Creative players are not taxed when the bypass is enabled
                if (getConfig().getBoolean("anvil.creative-tax-bypass", true)
                        && windowOwner.getGameMode().equals(GameMode.CREATIVE)) {
                    return;
                }

                // Integer 1 is the clicked slot; only slot 2, the anvil's output, is taxed further
                // down.
                int slotClicked = packetContainer.getIntegers().read(1);
                int playerLevel = windowOwner.getLevel();
                int anvilCost = costs.get(windowOwner);
                double playerMoney = 0;
                boolean notify = getConfig().getBoolean("anvil.notify_player", true);

                String xp_notification;
                String not_enough_xp;
                // Fixed tax defaults to 7; with random tax on it is replaced by the drawn value,
                // or by 0 when none was drawn, since unboxing the missing value throws the
                // NullPointerException caught below.
                double tax = getConfig().getDouble("anvil.tax", 7);
                double discount;
                if (getConfig().getBoolean("anvil.random-tax.enabled", false)) {
                    try {
                        tax = anvilRandomTax.get(windowOwner.getUniqueId());
                    } catch (NullPointerException e) {
                        tax = 0;
                    }
                }

                // In percentage mode the tax is a percent of the anvil cost: tax 7 and cost 20
                // give 0.07 * 20 = 1.4.
                if (getConfig().getBoolean("anvil.percentage", false)) {
                    tax /= 100;
                    tax = anvilCost * tax;
                }

                if (slotClicked == 2) {
                    if (windowOwner.hasPermission("xptax.bypass") || windowOwner.hasPermission("xptax.bypass.anvil")) {
                        return;
                    }

                    // A discount percent scales the tax down before rounding: discount 25 on tax 8
                    // gives 8 * 0.75 = 6.
                    if ((discount = Helper.getDiscount(windowOwner, Helper.TaxSource.ANVIL)) != 0) {
                        tax *= 1 - (discount / 100);
                    }

                    tax = Helper.roundTax(tax);

                    String money_notification;
                    String not_enough_money;

                    // Placeholders get the tax cut to an int; %needed% is tax plus cost minus
                    // level, so tax 6, cost 10 and level 12 give 4.
                    xp_notification = getConfig().getString("anvil.messages.xp_removed")
                            .replaceAll("%tax%", Integer.toString((int) tax));
                    not_enough_xp = getConfig().getString("anvil.messages.not_enough_xp")
                            .replaceAll("%tax%", Integer.toString((int) tax))
                            .replaceAll("%cost%", Integer.toString(anvilCost))
                            .replaceAll("%total%", Integer.toString((int) (tax + anvilCost)))
                            .replaceAll("%needed%", Integer.toString((int) ((tax + anvilCost) - playerLevel)));

                    if (!getConfig().getBoolean("anvil.money", false)) {
                        // The level must cover cost and tax together: level 15, cost 10 and tax 6
                        // give 15 - 10 - 6 = -1, so the click is refused.
                        if (playerLevel - anvilCost - tax < 0) {
                            if (notify) {
                                windowOwner.sendMessage(not_enough_xp);
                            }

                            // Cancelling the click stops the server from handing over the result,
                            // and the close packet with the same id shuts the client's window; if
                            // sending it fails, the player is kicked with the same message
                            // instead.
                            event.setCancelled(true);
                            PacketContainer closeWindowPacket = new PacketContainer(PacketType.Play.Server.CLOSE_WINDOW);
                            closeWindowPacket.getIntegers().write(0, windowId);

                            try {
                                protocolManager.sendServerPacket(windowOwner, closeWindowPacket);
                            } catch (InvocationTargetException ex) {
                                windowOwner.kickPlayer(not_enough_xp);
                                getServer().getLogger().log(Level.WARNING,
                                        "[XPTax] An error ocurred while trying to close {0}''s inventory. Kicking them instead...",
                                        windowOwner.getName());
                            }
                        } else {
                            if (notify) {
                                windowOwner.sendMessage(xp_notification);
                            }

                            // Only the tax is taken here and the click is left uncancelled;
                            // clearing the random tax makes the next anvil draw a new one.
                            windowOwner.giveExpLevels(-1 * (int) tax);
                            anvilRandomTax.remove(windowOwner.getUniqueId());
                        }
                    } else if (economy != null) {
                        playerMoney = economy.getBalance(windowOwner);

                        not_enough_money = getConfig().getString("anvil.messages.not_enough_money")
                                .replaceAll("%tax%", Integer.toString((int) tax))
                                .replaceAll("%needed%", Integer.toString((int) (tax - playerMoney)));
                        money_notification = getConfig().getString("anvil.messages.money_removed")
                                .replaceAll("%tax%", Integer.toString((int) tax));

                        // Only the tax is compared with the balance; the anvil's level cost is not
                        // part of this check.
                        if (tax > playerMoney) {
                            if (notify) {
                                windowOwner.sendMessage(not_enough_money);
                            }

                            event.setCancelled(true);
                            PacketContainer closeWindowPacket = new PacketContainer(PacketType.Play.Server.CLOSE_WINDOW);
                            closeWindowPacket.getIntegers().write(0, windowId);

                            try {
                                protocolManager.sendServerPacket(windowOwner, closeWindowPacket);
                            } catch (InvocationTargetException ex) {
                                windowOwner.kickPlayer(not_enough_money);
                                getServer().getLogger().log(Level.WARNING,
                                        "[XPTax] An error ocurred while trying to close {0}''s inventory. Kicking them instead...",
                                        windowOwner.getName());
                            }
                        } else {
                            if (notify) {
                                windowOwner.sendMessage(money_notification);
                            }
                            anvilRandomTax.remove(windowOwner.getUniqueId());
                            economy.withdrawPlayer(windowOwner, tax);
                        }
                    }
                }

            }

        };
        protocolManager.addPacketListener(packetAdapter);
    }

    public void windowOpenListener() {
        PacketAdapter packetAdapter = new PacketAdapter(this, ListenerPriority.NORMAL, PacketType.Play.Server.OPEN_WINDOW) {
            @Override
            public void onPacketSending(PacketEvent event) {
                if (event.isCancelled()) {
                    return;
                }

                if (event.getPacketType() == PacketType.Play.Server.OPEN_WINDOW) {
                    PacketContainer packetContainer = event.getPacket();
                    Player windowOwner = event.getPlayer();
                    int windowId = packetContainer.getIntegers().read(0);
                    // The window type is read as a namespaced string id and compared with the
                    // anvil id below.
                    String windowType = packetContainer.getStrings().readSafely(0);

                    // Other window types leave both maps as they are, so an earlier anvil entry
                    // for the player stays until its own close packet.
                    if (windowType.equals("minecraft:anvil")) {
                        windows.put(windowOwner, windowId);
                        // Resetting the cost to 0 makes the click handler ignore clicks until a
                        // data packet supplies a cost.
                        costs.put(windowOwner, 0);
                    }
                }
            }

        };
        protocolManager.addPacketListener(packetAdapter);
    }

    public void windowCloseListener() {
        PacketAdapter packetAdapter = new PacketAdapter(this, ListenerPriority.NORMAL, PacketType.Play.Client.CLOSE_WINDOW) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                if (event.isCancelled()) {
                    return;
                }

                if (event.getPacketType() == PacketType.Play.Client.CLOSE_WINDOW) {
                    PacketContainer packetContainer = event.getPacket();
                    Player windowOwner = event.getPlayer();
                    int windowId = packetContainer.getIntegers().read(0);

                    // Removes the entries only when the closed id matches the tracked anvil; the
                    // random tax is kept, so a reopened anvil reuses it.
                    if (windows.containsKey(windowOwner) && windows.get(windowOwner).equals(windowId)) {
                        windows.remove(windowOwner);
                        costs.remove(windowOwner);
                    }
                }
            }

        };
        protocolManager.addPacketListener(packetAdapter);
    }

    public void windowDataListener() {
        PacketAdapter packetAdapter = new PacketAdapter(this, ListenerPriority.NORMAL, PacketType.Play.Server.WINDOW_DATA) {
            @Override
            public void onPacketSending(PacketEvent event) {
                if (event.isCancelled()) {
                    return;
                }

                if (event.getPacketType() == PacketType.Play.Server.WINDOW_DATA) {
                    PacketContainer packetContainer = event.getPacket();
                    Player windowOwner = event.getPlayer();
                    int windowId = packetContainer.getIntegers().read(0);
                    // Quick exit when no player has this id tracked at all, before reading further
                    // fields.
                    if (!windows.containsValue(windowId)) {
                        return;
                    }

                    // Integer 2 of the window data packet is taken as the anvil's cost.
                    int anvilCost = packetContainer.getIntegers().read(2);

                    // Ids are counted per player, so the id must also match this player's own
                    // anvil, not just any tracked one.
                    if (!windows.containsKey(windowOwner) || !windows.get(windowOwner).equals(windowId)) {
                        return;
                    }

                    // Replace only updates windows already registered by an open packet, so
                    // untracked windows never enter the map.
                    costs.replace(windowOwner, anvilCost);

                    // A tax is drawn only when the player has none stored, so repeated data
                    // packets for one anvil keep the same value.
                    if (getConfig().getBoolean("anvil.random-tax.enabled", false)
                            && !anvilRandomTax.containsKey(windowOwner.getUniqueId())) {
                        int minTax = getConfig().getInt("anvil.random-tax.min-tax");
                        int maxTax = getConfig().getInt("anvil.random-tax.max-tax");

                        // Bad bounds fall back: min must be positive and at most max, else 7; max
                        // must be positive and at least min, else 49. Min 10 and max 5 give min 7,
                        // then 5 < 7 makes max 49, so the range is 7 to 49.
                        if (minTax <= 0 || minTax > maxTax) {
                            minTax = 7;
                        }

                        if (maxTax <= 0 || maxTax < minTax) {
                            maxTax = 49;
                        }

                        // Holds every whole number from min to max inclusive, so a uniform index
                        // gives a uniform tax; 7 to 49 yields 43 candidates.
                        List<Integer> numbers = new ArrayList<>();

                        for (int i = minTax; i <= maxTax; i++) {
                            numbers.add(i);
                        }

                        int random = numbers.get(new Random().nextInt(numbers.size()));
                        anvilRandomTax.put(windowOwner.getUniqueId(), random);
                    }
                }
            }

        };
        protocolManager.addPacketListener(packetAdapter);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (cmd.getName().equalsIgnoreCase("xptax") && args.length == 1 && args[0].equalsIgnoreCase("help")) {
            String[] help = {"[XPTax] Commands:", "/xptax help - shows this help", "/xptax reload - reloads the configuration"};
            sender.sendMessage(help);
            return true;

        } else if (cmd.getName().equalsIgnoreCase("xptax") && args.length == 1 && args[0].equalsIgnoreCase("reload")) {

            // Console and other non-player senders skip this check; a player is refused unless
            // they hold both xptax.reload and xptax.admin.
            if (sender instanceof Player && (!sender.hasPermission("xptax.reload") || !sender.hasPermission("xptax.admin"))) {
                sender.sendMessage(ConfigManager.noPermission);
                return true;
            }
            // Recreates a deleted config file, rereads it from disk, then lets configManager
            // refresh its values from it.
            saveDefaultConfig();
            reloadConfig();
            configManager.load();
            sender.sendMessage("[XPTax] Config. reloaded successfully!");
            return true;

        } else {
            return false;
        }
    }

    /**
     * Leaves protocolLib null when no plugin named ProtocolLib is loaded, which onEnable checks
     * before attaching packet listeners.
     */
    void setupProtocol() {
        protocolLib = (ProtocolLib) getServer().getPluginManager().getPlugin("ProtocolLib");
        if (protocolLib == null) {
            Bukkit.getLogger().info("[XPTax] ProtocolLib not found! Anvil tax will not work...");
            return;
        }
        Bukkit.getLogger().info("[XPTax] ProtocolLib found! Anvil tax is available.");
    }

    public static XPTax getInstance() {
        return instance;
    }

    /**
     * Needs both the Vault plugin and a registered Economy service; failing either leaves economy
     * null.
     */
    void setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return;
        }

        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            getServer().getLogger().info("[XPTax] Economy plugin not found! Tax via money will not work...");
            return;
        }
        economy = rsp.getProvider();

        getServer().getLogger().info("[XPTax] Economy plugin found! Tax via money works now.");
    }

    public static Economy getEconomy() {
        return economy;
    }
}
