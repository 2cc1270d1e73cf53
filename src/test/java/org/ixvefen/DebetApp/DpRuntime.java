package org.ixvefen.DebetApp;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.ixvefen.messager.DpMessageFactory;
import org.ixvefen.messager.DpMessager;
import org.ixvefen.messager.IDpSendable;

/**
 * The program's own installation (target/debetplus) started for a test: a fresh install area
 * with its own dpsettings/debet.ini and a copy of the sample work directory; the bundles are
 * the built ones. The test drives the running program through its peer server (LOCALPORT).
 */
public class DpRuntime implements AutoCloseable {

	/**
	 * Absolute because the program runs with root as its working directory.
	 */
	static final File INSTALL = new File("target/debetplus").getAbsoluteFile();

	public final File root;
	public final File work;
	public final int port;
	private Process process;
	private final Properties ini = new Properties();

	public DpRuntime() throws IOException {
		root = Files.createTempDirectory("debetplus").toFile();
		work = new File(root, "work");
		// A copy per runtime, so that the tests' edits (XMLOrgs.xml, probe.js) never touch
		// target/debetplus.
		copy(new File(INSTALL, "work").toPath(), work.toPath());
		File conf = new File(root, "configuration");
		conf.mkdirs();
		Files.copy(new File(INSTALL, "configuration/config.ini").toPath(), new File(conf, "config.ini").toPath());
		// Chosen when the runtime is built and written as LOCALPORT by start().
		port = freePort();
		// The working directory is root, so "work" is the copy made above.
		ini.setProperty("WORKDIR", "work");
		ini.setProperty("LOCALPORT", String.valueOf(port));
	}

	static int freePort() throws IOException {
		// Port 0 lets the system pick a free port. The socket is closed on return so the program
		// can bind the port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path t = to.resolve(from.relativize(p).toString());
				// Files.walk lists a directory before its contents, so the directory exists before
				// its files are copied.
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Has an effect only before start(), which writes the ini.
	 */
	public DpRuntime set(String key, String value) {
		ini.setProperty(key, value);
		return this;
	}

	public File settings() {
		return new File(root, "dpsettings");
	}

	/** starts the application (null: the main window) with the start arguments */
	public DpRuntime start(String application, String... args) throws IOException {
		// debet.ini is written on each start, so set() calls made after start() don't reach the
		// running program.
		settings().mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(settings(), "debet.ini"))) {
			ini.store(out, null);
		}
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED",
				"--add-exports", "java.xml/com.sun.org.apache.xerces.internal.dom=ALL-UNNAMED",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-Dosgi.framework=" + new File(INSTALL, "plugins/org.eclipse.osgi_3.19.0.jar").toURI(),
				"-jar", new File(INSTALL, "plugins/org.eclipse.equinox.launcher_1.6.700.jar").getPath(),
				"-clean", "-consoleLog", "-install", root.getPath(),
				"-configuration", new File(root, "configuration").getPath(),
				"-data", new File(root, "workspace").getPath()));
		if (application != null) {
			cmd.add("-application");
			cmd.add(application);
		}
		cmd.addAll(Arrays.asList(args));
		// Output and errors both go to console.log, which console() returns for assertion
		// messages.
		process = new ProcessBuilder(cmd).directory(root).redirectErrorStream(true)
				.redirectOutput(new File(root, "console.log")).start();
		return this;
	}

	public String console() throws IOException {
		return new String(Files.readAllBytes(new File(root, "console.log").toPath()), "UTF-8");
	}

	public Integer waitExit(long seconds) throws InterruptedException {
		// Null if the process still runs after the given time. It is not killed here.
		return process.waitFor(seconds, TimeUnit.SECONDS) ? process.exitValue() : null;
	}

	/** waits until the peer server answers on LOCALPORT */
	public boolean waitServer(long seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000;
		// Stops at once, with false, if the program has died.
		while (System.currentTimeMillis() < end && process.isAlive()) {
			// Only the connection is tested: nothing is sent and the socket is closed at once.
			try (Socket s = new Socket("localhost", port)) {
				return true;
			} catch (IOException e) {
				Thread.sleep(500);
			}
		}
		return false;
	}

	/** sends a message of the given type to the program's peer server and returns its answer */
	public IDpSendable send(String type, String xml, String... attrs) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		// Attributes are key/value pairs; a last key without a value is dropped.
		for (int i = 0; i + 1 < attrs.length; i += 2)
			map.put(attrs[i], attrs[i + 1]);
		DpMessager messager = new DpMessager(0);
		messager.setOut("localhost", port);
		return messager.send(DpMessageFactory.getMessage(type, map, xml));
	}

	/** writes scripts/probe.js of the work directory: the test's functions, called by call() */
	public DpRuntime probe(String js) throws IOException {
		// ready() always comes first, because waitReady calls it. Any earlier probe.js is
		// overwritten.
		Files.write(new File(work, "scripts/probe.js").toPath(),
				("function ready() {\n	return 1;\n}\n" + js).getBytes(StandardCharsets.UTF_8));
		return this;
	}

	/** calls a function of probe.js in the running program (the peer server's EXEC FUNCTION) */
	public String call(String func, String... params) throws Exception {
		StringBuilder xml = new StringBuilder("<function><params>");
		// Values go into the XML as they are, so they must not hold markup characters.
		for (String p : params)
			xml.append("<param type=\"string\">").append(p).append("</param>");
		IDpSendable ret = send("EXEC", xml + "</params></function>", "QUERY", "FUNCTION", "FUNCNAME", func, "INCLUDE", "probe.js");
		assertEquals(ret.getAttribute("ERR"), "OK", ret.getType());
		return ret.getContent().getTextContent();
	}

	/** runs a task of the program as its menu does (the peer server's EXEC EXEC) */
	public void runTask(String type, String command, String par) throws Exception {
		assertEquals("OK", send("EXEC", "<COMMAND/>", "QUERY", "EXEC", "TASK", command, "TYPE", type, "PARAM", par).getType());
	}

	/** waits until the program has logged in and connected: its tasks run from then on */
	public void waitReady() throws Exception {
		// Up to 180 s for the port, then up to 240 × 0.5 s = 120 s for ready() to answer OK. The
		// server answers before login and connection are done.
		assertTrue(console(), waitServer(180));
		for (int i = 0; i < 240; i++, Thread.sleep(500))
			if ("OK".equals(send("EXEC", "<function><params/></function>", "QUERY", "FUNCTION", "FUNCNAME", "ready", "INCLUDE", "probe.js").getType()))
				return;
		fail(console());
	}

	static String xdotool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "xdotool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	/** clicks a button of the program's message box (an unnamed visible window of dialog size):
	 * Yes on its right (true), No on its left */
	public void answer(boolean yes) throws Exception {
		click(yes ? 3 : 1);
	}

	/** clicks the one button (OK, the box's width) of the program's message box */
	public void answerOk() throws Exception {
		click(2);
	}

	/**
	 * Window id of the last box clicked, skipped on the next search.
	 */
	private String clicked = "";

	// clicks the message box (not the one clicked last, it may still be closing) at quarters/4 of its width, 15 pixels above its bottom
	private void click(int quarters) throws Exception {
		for (int i = 0; i < 40; i++, Thread.sleep(500))
			for (String w : xdotool("search", "--onlyvisible", "--name", "").split("\n")) {
				if (w.isEmpty() || w.equals(clicked) || !xdotool("getwindowname", w).trim().isEmpty())
					continue;
				Properties geo = new Properties();
				geo.load(new StringReader(xdotool("getwindowgeometry", "--shell", w)));
				int x = Integer.parseInt(geo.getProperty("X")), y = Integer.parseInt(geo.getProperty("Y"));
				int width = Integer.parseInt(geo.getProperty("WIDTH")), height = Integer.parseInt(geo.getProperty("HEIGHT"));
				// A width from 100 to 800 is taken as a dialog's size.
				if (width < 100 || width > 800)
					continue;
				// For example, a box at x=200, y=300, 400 by 150: Yes at 500, No at 300, OK at
				// 400, all at y=435.
				xdotool("mousemove", String.valueOf(x + width * quarters / 4), String.valueOf(y + height - 15), "click", "1");
				clicked = w;
				return;
			}
		fail("no message box");
	}

	public void answerYes() throws Exception {
		answer(true);
	}

	@Override
	public void close() throws Exception {
		if (process != null) {
			// Children are stopped before the parent: once it is gone they are no longer its
			// descendants.
			process.descendants().forEach(ProcessHandle::destroy); // e.g. LibreOffice opened by an export
			process.destroy();
			// The program gets 20 s to stop, then it is killed.
			if (!process.waitFor(20, TimeUnit.SECONDS))
				process.destroyForcibly();
		}
	}
}
