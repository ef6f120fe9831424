/*
 * STAND-IN for the BungeeCord proxy (not the real server): a player or the console as the proxy
 * would hand it to a command or an event. Only the members that GMsg and the PluginManager call
 * answer; every other one throws UnsupportedOperationException.
 */
package proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;

public class StandInSender implements InvocationHandler {

	private final String name;
	private final int ping;
	private final Set<String> permissions;
	private final UUID uuid;
	boolean connected = true;

	public StandInSender(String name, int ping, String... permissions) {
		this.name = name;
		this.ping = ping;
		this.permissions = new HashSet<>(Arrays.asList(permissions));
		this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public Object invoke(Object self, Method method, Object[] args) throws Exception {
		if(method.getDeclaringClass() == Object.class) return method.invoke(this, args);
		switch(method.getName()) {
			case "getName":
			case "getDisplayName":
				return this.name;
			case "getPing":
				return this.ping;
			case "getUniqueId":
				return this.uuid;
			case "getUUID":
				return this.uuid.toString();
			case "isConnected":
				return this.connected;
			case "hasPermission":
				return this.permissions.contains(args[0]);
			case "sendMessage":
				// One line a message, with the colour codes shown as &x.
				BaseComponent[] message = args[0] instanceof BaseComponent ? new BaseComponent[] {(BaseComponent) args[0]} : (BaseComponent[]) args[0];
				System.out.println("[" + this.name + "] " + BaseComponent.toPlainText(message).replace(ChatColor.COLOR_CHAR, '&'));
				return null;
			default:
				throw new UnsupportedOperationException(method.getName());
		}
	}
}
