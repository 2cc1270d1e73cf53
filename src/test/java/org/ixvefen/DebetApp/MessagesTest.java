/*
 * Looks under the base directory for module folders named by three digits and an underscore, reads
 * every Java source under their src/main/java, and uses regular expressions to collect which
 * Messages keys or fields each package uses. everyKeyIsInItsBundle loads each such package's
 * Messages class and messages bundle by reflection and checks that every key is present and that
 * getString returns the bundle's value. nlsFieldsAreFilled checks that the public fields of
 * org.ixvefen.messager.Messages used by the sources are set and not the NLS placeholder.
 */
package org.ixvefen.DebetApp;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/** Every key the sources ask a Messages class for stands in that package's bundle, and every Messages class loads. */
public class MessagesTest {

	/**
	 * The first package declaration of a file, matched at a line start.
	 */
	static final Pattern PKG = Pattern.compile("^package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);
	/**
	 * A Messages class imported from another package; its package then owns the unqualified
	 * getString keys of the file.
	 */
	static final Pattern IMP = Pattern.compile("^import\\s+([\\w.]+)\\.Messages\\s*;", Pattern.MULTILINE);
	/**
	 * Group 1 is an optional qualifying package, group 2 the literal key; a key built at run time
	 * is not matched.
	 */
	static final Pattern GET = Pattern.compile("(?:([\\w.]+)\\.)?Messages\\s*\\.\\s*getString\\s*\\(\\s*\"([^\"]*)\"\\s*\\)");
	/**
	 * A Messages member not followed by "(", so method calls such as getString are not counted as
	 * fields.
	 */
	static final Pattern FIELD = Pattern.compile("\\bMessages\\.(\\w+)\\b(?!\\s*\\()");

	/** bundle package -> keys (getString) or field names (NLS) the sources use */
	private Map<String, TreeSet<String>> keys(boolean nls) throws IOException {
		// TreeMap and TreeSet keep packages and keys sorted, so the missing list has a stable
		// order.
		Map<String, TreeSet<String>> res = new TreeMap<>();
		// Without a basedir property the scan starts in the current directory.
		File root = new File(System.getProperty("basedir", "."));
		for (File part : root.listFiles((d, n) -> n.matches("\\d\\d\\d_.*"))) {
			List<Path> files = new ArrayList<>();
			try (Stream<Path> s = Files.walk(new File(part, "src/main/java").toPath())) {
				s.filter(p -> p.toString().endsWith(".java")).forEach(files::add);
			}
			for (Path p : files) {
				String src = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
				Matcher m = PKG.matcher(src);
				// A file without a package declaration counts as package "".
				String pkg = m.find() ? m.group(1) : "";
				Matcher imp = IMP.matcher(src);
				// Unqualified getString keys belong to the imported Messages package, or to the
				// file's own package when it imports none.
				String own = imp.find() ? imp.group(1) : pkg;
				// One of the two patterns, chosen by nls, is applied to the whole source text.
				m = (nls ? FIELD : GET).matcher(src);
				while (m.find()) {
					if (nls) {
						// Sources extending NLS are skipped; field names are filed under the
						// file's own package, not the imported one.
						if (!src.contains("extends NLS"))
							res.computeIfAbsent(pkg, k -> new TreeSet<>()).add(m.group(1));
					} else
						res.computeIfAbsent(m.group(1) != null ? m.group(1) : own, k -> new TreeSet<>()).add(m.group(2));
				}
			}
		}
		// Packages in which no use was found are absent from the map.
		return res;
	}

	@Test
	public void everyKeyIsInItsBundle() throws Exception {
		Map<String, TreeSet<String>> used = keys(false);
		// At least 12 packages must be found, so a scan that finds nothing cannot pass.
		assertTrue(used.size() >= 12);
		List<String> missing = new ArrayList<>();
		for (Map.Entry<String, TreeSet<String>> e : used.entrySet()) {
			// Class.forName fails if the package has no loadable Messages class.
			Class<?> c = Class.forName(e.getKey() + ".Messages");
			// The bundle is the package's lowercase messages.
			ResourceBundle rb = ResourceBundle.getBundle(e.getKey() + ".messages");
			for (String k : e.getValue()) {
				// Missing keys are collected instead of failing at once, so all of them show in
				// one report.
				if (!rb.containsKey(k))
					missing.add(e.getKey() + ": " + k);
				else
					assertEquals(rb.getString(k), c.getMethod("getString", String.class).invoke(null, k));
			}
		}
		// An empty list means every used key was found.
		assertEquals("missing keys", new ArrayList<String>(), missing);
		// The second '|'-separated part of DebetApp.ERROR must equal this fixed string.
		assertEquals("\u041e\u0448\u0438\u0431\u043a\u0430", ResourceBundle.getBundle("org.ixvefen.DebetApp.messages")
				.getString("DebetApp.ERROR").split("\\|")[1]);
	}

	@Test
	public void nlsFieldsAreFilled() throws Exception {
		Map<String, TreeSet<String>> used = keys(true);
		// Only the fields used within org.ixvefen.messager are checked.
		TreeSet<String> fields = used.get("org.ixvefen.messager");
		// More than 40 fields must be found, so an empty scan fails.
		assertTrue(fields.size() > 40);
		Class<?> c = Class.forName("org.ixvefen.messager.Messages");
		for (String f : fields) {
			// getField finds only public fields; a used name without one throws here.
			Field fld = c.getField(f);
			String v = (String) fld.get(null);
			assertNotNull(f, v);
			// A prefix of "NLS missing message" marks a field that got no value from the bundle.
			assertFalse(f + " = " + v, v.startsWith("NLS missing message"));
		}
		// One known field must start with this fixed text.
		assertTrue(((String) c.getField("DpMessageServer_STARTED").get(null)).startsWith("\u0421\u0435\u0440\u0432\u0435\u0440"));
	}
}
