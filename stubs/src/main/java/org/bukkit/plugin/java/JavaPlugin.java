package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the Bukkit API's JavaPlugin. Its config is plugins/&lt;name&gt;/config.yml with
 * the config.yml of the plug-in's jar as its defaults.
 */
public abstract class JavaPlugin implements Plugin {

	private Server server;
	private File dataFolder;
	private ClassLoader classLoader;
	private FileConfiguration config;

	/**
	 * Called by the stand-in server once it has created the plug-in, as the plug-in loader does.
	 */
	public final void init(Server server, File dataFolder, ClassLoader classLoader) {
		// Any class loader works here. Bukkit's JavaPlugin constructor throws unless a plug-in
		// class loader loaded the class.
		this.server = server;
		this.dataFolder = dataFolder;
		this.classLoader = classLoader;
	}

	@Override
	public void onEnable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	public Server getServer() {
		return server;
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	public void saveDefaultConfig() {
		File file = new File(dataFolder, "config.yml");
		if (file.exists()) {
			return;
		}
		// Without a bundled config.yml, Files.copy gets a null stream and throws
		// NullPointerException after the folder is made. Bukkit's saveResource throws
		// IllegalArgumentException.
		try (InputStream in = classLoader.getResourceAsStream("config.yml")) {
			Files.createDirectories(dataFolder.toPath());
			Files.copy(in, file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void reloadConfig() {
		try (InputStream bundled = classLoader.getResourceAsStream("config.yml")) {
			FileConfiguration defaults = bundled == null ? null : FileConfiguration.load(bundled, null);
			File file = new File(dataFolder, "config.yml");
			if (!file.exists()) {
				config = new FileConfiguration(null, defaults);
				return;
			}
			try (InputStream in = new FileInputStream(file)) {
				config = FileConfiguration.load(in, defaults);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
