/*
 * Integration tests that run the packaged plug-in jar in a separate JVM under proxy.StandInProxy,
 * feed it scripted lines on standard input, and assert on the text it prints and on the rows it
 * leaves in the database. setUp must run before run: it puts the jar in a new plugins folder and
 * drops both tables, so every start of the plug-in has to create them again. run starts the
 * process, sends the lines and closes its input so the proxy can exit, then checks the exit code
 * and the server's aborted-connection counter. query reads one value through the test's own JDBC
 * connection. The table checks and the counter check both use query, and every test needs the
 * database server to be running.
 */
package me.altenex.gmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Each test starts the stand-in proxy (stubs/) with the packaged target/GMsg.jar in a fresh plugins
 * folder, types the given lines and reads what the players, the console and the log got. The
 * database is the plug-in's default one: MariaDB on 127.0.0.1, schema messages, user admin.
 */
public class GMsgIT {

	/**
	 * JUnit gives each test a new temporary directory and deletes it afterwards, so the plugins
	 * folder and the configuration file start absent in every test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Passed to the proxy as its first argument; configuration() reads the YAML file the plug-in
	 * wrote into it.
	 */
	private File plugins;
	/**
	 * One connection for the whole test, opened in setUp and closed in tearDown; it drops tables,
	 * reads rows and reads the status counter.
	 */
	private Connection db;

	@Before
	public void setUp() throws Exception {
		plugins = folder.newFolder("plugins");
		// Needs target/GMsg.jar to be built first; Files.copy throws if it is missing, so every
		// test fails in setUp.
		Files.copy(Paths.get("target/GMsg.jar"), plugins.toPath().resolve("GMsg.jar"));
		db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/messages?useSSL=false", "admin", "1234");
		// Dropping the tables also removes rows left by earlier tests, such as the toggle row that
		// toggleAddsThenRemovesTheRow creates.
		db.createStatement().executeUpdate("DROP TABLE IF EXISTS ignores, toggles");
	}

	@After
	public void tearDown() throws Exception {
		db.close();
	}

	private String run(boolean online, String... lines) throws Exception {
		// The child process gets the compiled test classes first, then the dependency classpath
		// read from target/classpath.txt, trimmed so a trailing newline does not end up in the
		// last entry.
		String classpath = "target/test-classes" + File.pathSeparator + new String(Files.readAllBytes(Paths.get("target/classpath.txt")), StandardCharsets.UTF_8).trim();
		// Runs the same java installation as the tests, found through java.home, with the plugins
		// folder as the proxy's first argument.
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classpath, "proxy.StandInProxy", plugins.getPath()));
		if(online) command.add("--online");
		// Read before the process starts, so the comparison afterwards covers only connections
		// dropped while this run was going on.
		String aborted = abortedClients();
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Closing the writer at the end of the try ends the child's standard input. The proxy's
		// readLine then returns null and its loop stops; without this the child never exits and
		// the read below blocks forever.
		try(Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
			for(String line : lines) in.write(line + "\n");
		}
		// The \A delimiter makes Scanner return everything up to the end of the stream as one
		// token, so this waits until the child closes its output. stderr is merged into stdout by
		// redirectErrorStream.
		String output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		// The whole output is the failure message, so an exception that made the proxy exit with a
		// non-zero code is shown in the report.
		assertEquals(output, 0, process.waitFor());
		// Every connection the plug-in opened must have been closed before the proxy ended.
		assertEquals(output, aborted, abortedClients());
		return output;
	}

	/**
	 * Binds exactly one string parameter and returns the first column of the first row as text, or
	 * null when there is no row; any further rows are ignored.
	 */
	private String query(String sql, String player) throws Exception {
		PreparedStatement statement = db.prepareStatement(sql);
		statement.setString(1, player);
		ResultSet result = statement.executeQuery();
		return result.next() ? result.getString(1) : null;
	}

	/** Connections the server saw dropped without being closed, as when a process ends with them open. */
	private String abortedClients() throws Exception {
		// The counter comes back as a string, so run compares the before and after values as text.
		return query("SELECT VARIABLE_VALUE FROM information_schema.GLOBAL_STATUS WHERE VARIABLE_NAME = ?", "ABORTED_CLIENTS");
	}

	private Configuration configuration() throws Exception {
		// Reads msg_configuration.yml as the plug-in left it after the run.
		return ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(plugins, "msg_configuration.yml"));
	}

	@Test
	public void startWritesEveryDefaultAndCreatesTheTables() throws Exception {
		// With no input lines the proxy enables the plug-in, reads end of input at once and exits,
		// so enabling alone must write the file and create the tables.
		run(false);
		Configuration configuration = configuration();
		// Compares ordered lists, so this checks both the eight top-level keys and the order they
		// are written in.
		assertEquals(Arrays.asList("db_address", "db_port", "db_username", "db_password", "db_schema", "messages", "chatFormat", "chatFormat2"), new ArrayList<>(configuration.getKeys()));
		assertEquals(18, configuration.getSection("messages").getKeys().size());
		assertEquals("messages", configuration.getString("db_schema"));
		assertEquals("&cWe're sorry, but you can't message yourself!", configuration.getString("messages.noMsgYourself"));
		// query always binds one parameter, so the count includes a condition that uses it. A
		// result of "0" shows the SELECT ran, which means the table exists, and that it holds no
		// rows.
		assertEquals("0", query("SELECT COUNT(*) FROM ignores WHERE player <> ?", ""));
		assertEquals("0", query("SELECT COUNT(*) FROM toggles WHERE player <> ?", ""));
	}

	@Test
	public void startKeepsEditedValuesAndAnswersWithoutTheDatabase() throws Exception {
		// A file holding only a wrong password: the plug-in must keep that value, add the missing
		// defaults such as db_username, and fail to reach the database.
		Files.write(plugins.toPath().resolve("msg_configuration.yml"), "db_password: wrong\n".getBytes(StandardCharsets.UTF_8));
		// In a join line the words are the name, the ping and then any permissions, so ann has
		// ping 40 and the node gmsg.ignore.
		String output = run(false, "join ann 40 gmsg.ignore", "ann ping", "ann gmsg-ignore");
		// The plug-in logs the failed table creation, yet it must still answer commands, and
		// listing ignores must report an empty list.
		assertTrue(output, output.contains("An error occurred when trying to create the MySQL tables."));
		assertTrue(output, output.contains("[ann] &aYour ping is &e40 ms&a."));
		assertTrue(output, output.contains("[ann] &aYou're not ignoring anyone!"));
		assertEquals("wrong", configuration().getString("db_password"));
		assertEquals("admin", configuration().getString("db_username"));
	}

	@Test
	public void pingAnswersPlayersAndRefusesTheConsole() throws Exception {
		// The console sender is not a ProxiedPlayer, so it gets the refusal instead of a ping.
		String output = run(false, "join ann 40", "ann ping", "console ping");
		assertTrue(output, output.contains("[ann] &aYour ping is &e40 ms&a."));
		assertTrue(output, output.contains("[console] &cOnly players can execute this command..."));
	}

	@Test
	public void ignoreAddsListsAndRemovesNames() throws Exception {
		// ann adds Bob, lists, removes bob and lists again; then come an invalid name, names that
		// are 2 and 17 letters long, and two arguments. bob lacks the permission, and the console
		// is refused.
		String output = run(false, "join ann 40 gmsg.ignore", "join bob 25",
				"ann gmsg-ignore Bob", "ann gmsg-ignore", "ann gmsg-ignore bob", "ann gmsg-ignore",
				"ann gmsg-ignore b@d", "ann gmsg-ignore ab", "ann gmsg-ignore abcdefghijklmnopq", "ann gmsg-ignore bob cid",
				"bob gmsg-ignore ann", "console gmsg-ignore");
		// The reply echoes "Bob" as typed, but the list shows "bob", so names are expected to be
		// stored in lower case. The \n checks that the two replies come one straight after the
		// other.
		assertTrue(output, output.contains("[ann] &aNow you're ignoring the player Bob.\n[ann] &aYou're ignoring the following people: &ebob\n"));
		assertTrue(output, output.contains("[ann] &aNow you aren't ignoring the player bob.\n[ann] &aYou're not ignoring anyone!\n"));
		// The four refusals must come in this order: "b@d" is not a valid name, "ab" (2 letters)
		// is too short, "abcdefghijklmnopq" (17 letters) is too long, and two names give the usage
		// text.
		assertTrue(output, output.contains("[ann] &cPlease, enter a valid username!\n[ann] &cThe username that you entered is very short!\n[ann] &cThe username that you entered is very long!\n[ann] &cUsage: &e/g-ignore"));
		assertTrue(output, output.contains("[bob] &cYou don't have the following perm node: &egmsg.ignore"));
		assertTrue(output, output.contains("[console] &cOnly players can execute this command..."));
	}

	@Test
	public void toggleAddsThenRemovesTheRow() throws Exception {
		// Toggling off must insert a row for ann and none for bob. The console is refused with a
		// different wording than ping uses.
		String output = run(false, "join ann 40 gmsg.toggle", "join bob 25", "ann gmsg-toggle", "bob gmsg-toggle", "console gmsg-toggle");
		assertTrue(output, output.contains("[ann] &aYou toggled your global messages to &c&lFALSE"));
		assertTrue(output, output.contains("[bob] &cYou don't have the following perm node: &egmsg.toggle"));
		assertTrue(output, output.contains("[console] &cYou must be a player to execute this command..."));
		assertNotNull(query("SELECT player FROM toggles WHERE player = ?", "ann"));
		assertNull(query("SELECT player FROM toggles WHERE player = ?", "bob"));
		// A second proxy run in the same test, and the tables are not dropped between runs. "Ann"
		// must find the row stored as "ann", switch messages back on and delete that row.
		output = run(false, "join Ann 40 gmsg.toggle", "Ann gmsg-toggle");
		assertTrue(output, output.contains("[Ann] &aYou toggled your global messages to &c&lTRUE"));
		assertNull(query("SELECT player FROM toggles WHERE player = ?", "ann"));
	}

	@Test
	public void joinGreetsAndQuitIsLogged() throws Exception {
		// After "quit ann" the proxy forgets ann, so "ann ping" is not understood and no ping
		// reply may appear.
		String output = run(false, "join ann 40", "quit ann", "ann ping");
		// The greeting is checked in two parts because the text between them is not fixed by the
		// test.
		assertTrue(output, output.contains("[ann] &a&l"));
		assertTrue(output, output.contains("BIENVENIDO, ann!"));
		assertTrue(output, output.contains("ann has disconnected"));
		assertFalse(output, output.contains("Your ping"));
	}

	@Test
	public void gmsgRefusesOrDelivers() throws Exception {
		// ann may message, bob may message and toggle, cid has no permissions. The lines test a
		// missing message, no permission, an absent target, the console, ann writing to herself as
		// "Ann", a delivery, and a message sent after bob toggles off.
		String output = run(false, "join ann 40 gmsg.msg", "join bob 25 gmsg.msg gmsg.toggle", "join cid 30",
				"ann gmsg bob", "cid gmsg ann hi", "ann gmsg zed hi", "console gmsg bob hi", "ann gmsg Ann hi",
				"ann gmsg Bob hello there", "bob gmsg-toggle", "ann gmsg bob late");
		assertTrue(output, output.contains("[ann] &cUsage: &e/gmsg <player> <message>"));
		assertTrue(output, output.contains("[cid] &cYou don't have the following perm node: &egmsg.msg"));
		assertTrue(output, output.contains("[ann] &cThe player zed isn't connected!"));
		assertTrue(output, output.contains("[console] &cOnly players can execute this command..."));
		// Comes from "ann gmsg Ann hi": ann must be recognised as the target even though the case
		// differs.
		assertTrue(output, output.contains("[ann] &cWe're sorry, but you can't message yourself!"));
		// Both sides get one line each. The sender's line shows "bob" although "Bob" was typed, so
		// the displayed name comes from the player that was found.
		assertTrue(output, output.contains("[bob] &6&l[&eann&6&l] &a&l-> &6&l[&eYou&6&l]&f hello there\n"));
		assertTrue(output, output.contains("[ann] &6&l[&eYou&6&l] &a&l-> &6&l[&ebob&6&l]&f hello there\n"));
		assertTrue(output, output.contains("[ann] &cWe're sorry, but the player bob has messages toggled!"));
		// The word "late" is never printed, so the refused message is neither delivered nor echoed
		// back to ann.
		assertFalse(output, output.contains("late"));
	}

	@Test
	public void gmsgChecksTheTargetsIgnoreList() throws Exception {
		// bob ignores ann, ann's first message is refused, bob can still write to ann, the second
		// ignore command from bob lifts the ignore, and then ann's message gets through.
		String output = run(false, "join ann 40 gmsg.msg", "join bob 25 gmsg.msg gmsg.ignore",
				"bob gmsg-ignore ann", "ann gmsg bob first", "bob gmsg ann back", "bob gmsg-ignore ann", "ann gmsg bob second");
		assertTrue(output, output.contains("[ann] &cThe player bob is ignoring you!"));
		// The refused text must not reach bob, and it is not echoed back to ann either.
		assertFalse(output, output.contains("first"));
		assertTrue(output, output.contains("[ann] &6&l[&ebob&6&l] &a&l-> &6&l[&eYou&6&l]&f back\n"));
		assertTrue(output, output.contains("[bob] &6&l[&eann&6&l] &a&l-> &6&l[&eYou&6&l]&f second\n"));
	}

	@Test
	public void onlineModeAddressesPlayersByUuid() throws Exception {
		// The same name-based UUIDs the proxy gives to players ann and bob.
		String ann = UUID.nameUUIDFromBytes("OfflinePlayer:ann".getBytes(StandardCharsets.UTF_8)).toString();
		String bob = UUID.nameUUIDFromBytes("OfflinePlayer:bob".getBytes(StandardCharsets.UTF_8)).toString();
		// In online mode the target of gmsg is written as a UUID string; ignoring the name zed,
		// who is not connected, must fail.
		String output = run(true, "join ann 40 gmsg.msg gmsg.ignore", "join bob 25", "ann gmsg " + bob + " hi there", "ann gmsg " + ann + " hi me", "ann gmsg-ignore zed");
		assertTrue(output, output.contains("[bob] &6&l[&eann&6&l] &a&l-> &6&l[&eYou&6&l]&f hi there\n"));
		assertTrue(output, output.contains("[ann] &cWe're sorry, but you can't message yourself!"));
		assertFalse(output, output.contains("hi me"));
		assertTrue(output, output.contains("[ann] &cThe player zed isn't connected!"));
		// The failed ignore must leave no row stored under ann's UUID.
		assertNull(query("SELECT ignored FROM ignores WHERE player = ?", ann));
	}
}
