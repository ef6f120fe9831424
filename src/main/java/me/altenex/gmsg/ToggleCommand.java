/*
 * Handles the gmsg-toggle command, switching whether the player has a row in the toggles table
 * that MsgCommand checks before delivering a message. The key is built the same way as in
 * MsgCommand: the UUID in online mode, the lowercased name otherwise. execute asks contains, then
 * calls removeToggle if the row exists or newToggle if it does not, and picks a reply from the
 * boolean result. Each helper opens and closes its own MySQL connection, prints any exception and
 * returns false on failure.
 */
package me.altenex.gmsg;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ToggleCommand extends Command
{
	private GMsg plugin = GMsg.getInstance();
	
	public ToggleCommand()
	{
		super("gmsg-toggle");
	}	
	
	public void execute(CommandSender sender, String[] args)
	{
		if(sender instanceof ProxiedPlayer)
		{
			ProxiedPlayer player = (ProxiedPlayer) sender;
			if(player.hasPermission("gmsg.toggle"))
			{
				String index;
				if(GMsg.isOnlineMode())
					index = player.getUUID();
				else
					index = player.getName().toLowerCase();
				// If contains fails with a database error it returns false, so the command then
				// tries an insert.
				final boolean exists = this.contains(index);
				if(exists)
				{
					// An existing row means messages are currently blocked, so removing it turns
					// the toggle off.
					boolean success = this.removeToggle(index);
					if(success)
						player.sendMessage(Utils.chat(plugin.getConfig().getString("messages.addedToggle")));
					else
						player.sendMessage(Utils.chat("&cAn error occurred while trying to permorm the command."));
				} else {
					boolean success = this.newToggle(index);
					if(success)
						player.sendMessage(Utils.chat(plugin.getConfig().getString("messages.removedToggle")));
					else
						player.sendMessage(Utils.chat("&cAn error occurred while trying to permorm the command."));
				}
			} else
				player.sendMessage(Utils.chat(plugin.getConfig().getString("messages.noPerms").replace("%perm%", "gmsg.toggle")));
		} else
			sender.sendMessage(Utils.chat("&cYou must be a player to execute this command..."));
	}
	
	
	/**
	 * Returns true once the DELETE has run, even when it matched no rows.
	 */
	private boolean removeToggle(final String index)
	{
		final String myDriver = "org.gjt.mm.mysql.Driver";
        final String jdbcUrl = "jdbc:mysql://" + plugin.getAddress() + ":" + plugin.getPort() + "/" + plugin.getDatabase() + "?autoReconnect=true&useSSL=false";
        try
        {
            Class.forName(myDriver);
            try(Connection conn = DriverManager.getConnection(jdbcUrl, plugin.getUser(), plugin.getPassword()))
            {
                String query = "DELETE FROM `toggles` WHERE `player`=?;";
                PreparedStatement preparedStmt = conn.prepareStatement(query);
                preparedStmt.setString(1, index);
                preparedStmt.execute();
                return true;
            }
        } catch(Exception e) {
        	e.printStackTrace();
        	return false;
        }
	}
	
	
	/**
	 * Adds a single toggles row holding only the player key.
	 */
	private boolean newToggle(final String index)
	{
		final String myDriver = "org.gjt.mm.mysql.Driver";
        final String jdbcUrl = "jdbc:mysql://" + plugin.getAddress() + ":" + plugin.getPort() + "/" + plugin.getDatabase() + "?autoReconnect=true&useSSL=false";
        try
        {
            Class.forName(myDriver);
            try(Connection conn = DriverManager.getConnection(jdbcUrl, plugin.getUser(), plugin.getPassword()))
            {
                String query = "insert into toggles (player) values (?)";
                PreparedStatement preparedStmt = conn.prepareStatement(query);
                preparedStmt.setString(1, index);
                preparedStmt.execute();
                return true;
            }
        } catch(Exception e) {
        	e.printStackTrace();
        	return false;
        }
	}
	
	
	/**
	 * True when the lookup returns at least one row; false when it finds none or throws.
	 */
	private boolean contains(final String index)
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
				st.setString(1, index);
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
