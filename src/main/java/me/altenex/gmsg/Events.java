/*
 * Greets each player with a colored welcome line once login completes, and logs a line through the
 * plugin's logger whenever a player disconnects.
 */
package me.altenex.gmsg;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class Events implements Listener {
	
	/**
	 * Read when the listener is built, so GMsg must have set its instance first; onEnable does
	 * this before registering the listener.
	 */
	private GMsg instance = GMsg.getInstance();

	@EventHandler
	public void postLoginEvent(PostLoginEvent e) {
		ProxiedPlayer player = e.getPlayer();
    	player.sendMessage(Utils.chat("&a&l¡BIENVENIDO, "+player.getDisplayName()+"!"));
	}
	
	@EventHandler
	public void playerDisconnect(PlayerDisconnectEvent e) {
		this.instance.getLogger().info(e.getPlayer().getDisplayName()+" has disconnected :,v ");
	}
}
