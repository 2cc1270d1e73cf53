package org.ixvefen.DebetApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

	static final File INSTALL = new File("target/debetplus").getAbsoluteFile();

	public final File root;
	public final File work;
	public final int port;
	private Process process;
	private final Properties ini = new Properties();

	public DpRuntime() throws IOException {
		root = Files.createTempDirectory("debetplus").toFile();
		work = new File(root, "work");
		copy(new File(INSTALL, "work").toPath(), work.toPath());
		File conf = new File(root, "configuration");
		conf.mkdirs();
		Files.copy(new File(INSTALL, "configuration/config.ini").toPath(), new File(conf, "config.ini").toPath());
		port = freePort();
		ini.setProperty("WORKDIR", "work");
		ini.setProperty("LOCALPORT", String.valueOf(port));
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	public DpRuntime set(String key, String value) {
		ini.setProperty(key, value);
		return this;
	}

	public File settings() {
		return new File(root, "dpsettings");
	}

	/** starts the application (null: the main window) with the start arguments */
	public DpRuntime start(String application, String... args) throws IOException {
		settings().mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(settings(), "debet.ini"))) {
			ini.store(out, null);
		}
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED",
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
		process = new ProcessBuilder(cmd).directory(root).redirectErrorStream(true)
				.redirectOutput(new File(root, "console.log")).start();
		return this;
	}

	public String console() throws IOException {
		return new String(Files.readAllBytes(new File(root, "console.log").toPath()), "UTF-8");
	}

	public Integer waitExit(long seconds) throws InterruptedException {
		return process.waitFor(seconds, TimeUnit.SECONDS) ? process.exitValue() : null;
	}

	/** waits until the peer server answers on LOCALPORT */
	public boolean waitServer(long seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end && process.isAlive()) {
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
		for (int i = 0; i + 1 < attrs.length; i += 2)
			map.put(attrs[i], attrs[i + 1]);
		DpMessager messager = new DpMessager(0);
		messager.setOut("localhost", port);
		return messager.send(DpMessageFactory.getMessage(type, map, xml));
	}

	@Override
	public void close() throws Exception {
		if (process != null) {
			process.destroy();
			if (!process.waitFor(20, TimeUnit.SECONDS))
				process.destroyForcibly();
		}
	}
}
