/*
 * Implements a command for players holding gmsg.ignore. With no argument it shows the sender's
 * ignored names; with one argument it toggles that name in or out of the list. Each player's list
 * is one row of the ignores table, stored as a comma-joined string and keyed by UUID in online
 * mode or by lowercase name otherwise. Every read or write opens a new JDBC connection from the
 * plugin's db settings. execute validates the argument, reads the current list with ignoredPeople
 * and edits it in memory, then writes it with updateIgnore, or with newIgnore when no row exists
 * yet.
 */
package me.altenex.gmsg;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class IgnoreCommand extends Command {

	/**
	 * Taken at construction, so GMsg must have set its instance before this command is built.
	 */
	private GMsg plugin;
	public IgnoreCommand() {
        // No permission is passed to super, so the gmsg.ignore check happens inside execute and
        // sends the noPerms message instead.
        super("gmsg-ignore");
        this.plugin = GMsg.getInstance();
    }
	
	@Override
	public void execute(CommandSender sender, String[] args) {
		if(sender instanceof ProxiedPlayer) {
			ProxiedPlayer player = (ProxiedPlayer) sender;
			if(player.hasPermission("gmsg.ignore")) {
				if(args.length == 0) {
					String index;
					// The key must match the one used when saving, or the stored row would not be
					// found.
					boolean online = GMsg.isOnlineMode();
					if(online) {
						index = player.getUUID();
					} else {
						index = player.getName().toLowerCase();
					}
					// An empty string means either no row or a failed query, and both cases show
					// nullIgnoreList.
					String ignoreDisplay = this.displayIgnores(index);
					if("".equals(ignoreDisplay)) {
						player.sendMessage(Utils.chat(this.plugin.getConfig().getString("messages.nullIgnoreList")));
					} else {
						player.sendMessage(Utils.chat(this.plugin.getConfig().getString("messages.ignoreList").replace("%list%", ignoreDisplay)));
					}
					
				} else if(args.length == 1) {
					// Only allow characters valid in a username
					if(this.matches(args[0])){
						// Runs only after the character check, so the length is 3 to 16 here: "ab"
						// gives invalidLenShort and a 17-character name gives invalidLenLong.
						if(args[0].length() < 3) {
							player.sendMessage(Utils.chat(this.plugin.getConfig().getString("messages.invalidLenShort")));
						} else if(args[0].length() > 16) {
							player.sendMessage(Utils.chat(this.plugin.getConfig().getString("messages.invalidLenLong")));
						} else {
							String tarjet;
							boolean online = GMsg.isOnlineMode();
							// Online mode stores the target's UUID, so a player renamed later
							// stays ignored.
							if(online) {
								// In online mode the target must be connected. If it is not,
								// getPlayer gives null, the resulting exception is caught, and the
								// player is told so and nothing is stored.
								try {
									ProxiedPlayer tar = this.plugin.getProxy().getPlayer(args[0]);
									tarjet = tar.getUUID(); 
								} catch(Exception e) {
									player.sendMessage(Utils.chat(this.plugin.getConfig().getString("messages.playerNotConnected").replace("%player%", args[0])));
									return;
								}
							} else {
								// Offline mode stores the lowercase name, so "Steve" and "steve"
								// toggle the same entry, and the target need not be online.
								tarjet = args[0].toLowerCase();
							}
							// Null means no row was found or the query failed; either way the
							// insert branch below runs.
							String[] ignoredPeople = this.ignoredPeople(online ? player.getUUID() : player.getName().toLowerCase());
							if(ignoredPeople != null) {
								// Arrays.asList returns a fixed-size list, so it is copied into an
								// ArrayList so that add and remove work.
								ArrayList<String> arrayList = new ArrayList<>(Arrays.asList(ignoredPeople));
								// The list is toggled: a stored "alex,bob" with target bob becomes
								// "alex", and with target carl becomes "alex,bob,carl".
								if(arrayList.contains(tarjet)) {
									arrayList.remove(tarjet);
									// Removing the only name yields an empty array, which
									// arrayToString turns into "", so the row stays with empty
									// text and a later listing shows nullIgnoreList.
									String[] finalArray = arrayList.toArray(new String[arrayList.size()]);
									String indexPlayer;
									if(GMsg.isOnlineMode()) {
										indexPlayer = player.getUUID();
									} else {
										indexPlayer = player.getName().toLowerCase();
									}
									String finalString = this.arrayToString(finalArray);
									if(this.updateIgnore(indexPlayer, finalString)) {
										player.sendMessage(Utils.chat(this.plugin.getConfig().getString("messages.unignoredSuccessfully").replace("%player%", args[0])));
									} else {	
										player.sendMessage(Utils.chat("&cAn error occurred while attempting to update the table. Please, contact with an administrator."));
									}
								} else {
									arrayList.add(tarjet);
									String[] finalArray = arrayList.toArray(new String[arrayList.size()]);
									String indexPlayer;
									if(GMsg.isOnlineMode()) {
										indexPlayer = player.getUUID();
									} else {
										indexPlayer = player.getName().toLowerCase();
									}
									String finalString = this.arrayToString(finalArray);
									if(this.updateIgnore(indexPlayer, finalString)) {
										player.sendMessage(Utils.chat(this.plugin.getConfig().getString("messages.ignoredSuccessfully").replace("%player%", args[0])));
									} else {	
										player.sendMessage(Utils.chat("&cAn error occurred while attempting to update the table. Please, contact with an administrator."));
									}
								}
							} else {
								// No row exists for this player yet, so the first ignored name is
								// inserted as a new row.
								String index;
								if(GMsg.isOnlineMode()) {
									index = player.getUUID();
								} else {
									index = player.getName().toLowerCase();
								}
								if(this.newIgnore(index, tarjet)) {
									player.sendMessage(Utils.chat(this.plugin.getConfig().getString("messages.ignoredSuccessfully").replace("%player%", args[0])));
								} else {
									player.sendMessage(Utils.chat("&cAn error occurred. Please, contact with an administrator."));
								}
							}
						}
					} else {
						player.sendMessage(Utils.chat(this.plugin.getConfig().getString("messages.invalidUsername")));
					}
				} else {
					player.sendMessage(Utils.chat(this.plugin.getConfig().getString("messages.gIgnoreUsage")));
				}
			} else {
				player.sendMessage(Utils.chat(this.plugin.getConfig().getString("messages.noPerms").replace("%perm%", "gmsg.ignore")));
			}
		} else {
			sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&cOnly players can execute this command...")));
		}
	}
	
	/**
	 * Returns true as soon as executeUpdate finishes without an exception, even when no row
	 * matched. Any failure is printed and gives false, and execute then shows a generic error.
	 */
	private boolean updateIgnore(String index, String value) {
		String myDriver = "org.gjt.mm.mysql.Driver";
		String myUrl = "jdbc:mysql://"+this.plugin.getAddress()+":"+this.plugin.getPort()+"/"+this.plugin.getDatabase()+"?autoReconnect=true&useSSL=false";
		try {
			// Loads the driver class by this name; if it is missing, the exception is caught below
			// and the method returns false.
			Class.forName(myDriver);
			try(Connection conn = DriverManager.getConnection(myUrl, this.plugin.getUser(), this.plugin.getPassword())) {
			
				String query = "update ignores set ignored=? where player=?";
				// create the mysql update preparedstatement
				PreparedStatement preparedStmt = conn.prepareStatement(query);

				preparedStmt.setString(1, value);
				preparedStmt.setString(2, index);
			
				// execute the preparedstatement
				preparedStmt.executeUpdate();
				return true;
			}
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Inserts a new row for index with tarjet as its whole list. Since player is the primary key,
	 * inserting for an existing player throws, and that is reported as false; execute calls this
	 * only when ignoredPeople returned null.
	 */
	private boolean newIgnore(String index, String tarjet) {
		String myDriver = "org.gjt.mm.mysql.Driver";
		String myUrl = "jdbc:mysql://"+this.plugin.getAddress()+":"+this.plugin.getPort()+"/"+this.plugin.getDatabase()+"?autoReconnect=true&useSSL=false";
		try {
			Class.forName(myDriver);
			try(Connection conn = DriverManager.getConnection(myUrl, this.plugin.getUser(), this.plugin.getPassword())) {
			
				String query = "insert into ignores (player, ignored) values (?,?)";
		        // create the mysql insert preparedstatement
		        PreparedStatement preparedStmt = conn.prepareStatement(query);
	        
		        preparedStmt.setString(1, index);
		        preparedStmt.setString(2, tarjet);
	        
		        preparedStmt.execute();
		        return true;
			}
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Splits the stored text on commas, so "alex,bob" gives {"alex", "bob"}. Returns null both
	 * when no row exists and when the query fails.
	 */
	private String[] ignoredPeople(String index) {
		String myDriver = "org.gjt.mm.mysql.Driver";
		String myUrl = "jdbc:mysql://"+this.plugin.getAddress()+":"+this.plugin.getPort()+"/"+this.plugin.getDatabase()+"?autoReconnect=true&useSSL=false";
		try {
			Class.forName(myDriver);
			try(Connection conn = DriverManager.getConnection(myUrl, this.plugin.getUser(), this.plugin.getPassword())) {
			
				String query = "SELECT * FROM ignores WHERE `player`=?";
				PreparedStatement st = conn.prepareStatement(query);
				st.setString(1, index);
				ResultSet rs = st.executeQuery();
				if(rs.next()) {
					return rs.getString("ignored").split(",");
				}
				return null;
			}
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Adds a space after each comma for display, so "alex,bob" becomes "alex, bob". An empty
	 * stored string returns "", which execute treats as an empty list.
	 */
	private String displayIgnores(String index) {
		String myDriver = "org.gjt.mm.mysql.Driver";
		String myUrl = "jdbc:mysql://"+this.plugin.getAddress()+":"+this.plugin.getPort()+"/"+this.plugin.getDatabase()+"?autoReconnect=true&useSSL=false";
		try {
			Class.forName(myDriver);
			try(Connection conn = DriverManager.getConnection(myUrl, this.plugin.getUser(), this.plugin.getPassword())) {
			
				String query = "SELECT * FROM ignores WHERE `player`=?";
				PreparedStatement st = conn.prepareStatement(query);
				st.setString(1, index);
				ResultSet rs = st.executeQuery();
				if(rs.next()) {
					return rs.getString("ignored").replace(",", ", ");
				}
				return "";
			}
		} catch(Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Appends each element with a trailing comma and then drops the last character: {"alex",
	 * "bob"} becomes "alex,bob," and then "alex,bob", while an empty array stays "".
	 */
	private String arrayToString(String[] strArray) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < strArray.length; i++) {
            stringBuilder.append(strArray[i]+",");
        }
        return removeLastCharOptional(stringBuilder.toString());
	}
	
	/**
	 * Null passes through as null, an empty string is returned unchanged, and any other string
	 * loses its final character.
	 */
	public static String removeLastCharOptional(String s) {
        return Optional.ofNullable(s)
          .filter(str -> str.length() != 0)
          .map(str -> str.substring(0, str.length() - 1))
          .orElse(s);
    }
	
	/**
	 * String.matches must cover the whole string, so only letters, digits, space, plus,
	 * underscore, slash and hyphen are accepted, with at least one character; length is checked
	 * separately in execute.
	 */
	private boolean matches(String s) {
		return s.matches("^([a-zA-Z0-9 +_/-])+");
	}
}
