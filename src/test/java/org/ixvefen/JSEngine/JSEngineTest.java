/*
 * Checks JSEngine in two ways. Scripts are compiled ahead, either one file or every entry of a zip
 * library. They are then run in an engine that exposes Java objects as script globals, calls
 * script functions and reads script variables. No sys folder is ever created, so the library test
 * depends on compileLib making each entry runnable under the archive's directory, then sys, then
 * the entry name.
 */
package org.ixvefen.JSEngine;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JSEngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void compilesAndRunsAScriptAndCallsItsFunction() throws Exception {
		File src = tmp.newFile("calc.js");
		Files.write(src.toPath(), "function add(a, b) { return a + b + list.size(); }\nvar ready = 'да';"
				.getBytes(StandardCharsets.UTF_8));
		assertNotNull(JSEngine.compileFile(src.getPath()));

		JSEngine eng = new JSEngine();
		ArrayList<String> list = new ArrayList<String>();
		list.add("x");
		// The list becomes the script global "list", which add() reads through list.size().
		assertTrue(eng.addObject(list, "list"));
		eng.runFile(src.getPath());
		// A null object looks names up among the script's top-level definitions.
		assertTrue(eng.hasFunction(null, "add"));
		assertFalse(eng.hasFunction(null, "sub"));
		// add(2, 3) returns 2 + 3 + list.size() = 2 + 3 + 1 = 6, as a Number.
		assertEquals(6.0, ((Number) eng.callObjectMethod(null, "add", new Object[] { 2, 3 })).doubleValue(), 0);
		assertEquals("да", eng.getObjectProperty(null, "ready"));
		assertNull("a file runs once per engine", eng.runFile(src.getPath()));
		// add is still defined after the second runFile returned null. evalString gives 3 + 3 + 1
		// as the text "7", with no decimal part.
		assertEquals("7", eng.evalString("add(3, 3)"));
	}

	@Test
	public void compilesEveryEntryOfALibrary() throws Exception {
		File lib = new File(tmp.getRoot(), "sys.dll");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(lib));
		zip.putNextEntry(new ZipEntry("a.js"));
		zip.write("var a = 1;".getBytes(StandardCharsets.UTF_8));
		zip.putNextEntry(new ZipEntry("b.js"));
		zip.write("var b = 2;".getBytes(StandardCharsets.UTF_8));
		zip.close();
		JSEngine.compileLib(lib.getPath());

		JSEngine eng = new JSEngine();
		String dir = new File(tmp.getRoot(), "sys").getPath();
		eng.runFile(dir + "/a.js");
		eng.runFile(dir + "/b.js");
		// Both entries ran in one engine, so a + b = 1 + 2 = 3.
		assertEquals("3", eng.evalString("a + b"));
	}
}
