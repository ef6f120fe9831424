/*
 * Acts as the proxy plugin's entry point. On enable it stores itself as the shared static instance
 * and registers four commands and the event listener. It then loads or creates
 * msg_configuration.yml in the proxy's plugins folder, adds any missing keys, saves the file back
 * and creates two MySQL tables. Commands read the database settings and message strings through
 * the getters and getConfig at execute time, so they rely on onEnable having loaded the
 * configuration.
 */
package me.altenex.gmsg;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class GMsg extends Plugin {
	
	/**
	 * Public and static, so other classes can reach it directly without going through the
	 * instance.
	 */
	public static ArrayList<String> toggles = new ArrayList<>();
	/**
	 * Holds the running plugin; getInstance returns null until onEnable calls setInstance.
	 */
	private static GMsg instance;
	private File file;
	private Configuration configuration;
	
	@Override
	public void onEnable() {
		// Must come first: the command and listener constructors call GMsg.getInstance() and keep
		// the result, so registering them earlier would give them null.
		setInstance(this);
		
		//Registro de comandos y eventos
		getProxy().getPluginManager().registerCommand(this, new PingCommand());
        getProxy().getPluginManager().registerCommand(this, new MsgCommand());
        getProxy().getPluginManager().registerCommand(this, new IgnoreCommand());
        getProxy().getPluginManager().registerCommand(this, new ToggleCommand());
        getProxy().getPluginManager().registerListener(this, new Events());
        
        //Creation of configuration file!
        file = new File(ProxyServer.getInstance().getPluginsFolder(), "/msg_configuration.yml");
		try {
			// On first start the file is created empty, so addDefaultPaths finds every key missing
			// and sets all of them.
			if(!file.exists()) file.createNewFile();
			
			configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
			// Defaults fill only absent keys before saving, so edited values survive restarts and
			// files from before a key existed gain it.
			this.addDefaultPaths();
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(this.configuration, file);
			getLogger().info(ChatColor.YELLOW+"Creating MySQL tables if they don't exist...");
			// An IOException in any step above jumps to the catch, so no tables are created in
			// that case.
			this.createTables();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens one connection from the configured settings and runs two CREATE TABLE IF NOT EXISTS
	 * statements, so repeated starts leave existing data alone. The ignores table holds one row
	 * per player with all ignored names in one text column; toggles has only the player column.
	 * Any failure, including bad credentials, is logged as a single line instead of being thrown,
	 * so the plugin still finishes enabling.
	 */
	private void createTables() {
		try {
	        String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS `ignores` (`player` VARCHAR(45) NOT NULL,`ignored` LONGTEXT NOT NULL,PRIMARY KEY (`player`));";
	        String table2 = "CREATE TABLE IF NOT EXISTS `toggles`(`player` VARCHAR(45) NOT NULL,PRIMARY KEY (`player`));";

	        String dburl = "jdbc:mysql://"+this.getAddress()+":"+this.getPort()+"/"+this.getDatabase()+"?autoReconnect=true&useSSL=false";
	        String dbuname = this.getUser();
	        String dbpass = this.getPassword();
	        // try-with-resources closes the connection even when a statement throws.
	        try(Connection conn = DriverManager.getConnection(dburl, dbuname, dbpass)) {
	            Statement stmt = conn.createStatement();
	            stmt.executeUpdate(CREATE_TABLE_SQL);
	            stmt.executeUpdate(table2);
	        }
	        } catch (Exception e) {
	          getLogger().info(ChatColor.DARK_RED+"An error occurred when trying to create the MySQL tables. Please, check if the plugin configuration file parameters arre correct.");
	        }
	}
	
	/**
	 * Like the other db getters, this reads the loaded configuration on every call, so edits to
	 * the in-memory configuration take effect on the next connection.
	 */
	public String getDatabase() {
		return this.configuration.getString("db_schema");
	}
	
	public String getAddress() {
		return this.configuration.getString("db_address");
	}
	
	public String getUser() {
		return this.configuration.getString("db_username");
	}
	public String getPassword() {
		return this.configuration.getString("db_password");
	}
	
	/**
	 * The port is kept as a string because it is only concatenated into the JDBC URL.
	 */
	public String getPort() {
		return this.configuration.getString("db_port");
	}
	
	
	/**
	 * Every key is set only when absent, so existing values are never overwritten. The %player%,
	 * %perm% and %list% placeholders are replaced with String.replace by IgnoreCommand before
	 * sending.
	 */
	private void addDefaultPaths() {
		//Database credentials
		if(this.isNull("db_address")) this.configuration.set("db_address", "127.0.0.1");
		if(this.isNull("db_port")) this.configuration.set("db_port", "3306");
		if(this.isNull("db_username")) this.configuration.set("db_username", "admin");
		if(this.isNull("db_password")) this.configuration.set("db_password", "1234");
		if(this.isNull("db_schema")) this.configuration.set("db_schema", "messages");
		
		
		//Messages path
		if(this.isNull("messages.playerNotConnected")) this.configuration.set("messages.playerNotConnected", "&cThe player %player% isn't connected!");
		if(this.isNull("messages.isIgnoring")) this.configuration.set("messages.isIgnoring", "&cThe player %player% is ignoring you!");
		if(this.isNull("messages.ignoredSuccessfully")) this.configuration.set("messages.ignoredSuccessfully", "&aNow you're ignoring the player %player%.");
		if(this.isNull("messages.unignoredSuccessfully")) this.configuration.set("messages.unignoredSuccessfully", "&aNow you aren't ignoring the player %player%.");
		if(this.isNull("messages.toggleTrue")) this.configuration.set("messages.toggleTrue", "&eGlobal messages receivement activated.");
		if(this.isNull("messages.toggleFalse")) this.configuration.set("messages.toggleFalse", "&eGlobal messages receivement desactivated.");
		// The two chatFormat keys are top-level, not under messages, so readers must use those
		// bare paths.
		if(this.isNull("chatFormat")) this.configuration.set("chatFormat", "&6&l[&e%sender%&6&l] &a&l-> &6&l[&eYou&6&l]&f");
		if(this.isNull("messages.gmsgUsage")) this.configuration.set("messages.gmsgUsage", "&cUsage: &e/gmsg <player> <message>");
		if(this.isNull("messages.gIgnoreUsage")) this.configuration.set("messages.gIgnoreUsage", "&cUsage: &e/g-ignore to display ignored people, or /g-ignore <player> to ignore/unignore it.");
		if(this.isNull("messages.ignoreList")) this.configuration.set("messages.ignoreList", "&aYou're ignoring the following people: &e%list%");
		if(this.isNull("messages.nullIgnoreList")) this.configuration.set("messages.nullIgnoreList", "&aYou're not ignoring anyone!");
		if(this.isNull("messages.invalidUsername")) this.configuration.set("messages.invalidUsername", "&cPlease, enter a valid username!");
		if(this.isNull("messages.invalidLenShort")) this.configuration.set("messages.invalidLenShort", "&cThe username that you entered is very short!");
		if(this.isNull("messages.invalidLenLong")) this.configuration.set("messages.invalidLenLong", "&cThe username that you entered is very long!");
		if(this.isNull("messages.removedToggle")) this.configuration.set("messages.removedToggle", "&aYou toggled your global messages to &c&lFALSE");
		if(this.isNull("messages.addedToggle")) this.configuration.set("messages.addedToggle", "&aYou toggled your global messages to &c&lTRUE");
		if(this.isNull("messages.noPerms")) this.configuration.set("messages.noPerms", "&cYou don't have the following perm node: &e%perm%");
		if(this.isNull("messages.tarjetToggledMessages")) this.configuration.set("messages.tarjetToggledMessages", "&cWe're sorry, but the player %player% has messages toggled!");
		if(this.isNull("messages.noMsgYourself")) this.configuration.set("messages.noMsgYourself", "&cWe're sorry, but you can't message yourself!");
		if(this.isNull("chatFormat2")) this.configuration.set("chatFormat2", "&6&l[&eYou&6&l] &a&l-> &6&l[&e%tarjet%&6&l]&f");
	}
	/**
	 * Returns true only when the path has no value at all; an empty string counts as present, so a
	 * blanked message stays blank.
	 */
	private boolean isNull(String path) {
		if(this.configuration.get(path) == null) return true;
		return false;
	}
	
	public static GMsg getInstance() {
		return instance;
	}

	public static void setInstance(GMsg instance) {
		GMsg.instance = instance;
	}


	public Configuration getConfig() {
		return this.configuration;
	}


	/**
	 * IgnoreCommand uses this to choose between UUIDs and lowercase names as storage keys. It
	 * requires the instance to be set.
	 */
	public static boolean isOnlineMode() {
		return getInstance().getProxy().getConfig().isOnlineMode();
	}
	
}
