/*
 * Registers a proxy command named ping that answers a player with their latency in milliseconds as
 * the proxy reports it, and refuses any sender that is not a player.
 */
package me.altenex.gmsg;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * Proxy command "ping": tells the player their own latency to the proxy.
 */
public class PingCommand extends Command
{
	public PingCommand()
	{
		super("ping");
	}	
	
	public void execute(CommandSender commandSender, String[] args)
	{
		if(commandSender instanceof ProxiedPlayer)
		{
			ProxiedPlayer player = (ProxiedPlayer) commandSender;
			player.sendMessage(Utils.chat("&aYour ping is &e" + player.getPing() + " ms&a."));
		} else
			commandSender.sendMessage(Utils.chat("&cOnly players can execute this command..."));
	}
}
