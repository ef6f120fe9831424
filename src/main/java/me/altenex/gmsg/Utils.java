/*
 * Turns '&' colour codes in a string into a chat component.
 */
package me.altenex.gmsg;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;

public class Utils
{
	public static TextComponent chat(String s) {
		return new TextComponent(ChatColor.translateAlternateColorCodes('&', s));
	}
}
