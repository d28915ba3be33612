/*
 * Runs the built LoKits jar inside StandInServer and checks, through one shared output buffer,
 * what each command prints. start copies target/LoKits.jar into a fresh temporary plugins folder,
 * loads and enables it, advances one tick and creates two players whose chat and received items
 * all print to that buffer. say clears the buffer, dispatches one chat line and returns only what
 * that line produced, while ticks drives the scheduler so delayed cooldown messages land in the
 * same buffer.
 */
package me.dorvivo.lokit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.BeforeClass;
import org.junit.Test;

import server.StandInServer;

// Each job of LoKits, run from target/LoKits.jar in the stand-in server
public class KitsIT{

	static File plugins;
	/**
	 * Both players print here, so any test reading it must reset it first, as say does.
	 */
	static ByteArrayOutputStream said = new ByteArrayOutputStream();
	static Player steve, alex;

	@BeforeClass
	public static void start() throws Exception{
		plugins = Files.createTempDirectory("plugins").toFile();
		Files.copy(Paths.get("target/LoKits.jar"), new File(plugins, "LoKits.jar").toPath());
		StandInServer.start(plugins);
		// a running server has ticked before anyone types, so a cooldown counts from that tick
		StandInServer.tick();
		// Only Steve holds the archer permission; Alex has none, which the refusal test relies on.
		steve = StandInServer.player("Steve", new PrintStream(said, true), "lokits.use.archer");
		alex = StandInServer.player("Alex", new PrintStream(said, true));
	}

	static String say(Player player, String line){
		said.reset();
		StandInServer.dispatch(player, line);
		return said.toString();
	}

	static void ticks(int count){
		for (int i = 0; i < count; i++){
			StandInServer.tick();
		}
	}

	@Test
	public void enableWritesTheArcherKit(){
		YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(plugins, "LoKits/config.yml"));
		assertEquals("298-1,299-1,300-1,301-1,267-1", config.getString("Kits.archer.Items"));
		assertEquals("lokits.use.archer", config.getString("Kits.archer.perm"));
		assertEquals(5, config.getInt("Kits.archer.cooldown"));
	}

	@Test
	public void listsTheKits(){
		assertEquals("[LoKits]: archer, \n", say(alex, "/lokit"));
	}

	@Test
	public void givesTheKitThenCoolsItDown(){
		String given = say(steve, "/lokit archer");
		assertTrue(given.startsWith("[LoKits]: Kit archer acquired!\n"));
		// One acquire line plus one received line for each of the five configured item entries
		// gives six.
		assertEquals(6, given.split("\n").length);
		assertTrue(given.contains("Steve received ItemStack{LEATHER_HELMET x 1, LEATHER_ARMOR_META:{meta-type=LEATHER_ARMOR, display-name=Pet Lamb's Magical Helmet, enchants={PROTECTION_FIRE=3}}}"));
		assertEquals("[LoKits]: That kit is currently cooling down!\n", say(steve, "/lokit archer"));
		said.reset();
		// The configured cooldown of 5 becomes 20 ticks × 60 × 5 = 6000 ticks; after 5999 nothing
		// is printed, and the 6000th tick brings the cooled-down message.
		ticks(20 * 60 * 5 - 1);
		assertEquals("", said.toString());
		ticks(1);
		assertEquals("[LoKits]: Kit archer has cooled down!\n", said.toString());
		assertEquals(given, say(steve, "/lokit archer"));
	}

	@Test
	public void refusesWithoutPermissionUnknownKitAndWrongCase(){
		assertEquals("[LoKits]: You can't always get what you want!\n", say(alex, "/lokit archer"));
		assertEquals("[LoKits]: Kit not found!\n", say(steve, "/lokit knight"));
		assertTrue(say(steve, "/lokit Archer").startsWith("[LoKits]: ERROR! Kit names are case sensitive!\n"));
	}
}
