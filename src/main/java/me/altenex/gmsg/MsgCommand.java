/*
 * Handles the gmsg command, sending the words after the first argument as a private message from a
 * player to the target named in args[0], which is a UUID string in online mode. execute checks the
 * sender type, argument count, permission and whether the target is connected. It then reads the
 * target's row from the MySQL ignores table through getIgnored and looks for a row in the toggles
 * table through tarjetToggled. Each helper opens its own connection from the plugin's address,
 * port, database and credentials. The target gets the chatFormat line and the sender gets the
 * chatFormat2 line, each followed by the message.
 */
package me.altenex.gmsg;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class MsgCommand extends Command
{
	private GMsg plugin = GMsg.getInstance();
	
	public MsgCommand()
	{
		super("gmsg");
	}	
	
	public void execute(CommandSender commandSender, String[] args)
	{
		try
		{
			if(commandSender instanceof ProxiedPlayer)
			{
				// A target and at least one word of message are needed; with fewer arguments the
				// usage text is shown.
				if(args.length >= 2)
				{
					ProxiedPlayer player = (ProxiedPlayer) commandSender;
					if(player.hasPermission("gmsg.msg"))
					{
						// In online mode args[0] must parse as a UUID; UUID.fromString throws on
						// anything else, and that exception reaches the catch at the end.
						boolean online = GMsg.isOnlineMode();
						ProxiedPlayer tarjet;
						if(online)
							tarjet = plugin.getProxy().getPlayer(UUID.fromString(args[0]));
						else
							tarjet = plugin.getProxy().getPlayer(args[0]);
						// getPlayer returns null for a target who is not on the proxy, so
						// isConnected throws here and the catch answers with the not-connected
						// message.
						if(tarjet.isConnected())
						{
							String[] ignores;
							String tarjetIndex;
							String playerIndex;
							// Database key is the UUID string in online mode and the lowercased
							// name otherwise; ToggleCommand and IgnoreCommand store rows under the
							// same key format. The target's own ignore list is the one that counts.
							if(online)
							{
								tarjetIndex = tarjet.getUUID();
								playerIndex = player.getUUID();
							} else {
								tarjetIndex = args[0].toLowerCase();
								playerIndex = player.getName().toLowerCase();
							}
							// The ignore list is fetched before the self and toggle checks, so a
							// self-message still costs one query.
							ignores = getIgnored(tarjetIndex);
							// Keys are compared ignoring case, so a player who names themselves is
							// refused before any toggle lookup.
							if(tarjetIndex.equalsIgnoreCase(playerIndex))
								player.sendMessage(Utils.chat(plugin.getConfig().getString("messages.noMsgYourself")));
							else if(this.tarjetToggled(tarjetIndex))
								player.sendMessage(Utils.chat(plugin.getConfig().getString("messages.tarjetToggledMessages").replace("%player%", args[0])));
							else
							{
								// Null means the target has no ignores row or the lookup failed;
								// either way the message is delivered.
								if(ignores == null)
								{
									String message;
									if (player.hasPermission("gmsg.color"))
										message = ChatColor.translateAlternateColorCodes('&', this.getMessage(args));
									else
										message = this.getMessage(args);
									String format = plugin.getConfig().getString("chatFormat").replace("%sender%", player.getName());
									tarjet.sendMessage(new TextComponent(translate(format) + " " + message));
									String format2 = plugin.getConfig().getString("chatFormat2").replace("%tarjet%", tarjet.getName());
									player.sendMessage(new TextComponent(translate(format2) + " " + message));
								}
								else {
									// The ignored column holds comma-separated keys, for example
									// "steve,alex" becomes [steve, alex]; contains needs an exact
									// match, which is why the offline key is lowercased above.
									List<String> ignoredList = new ArrayList<String>(Arrays.asList(ignores));
									if(ignoredList.contains(playerIndex))
									{
										player.sendMessage(Utils.chat(plugin.getConfig().getString("messages.isIgnoring").replace("%player%", tarjet.getName())));
									} else {
										String message;
										if (player.hasPermission("gmsg.color"))
											message = ChatColor.translateAlternateColorCodes('&', this.getMessage(args));
										else
											message = this.getMessage(args);
										String format = plugin.getConfig().getString("chatFormat").replace("%sender%", player.getName());
										tarjet.sendMessage(new TextComponent(translate(format) + " " + message));
										String format2 = plugin.getConfig().getString("chatFormat2").replace("%tarjet%", tarjet.getName());
										// The visible text is the same as in the no-ignores
										// branch, but it is sent as two components, with colour
										// codes translated only in the format part.
										player.sendMessage(new BaseComponent[]{
											new TextComponent(translate(format2 + " ")),
											new TextComponent(message)
										});
									}
								}
							}
						} else
							player.sendMessage(Utils.chat(plugin.getConfig().getString("messages.playerNotConnected").replace("%player%", args[0])));
					} else
						player.sendMessage(Utils.chat(plugin.getConfig().getString("messages.noPerms").replace("%perm%", "gmsg.msg")));
				} else
					commandSender.sendMessage(Utils.chat(plugin.getConfig().getString("messages.gmsgUsage")));
			} else
				commandSender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&cOnly players can execute this command...")));
		} catch(Exception e) {
			// Every failure ends here, including a missing config key or a bad UUID, and each one
			// is reported as the target not being connected.
			commandSender.sendMessage(Utils.chat(plugin.getConfig().getString("messages.playerNotConnected").replace("%player%", args[0])));
		}
	}
	
	
	/**
	 * Joins args[1..] with one space: ["bob", "hi", "there"] gives "hi there".
	 */
	private String getMessage(String[] args)
	{
		StringBuilder stringBuilder = new StringBuilder();
		// Starts at index 1 to skip the target argument.
		for(int i = 1; i < args.length; i++)
		{
			if(i > 1)
				stringBuilder.append(" ");
			stringBuilder.append(args[i]);
		}
		return stringBuilder.toString();
	}
	
	
	/**
	 * Returns the keys from the ignored column of the target's first matching row, or null when
	 * there is no row or any step throws.
	 */
	private String[] getIgnored(final String index)
	{
		final String myDriver = "org.gjt.mm.mysql.Driver";
        final String jdbcUrl = "jdbc:mysql://" + plugin.getAddress() + ":" + plugin.getPort() + "/" + plugin.getDatabase() + "?autoReconnect=true&useSSL=false";
        try
        {
			Class.forName(myDriver);
			// The connection is closed when the try block exits, including on early returns.
			try(Connection conn = DriverManager.getConnection(jdbcUrl, plugin.getUser(), plugin.getPassword()))
			{
				String query = "SELECT * FROM ignores WHERE `player`=?";
				PreparedStatement st = conn.prepareStatement(query);
				st.setString(1, index);
			    ResultSet rs = st.executeQuery();
			    if(!rs.next())
			    	return null;
			    return rs.getString("ignored").split(",");
			}
        } catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	private String translate(String s)
	{
		return ChatColor.translateAlternateColorCodes('&', s);
	}
	
	
	/**
	 * Returns true when any toggles row exists for the key; a database error counts as not
	 * toggled, so the message is still delivered.
	 */
	private boolean tarjetToggled(final String tarjet)
	{
		final String myDriver = "org.gjt.mm.mysql.Driver";
        final String jdbcUrl = "jdbc:mysql://" + plugin.getAddress() + ":" + plugin.getPort() + "/" + plugin.getDatabase() + "?autoReconnect=true&useSSL=false";
        try
        {
			Class.forName(myDriver);
			try(Connection conn = DriverManager.getConnection(jdbcUrl, plugin.getUser(), plugin.getPassword()))
			{
				String query = "SELECT * FROM toggles WHERE `player`=?";
				PreparedStatement st = conn.prepareStatement(query);
				st.setString(1, tarjet);
			    ResultSet rs = st.executeQuery();
			    if(!rs.next())
			    	return false;
			    else
			    	return true;
			}
        } catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
