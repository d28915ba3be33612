/*
 * A stand-in for the running CraftBukkit server, which does not start without the operator's
 * agreement to the Minecraft EULA. The server's own parts do the work: plugin manager, plugin
 * loader, command map, scheduler, item factory and enchantments.
 */
package server;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemFactory;
import org.bukkit.craftbukkit.v1_8_R3.scheduler.CraftScheduler;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;

public class StandInServer{

	static final CraftScheduler scheduler = new CraftScheduler();
	static SimpleCommandMap commands;
	static SimplePluginManager plugins;
	static int tick;

	// The 1.8.8 interfaces hold methods that differ only in return type, so Byte Buddy implements them
	static <T> T implement(Class<T> type, InvocationHandler handler) throws Exception{
		return type.cast(new ByteBuddy().subclass(Object.class).implement(type)
			.method(ElementMatchers.isAbstract()).intercept(InvocationHandlerAdapter.of(handler))
			.make().load(type.getClassLoader()).getLoaded().newInstance());
	}

	public static void start(File pluginFolder) throws Exception{
		Server server = implement(Server.class, new InvocationHandler(){
			public Object invoke(Object proxy, Method m, Object[] args){
				String name = m.getName();
				if (name.equals("getScheduler")){
					return scheduler;
				}
				if (name.equals("getPluginManager")){
					return plugins;
				}
				if (name.equals("getItemFactory")){
					return CraftItemFactory.instance();
				}
				if (name.equals("getLogger")){
					return Logger.getLogger("Minecraft");
				}
				if (m.getReturnType() == String.class){
					return "stand-in";
				}
				if (m.getReturnType() == boolean.class){
					return false;
				}
				return null;
			}
		});
		Bukkit.setServer(server);
		commands = new SimpleCommandMap(server);
		plugins = new SimplePluginManager(server, commands);
		plugins.registerInterface(JavaPluginLoader.class);
		// registers the enchantments that Enchantment.getById finds
		Class.forName("net.minecraft.server.v1_8_R3.Enchantment");
		for (Plugin plugin : plugins.loadPlugins(pluginFolder)){
			plugins.enablePlugin(plugin);
		}
	}

	public static Player player(final String name, final PrintStream out, String... permissions) throws Exception{
		final PermissibleBase base = new PermissibleBase(null);
		for (String permission : permissions){
			base.addAttachment(plugins.getPlugins()[0], permission, true);
		}
		final PlayerInventory inventory = implement(PlayerInventory.class, new InvocationHandler(){
			public Object invoke(Object proxy, Method m, Object[] args){
				if (!m.getName().equals("addItem")){
					return null;
				}
				// addItem here only prints each stack and returns an empty map, so nothing is
				// stored and nothing is reported left over, unlike a real inventory.
				for (Object item : (Object[]) args[0]){
					out.println(name + " received " + item);
				}
				return new HashMap<Integer, Object>();
			}
		});
		return implement(Player.class, new InvocationHandler(){
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable{
				String method = m.getName();
				if (method.equals("getName")){
					return name;
				}
				// isOnline is always true here.
				if (method.equals("isOnline")){
					return true;
				}
				if (method.equals("getInventory")){
					return inventory;
				}
				if (method.equals("sendMessage")){
					// Messages are printed with colour codes stripped instead of being sent to a
					// client.
					out.println(ChatColor.stripColor((String) args[0]));
					return null;
				}
				try{
					return m.invoke(base, args);
				}
				catch (InvocationTargetException e){
					throw e.getCause();
				}
			}
		});
	}

	public static void dispatch(Player player, String line){
		if (!commands.dispatch(player, line.substring(1))){
			player.sendMessage("Unknown command.");
		}
	}

	public static void tick(){
		scheduler.mainThreadHeartbeat(++tick);
	}

	// One player, named by args[0] with the permissions after it; chat lines come from standard input
	public static void main(String[] args) throws Exception{
		start(new File("plugins"));
		Player player = player(args[0], System.out, Arrays.copyOfRange(args, 1, args.length));
		final ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<String>();
		Thread input = new Thread(){
			public void run(){
				Scanner in = new Scanner(System.in);
				while (in.hasNextLine()){
					lines.add(in.nextLine());
				}
			}
		};
		input.start();
		// the main thread: the lines typed and 20 ticks a second, until the input ends
		while (input.isAlive() || !lines.isEmpty()){
			for (String line = lines.poll(); line != null; line = lines.poll()){
				dispatch(player, line);
			}
			tick();
			Thread.sleep(50);
		}
	}
}
