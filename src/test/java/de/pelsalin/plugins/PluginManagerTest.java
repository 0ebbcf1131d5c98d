/*
 * Builds library and plugin jars on disk, restarts the test server so it picks them up, and checks
 * its console output and HTTP replies for how plugins are loaded, listed, called and unloaded.
 * start() compiles the helper library first, because the TestPlugin sources call testlib.Helper
 * and are compiled against libs/helper.jar. It then writes four plugin jars: a working plugin, one
 * that asks for a newer server version, one whose OnLoad throws, and one without plugininfo.txt.
 * All tests share one server and the captured start output, so a queued notification or a reload
 * stays in effect for the tests that follow.
 */
package de.pelsalin.plugins;

import static de.pelsalin.CoraTestServer.login;
import static de.pelsalin.CoraTestServer.say;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pelsalin.CoraTestServer;
import de.pelsalin.functions.UserNotification;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PluginManagerTest {

	/**
	 * One server for every test in the class, started in start() and stopped in exit().
	 */
	static CoraTestServer server;
	/**
	 * Console text up to the first start line, captured once so the boot order can still be
	 * checked after other tests have run.
	 */
	static String startOutput;

	/**
	 * OnLoad sets 'gruss' only if it is absent and prints through Helper.mark, which appends '!',
	 * so the tests expect 'TestPlugin OnLoad!' and 'Servus!'. OnCommand claims only 'merke' and
	 * queues a notification for the device named in the first argument. OnRecognized answers
	 * 'hilfe' from help.txt inside the jar and 'hallo' with the config value. The static loaded
	 * flag is read by CountSession.
	 */
	static final String MAIN = "package testplugin;\n"
			+ "import de.pelsalin.ai.ReturnMessage;\n"
			+ "import de.pelsalin.functions.UserNotification;\n"
			+ "import de.pelsalin.plugins.*;\n"
			+ "public class Main implements CoraPlugin {\n"
			+ "  static boolean loaded;\n"
			+ "  public void OnLoad() { PluginConfig.SetWhenMissing(\"TestPlugin\", \"gruss\", \"Servus\"); System.out.println(testlib.Helper.mark(\"TestPlugin OnLoad\")); loaded = true; }\n"
			+ "  public void OnUnload() { System.out.println(\"TestPlugin OnUnload\"); loaded = false; }\n"
			+ "  public void OnPlayerConnect(PlayerConnectArgs a) { System.out.println(\"TestPlugin verbunden: \" + a.GetUserSession().getDeviceName()); }\n"
			+ "  public boolean OnCommand(CommandEventArgs a) {\n"
			+ "    if (!\"merke\".equals(a.GetCommand())) return false;\n"
			+ "    UserNotification.AddNotification(a.GetArguments()[0], new UserNotification.Message(a.GetArguments()[1], \"TESTPLUGIN\", this));\n"
			+ "    return true;\n"
			+ "  }\n"
			+ "  public ReturnMessage OnRecognized(RecognizeEventArgs a) {\n"
			+ "    if (a.GetRecognizedTextLower().equals(\"hilfe\")) return new ReturnMessage(new java.util.Scanner(Main.class.getResourceAsStream(\"/help.txt\")).nextLine());\n"
			+ "    return a.GetRecognizedTextLower().equals(\"hallo\") ? new ReturnMessage(testlib.Helper.mark(PluginConfig.GetValue(\"TestPlugin\", \"gruss\"))) : null;\n"
			+ "  }\n"
			+ "  public String OnNotificationAnswered(NotificationReturnArgs a) { return \"Plugin: \" + a.GetIdentifier() + \" \" + a.GetRecognizedText(); }\n"
			+ "}\n";
	/**
	 * InitSession opens the session only on 'zähle mit', replying 'Eins' while Main.loaded is set.
	 * Each later utterance increments count, so the second reply is 'Zwei' and every one after it
	 * is 'Drei'.
	 */
	static final String SESSION = "package testplugin;\n"
			+ "import de.pelsalin.ai.ReturnMessage;\n"
			+ "import de.pelsalin.plugins.CoraPlugin.RecognizeEventArgs;\n"
			+ "public class CountSession implements de.pelsalin.context.ContextSession {\n"
			+ "  int count = 1;\n"
			+ "  public ReturnMessage InitSession(RecognizeEventArgs a) { return a.GetRecognizedTextLower().equals(\"zähle mit\") ? new ReturnMessage(Main.loaded ? \"Eins\" : \"Entladen\") : null; }\n"
			+ "  public ReturnMessage OnRecognized(RecognizeEventArgs a) { return new ReturnMessage(++count == 2 ? \"Zwei\" : \"Drei\"); }\n"
			+ "}\n";

	/** Compiles the sources against the server's classes and packs them with the text files into a jar. */
	static void jar(String jar, Map<String, String> sources, Map<String, String> files) throws Exception {
		// Sources are written here and compiled into its classes subdirectory, so the jar walk
		// below sees only compiler output.
		Path src = Files.createTempDirectory("plugin");
		// Four slots hold -cp, -d and their values; each source file takes one more.
		String[] args = new String[sources.size() + 4];
		int i = 0;
		args[i++] = "-cp";
		// start() builds helper.jar before the plugin jars, so sources that call testlib.Helper
		// find it on this classpath.
		args[i++] = CoraTestServer.BASE.resolve("target/classes") + File.pathSeparator + "libs/helper.jar";
		args[i++] = "-d";
		args[i++] = src.resolve("classes").toString();
		for (Map.Entry<String, String> source : sources.entrySet()) {
			Path file = src.resolve(source.getKey());
			Files.writeString(file, source.getValue());
			args[i++] = file.toString();
		}
		// javac returns 0 only on success; the null streams send its diagnostics to the standard
		// streams.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));

		// Creates libs/ or plugins/ under the working directory before the jar file is opened.
		Files.createDirectories(Paths.get(jar).getParent());
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> classes = Files.walk(src.resolve("classes"))) {
			// Each class goes in under its path relative to classes, e.g.
			// classes/testplugin/Main.class becomes testplugin/Main.class, matching its package.
			for (Path c : (Iterable<Path>) classes.filter(Files::isRegularFile)::iterator) {
				out.putNextEntry(new JarEntry(src.resolve("classes").relativize(c).toString()));
				out.write(Files.readAllBytes(c));
			}
			// Text files go in at the jar root, which is why Main can read help.txt as
			// '/help.txt'.
			for (Map.Entry<String, String> file : files.entrySet()) {
				out.putNextEntry(new JarEntry(file.getKey()));
				out.write(file.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// The jars are written only after prepare(), and startAgain() then boots a server that
		// finds them.
		CoraTestServer.prepare();
		jar("libs/helper.jar", Map.of("Helper.java", "package testlib; public class Helper { public static String mark(String s) { return s + \"!\"; } }"), Map.of());
		// Version 0.2.4 is the version the web root reports in TTSServletTest, so no warning is
		// expected here. FuturePlugin asks for 0.3.0 to trigger the newer-version warning.
		jar("plugins/testplugin.jar", Map.of("Main.java", MAIN, "CountSession.java", SESSION), Map.of(
				"plugininfo.txt", "name=TestPlugin\nmainclass=testplugin.Main\nversion=1.0\nrequired_server_version=0.2.4\n",
				"help.txt", "Hilfe zum TestPlugin"));
		jar("plugins/future.jar", Map.of("Main.java", "package future; public class Main implements de.pelsalin.plugins.CoraPlugin {}"), Map.of(
				"plugininfo.txt", "name=FuturePlugin\nmainclass=future.Main\nversion=2.0\nrequired_server_version=0.3.0\n"));
		// Its OnLoad throws; the server must report this and still reach the start line.
		jar("plugins/failing.jar", Map.of("Main.java", "package failing; public class Main implements de.pelsalin.plugins.CoraPlugin { public void OnLoad() { throw new IllegalStateException(); } }"), Map.of(
				"plugininfo.txt", "name=FailingPlugin\nmainclass=failing.Main\n"));
		// Without plugininfo.txt this jar must be skipped without its name being printed.
		jar("plugins/broken.jar", Map.of("Main.java", "package broken; public class Main implements de.pelsalin.plugins.CoraPlugin {}"), Map.of());
		server = CoraTestServer.startAgain();
		startOutput = server.waitFor("Server gestartet in");
	}

	@AfterAll
	static void exit() throws Exception {
		// Typing exit unloads the plugins; the OnUnload line must appear before the server's
		// unload message.
		server.type("exit");
		assertTrue(server.waitFor("Entladen: TestPlugin").contains("TestPlugin OnUnload"));
		server.waitEnd();
	}

	@Test
	void loadsLibsThenPluginsAndSkipsJarsWithoutInfo() {
		// The library line must come before the plugin phase starts, so that plugin classes can
		// use testlib.Helper.
		assertTrue(startOutput.indexOf("Geladen: helper.jar (LIB)") < startOutput.indexOf("Lade Plugins..."), startOutput);
		// The newline ties OnLoad's output directly to the load line of the same plugin.
		assertTrue(startOutput.contains("Geladen: TestPlugin (1.0)\nTestPlugin OnLoad!"), startOutput);
		assertTrue(startOutput.contains("Geladen: FuturePlugin (2.0) - ACHTUNG: benötigt eine neuere Serverversion!"), startOutput);
		assertFalse(startOutput.contains("broken"), startOutput);
		assertTrue(startOutput.contains("Exception in Plugin FailingPlugin"), startOutput);
		// The same count is expected after a reload, so reloading must not add sessions twice.
		assertTrue(startOutput.contains("3 Kontext-Sessions geladen."), startOutput);
	}

	@Test
	void listsPluginsAndPrintsTheirHelp() throws Exception {
		// Only two plugins are listed, because FailingPlugin's OnLoad threw and broken.jar was
		// skipped. The regex accepts either order.
		assertTrue(server.command("pl").trim().matches("Plugins \\(2\\): (TestPlugin, FuturePlugin|FuturePlugin, TestPlugin)"));
		assertEquals("Hilfe zum TestPlugin", server.command("help testplugin").trim());
		// 'test' also finds TestPlugin, so the lookup accepts a partial name in any case.
		assertEquals("Hilfe zum TestPlugin", server.command("help test").trim());
		// FuturePlugin is loaded, but its jar has no help.txt.
		assertEquals("Es wurde kein Hilfe zum Plugin gefunden.", server.command("help FuturePlugin").trim());
	}

	@Test
	void commandsGoToThePluginsFirst() throws Exception {
		// The plugin claims 'merke' and prints nothing. The message is read back through the
		// static UserNotification of this JVM, so the server runs in the test's own process.
		assertEquals("", server.command("merke kueche Kaffee"));
		UserNotification.Message queued = UserNotification.GetLatestMessage("kueche");
		assertEquals("Kaffee", queued.GetTextToSpeak());
		assertEquals("TESTPLUGIN", queued.GetIdentiefier());
		// Commands that no plugin claims fall through to the server's own handling.
		assertEquals("Unbekannter Befehl: foo", server.command("foo").trim());
	}

	@Test
	void pluginsAnswerAfterTheBuiltInsAndBeforeTheDialogsAndTheChatBot() throws Exception {
		String token = login("wohnzimmer");
		// Waiting for OnPlayerConnect's output makes sure the plugin has seen the login before
		// anything is said.
		server.waitFor("TestPlugin verbunden: wohnzimmer");
		// 'Hallo' reaches OnRecognized in lower case; the reply is the configured greeting plus
		// Helper.mark's '!'.
		assertEquals("Servus!", say(token, "Hallo", ""));
		assertEquals("Hilfe zum TestPlugin", say(token, "hilfe", ""));
		// Opens CountSession; the next utterance, whatever its text, goes to that session and
		// yields 'Zwei'.
		assertEquals("Eins", say(token, "zähle mit", ""));
		assertEquals("Zwei", say(token, "weiter", ""));
		String answer = "{\"sessionToken\":\"" + token + "\",\"identifier\":\"%s\",\"message\":\"ja\"}";
		// TEST_NOTIFICATION is answered by the server itself, TESTPLUGIN by the plugin that queued
		// the message, through OnNotificationAnswered.
		assertEquals("Juhu! Es hat geklappt.", CoraTestServer.post("NotificationAnswerServlet", String.format(answer, "TEST_NOTIFICATION")).get("answer").getAsString());
		assertEquals("Plugin: TESTPLUGIN ja", CoraTestServer.post("NotificationAnswerServlet", String.format(answer, "TESTPLUGIN")).get("answer").getAsString());
		// SetWhenMissing in OnLoad must have saved the default under a [TestPlugin] section.
		String settings = Files.readString(Paths.get("plugins/plugin_settings.conf"));
		assertTrue(settings.contains("[TestPlugin]") && settings.contains("gruss=Servus"), settings);
	}

	@Test
	void reloadUnloadsAndLoadsThePluginsAgain() throws Exception {
		server.type("reload");
		assertTrue(server.waitFor("Entladen: TestPlugin").contains("TestPlugin OnUnload"));
		String restart = server.waitFor("Server gestartet in");
		assertTrue(restart.contains("Geladen: TestPlugin (1.0)\nTestPlugin OnLoad!"), restart);
		assertTrue(restart.contains("3 Kontext-Sessions geladen."), restart);
		// A fresh login on another device gets 'Eins', which shows that the new OnLoad set
		// Main.loaded again.
		assertEquals("Eins", say(login("flur"), "zähle mit", ""));
	}
}
