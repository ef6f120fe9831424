/*
 * STAND-IN for the BungeeCord proxy (not the real server, which no registry serves): it loads the
 * plug-in jars of a plugins folder through the API's own PluginManager and reads players' actions
 * from standard input, one a line:
 *   join <name> <ping> [permission ...]   a player connects (PostLoginEvent)
 *   quit <name>                           the player leaves (PlayerDisconnectEvent)
 *   <name> <command line>                 that player types the command, e.g. "ann gmsg bob hello"
 *   console <command line>                the console types it
 * Usage: java proxy.StandInProxy <plugins folder> [--online]
 * Only the members that GMsg and the PluginManager call answer; the others throw
 * UnsupportedOperationException.
 */
package proxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

	private final File pluginsFolder;
	private final boolean onlineMode;
	private final Logger logger = Logger.getLogger("Proxy");
	private final PluginManager pluginManager;
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	/**
	 * This console is built with no permissions, so hasPermission is false for every node, whereas
	 * BungeeCord's console has every permission.
	 */
	private final CommandSender console = (CommandSender) Proxy.newProxyInstance(CommandSender.class.getClassLoader(), new Class<?>[] {CommandSender.class}, new StandInSender("console", 0));
	private final ProxyConfig config;

	public StandInProxy(File pluginsFolder, boolean onlineMode) {
		this.pluginsFolder = pluginsFolder;
		this.onlineMode = onlineMode;
		this.pluginManager = new PluginManager(this);
		this.config = (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(), new Class<?>[] {ProxyConfig.class}, (self, method, args) -> {
			// Reports the --online flag, but players keep their name-based offline UUIDs in both
			// modes, whereas an online-mode BungeeCord gives players their account UUIDs.
			if(method.getName().equals("isOnlineMode")) return this.onlineMode;
			// Command logging is fixed to off here instead of being read from a configuration.
			if(method.getName().equals("isLogCommands")) return false;
			throw new UnsupportedOperationException(method.getName());
		});
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
		StandInProxy proxy = new StandInProxy(new File(args[0]), Arrays.asList(args).contains("--online"));
		ProxyServer.setInstance(proxy);
		proxy.pluginManager.detectPlugins(proxy.pluginsFolder);
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line = in.readLine()) != null) {
			String[] words = line.trim().split(" +");
			String rest = line.trim().substring(words[0].length()).trim();
			if(words[0].isEmpty()) continue;
			if(words[0].equals("join") && words.length >= 3) {
				proxy.join(words[1], Integer.parseInt(words[2]), Arrays.copyOfRange(words, 3, words.length));
			} else if(words[0].equals("quit") && words.length == 2 && proxy.getPlayer(words[1]) != null) {
				ProxiedPlayer player = proxy.players.remove(words[1].toLowerCase());
				((StandInSender) Proxy.getInvocationHandler(player)).connected = false;
				proxy.pluginManager.callEvent(new PlayerDisconnectEvent(player));
			} else {
				CommandSender sender = words[0].equals("console") ? proxy.console : proxy.getPlayer(words[0]);
				if(sender == null) System.out.println("Not understood (no such player?): " + line);
				else if(!proxy.pluginManager.dispatchCommand(sender, rest)) System.out.println("Unknown command: " + rest);
			}
		}
	}

	private void join(String name, int ping, String... permissions) {
		ProxiedPlayer player = (ProxiedPlayer) Proxy.newProxyInstance(ProxiedPlayer.class.getClassLoader(), new Class<?>[] {ProxiedPlayer.class}, new StandInSender(name, ping, permissions));
		this.players.put(name.toLowerCase(), player);
		System.out.println(name + " joined, UUID " + player.getUniqueId());
		this.pluginManager.callEvent(new PostLoginEvent(player, null, (result, error) -> {}));
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		return this.players.get(name.toLowerCase());
	}

	@Override
	public ProxiedPlayer getPlayer(UUID uuid) {
		for(ProxiedPlayer player : this.players.values()) {
			if(player.getUniqueId().equals(uuid)) return player;
		}
		return null;
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		return Collections.unmodifiableCollection(this.players.values());
	}

	@Override
	public PluginManager getPluginManager() {
		return this.pluginManager;
	}

	@Override
	public File getPluginsFolder() {
		return this.pluginsFolder;
	}

	@Override
	public Logger getLogger() {
		return this.logger;
	}

	@Override
	public CommandSender getConsole() {
		return this.console;
	}

	@Override
	public Collection<String> getDisabledCommands() {
		// No command is ever disabled in this stub, whereas BungeeCord returns the disabled
		// commands listed in its configuration.
		return Collections.emptyList();
	}

	@Override
	public ProxyConfig getConfig() {
		return this.config;
	}

	// Nothing calls the members below.
	@Override public String getName() { throw new UnsupportedOperationException(); }
	@Override public String getVersion() { throw new UnsupportedOperationException(); }
	@Override public String getTranslation(String name, Object... args) { throw new UnsupportedOperationException(); }
	@Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
	@Override public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException(); }
	@Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
	@Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
	@Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
	@Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
	@Override public void stop() { throw new UnsupportedOperationException(); }
	@Override public void stop(String reason) { throw new UnsupportedOperationException(); }
	@Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
	@Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
	@Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
	@Override public String getGameVersion() { throw new UnsupportedOperationException(); }
	@Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
	@Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
	@Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
	@Override public TaskScheduler getScheduler() { throw new UnsupportedOperationException(); }
	@Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
	@Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
	@Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
	@Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
	@Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
	@Override public Title createTitle() { throw new UnsupportedOperationException(); }
	@Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
