/*
 * Gives players item kits defined in the plugin config through the /lokit command, with a cooldown
 * for each kit. onEnable writes a sample archer kit when the config has no Kits section, and
 * onCommand reads that section to list the kits or to build and hand out one kit's items. Claiming
 * a kit adds the player's name to onCooldown under the kit name, and cooldown schedules a task
 * that removes it and tells the player once the configured minutes pass. A kit's Items, enchantIDs
 * and names lists are read in step by index, so enchantIDs and names need at least as many entries
 * as Items.
 */
package me.dorvivo.lokit;

import java.util.ArrayList;
import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class Kits extends JavaPlugin{

	/**
	 * Prefix put in front of every message sent to a player.
	 */
	String lokitsMsg = ChatColor.RED + "[" + ChatColor.GOLD + "LoKits" + ChatColor.RED + "]" + ChatColor.GOLD + ": ";
	/**
	 * Maps a kit name, as the player typed it, to the names of players still cooling down on that
	 * kit; each list is created on the kit's first claim.
	 */
	HashMap<String, ArrayList<String>> onCooldown = new HashMap<String, ArrayList<String>>();
	
	/**
	 * Parses a decimal string; a non-numeric string throws NumberFormatException, which onCommand
	 * catches.
	 */
	public int value(String num){
		return Integer.valueOf(num);
	}
	
	public void onEnable(){
		getLogger().info("LoKits!");
		// The sample is written only when Kits is absent, so kits an admin has set up are not
		// overwritten on restart.
		if (!getConfig().isSet("Kits")){
			getConfig().set("Kits.archer.Items", "298-1,299-1,300-1,301-1,267-1");
			getConfig().set("Kits.archer.enchantIDs", "1:3,1:3,1:3,1:3,none");
			getConfig().set("Kits.archer.names", "Pet Lamb's Magical Helmet,Pet Lamb's Magical Chestplate,Pet Lamb's Magical Leggings,Pet Lambs Magical Boots, Pet Lamb's Magical Stick");
			getConfig().set("Kits.archer.perm", "lokits.use.archer");
			getConfig().set("Kits.archer.cooldown", 5);
			saveConfig();
		}
		saveConfig();
	}
	/**
	 * A cooldown of 5 gives a delay of 20 * 60 * 5 = 6000 ticks; the list the task removes from
	 * already exists, because onCommand creates it before calling this.
	 */
	public void cooldown(final Player p, final String [] args){
		Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
			public void run(){
				onCooldown.get(args[0]).remove(p.getName());
				if (p.isOnline()){
				p.sendMessage(lokitsMsg + "Kit " + ChatColor.RED + args[0] + ChatColor.GOLD + " has cooled down!");
				}
			}
			//20 ticks = 1 second, 20 * 60 = 1200 ticks (60 seconds); the cooldown is in minutes
		}, 20 * 60 * getConfig().getInt("Kits." + args[0] + ".cooldown"));
		
	}
	public boolean onCommand(CommandSender sender, Command cmd, String label, String [] args){
		if (label.equalsIgnoreCase("lokit")){
			if (sender instanceof Player){
				Player p = (Player) sender;
				if (args.length == 0){//only "/lokit"
					String KitNames = "";
					// The kit names are the config keys, and a trailing ", " stays after the last
					// one, e.g. "archer, ".
					for (String kits : getConfig().getConfigurationSection("Kits").getKeys(false)){
						KitNames = KitNames + kits + ", ";
					}
					p.sendMessage(lokitsMsg + KitNames);
					return true;
				}
				if (args.length > 0){//  "/lokit arch"
					for (String kits : getConfig().getConfigurationSection("Kits").getKeys(false)){
						try{
							// This match ignores case, but every config lookup below uses args[0]
							// exactly as typed.
							if (args[0].equalsIgnoreCase(kits)){
								if (p.hasPermission(getConfig().getString("Kits." + args[0] + ".perm"))){
									// The cooldown map is keyed by the name as typed, which the
									// perm lookup above has matched to a config key exactly.
									if (onCooldown.get(args[0]) == null){
										onCooldown.put(args[0], new ArrayList<String>());
									}
									if (!onCooldown.get(args[0]).contains(p.getName()) && onCooldown.get(args[0]) != null)
									{
										p.sendMessage(lokitsMsg + ChatColor.GOLD + "Kit " + ChatColor.RED + args[0] + ChatColor.GOLD + " acquired!");
										// The player is marked and the timer started before the
										// lists are parsed, so a bad entry still leaves the kit
										// cooling down.
										onCooldown.get(args[0]).add(p.getName());
										cooldown(p, args);
										String [] items = getConfig().getString("Kits." + args[0] + ".Items").split(",");
										String [] enchants = getConfig().getString("Kits." + args[0] + ".enchantIDs").split(",");
										String [] names = getConfig().getString("Kits." + args[0] + ".names").split(",");
										//items{ID-quantity}
										//enchants{ID:Level}
										//names{a, b, c, d, e}
										for (int i = 0; i < items.length; i++){
										// For example, "298-1" gives item id 298 and amount 1, and
										// "1:3" gives enchantment id 1 at level 3.
										String [] singleItems = items[i].split("-");
										String [] singleEnchants = enchants[i].split(":");
										//singleItems{XXX, Y}
										//singleEnchants{XX, Y}
										ItemStack kit = new ItemStack(Integer.valueOf(singleItems[0]), Integer.valueOf(singleItems[1]));
										ItemMeta kitMeta = kit.getItemMeta();
											// An entry of "none" skips enchanting, and its split
											// result goes unused.
											if (!enchants[i].equalsIgnoreCase("none")){
												kitMeta.addEnchant(Enchantment.getById(value(singleEnchants[0])), value(singleEnchants[1]), false);
											}
										// "default" keeps the item's own name; any other entry is
										// used as written, including a space left after its comma.
										if (!names[i].equalsIgnoreCase("default")){
											kitMeta.setDisplayName(names[i]);
										}
										kit.setItemMeta(kitMeta);
										p.getInventory().addItem(kit);
										}
									}
									else if (onCooldown.get(args[0]).contains(p.getName())){
										p.sendMessage(lokitsMsg + ChatColor.RED + "That kit is currently cooling down!");
									}
									return true;
								}
								else{
									p.sendMessage(lokitsMsg + ChatColor.RED + "You can't always get what you want!");
									return true;
								}
							}
						}
						catch(NumberFormatException e){
							p.sendMessage(lokitsMsg + ChatColor.RED + "ERROR! Kit names are case sensitive!");
							e.printStackTrace();
						}
						catch (IllegalArgumentException e){
							p.sendMessage(lokitsMsg + ChatColor.RED + "ERROR! Kit names are case sensitive!");
							e.printStackTrace();
						}
					}
					// A name matching a kit with different case fails this check too, so it gets
					// "Kit not found!" after the "case sensitive" error.
					if (!getConfig().contains("Kits." + args[0])){
						p.sendMessage(lokitsMsg + ChatColor.RED + "Kit not found!");
						return true;
					}
					return true;
				}
				return true;
			}
		}
		// Every path returns true, so Bukkit never shows this command's usage message.
		return true;
	}
}
