/*
 * Tests DpZip's entry search and directory zipping on archives written into a JUnit temporary
 * folder, which is created fresh for each test.
 */
package org.ixvefen.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DpZipTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void searchListsAnEntryMatchingNameAndExtensionOnce() throws Exception {
		File zip = tmp.newFile("s.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] { "dir/a.txt", "b.txt", "a.xml", "c.xml" })
				out.putNextEntry(new ZipEntry(name));
		}
		List<String> found = new ArrayList<String>();
		for (Object e : new DpZip().searchInZip(zip.getPath(), "a", "txt"))
			found.add(((ZipEntry) e).getName());
		// An entry matches if its name is "a" or its extension is "txt". So dir/a.txt matches both
		// yet appears once, b.txt matches by extension, a.xml by name, and c.xml is left out.
		// Results come in archive order.
		assertEquals(List.of("dir/a.txt", "b.txt", "a.xml"), found);
	}

	@Test
	public void zipDirAgainKeepsTheChangedFile() throws Exception {
		File dir = tmp.newFolder("d");
		File zip = new File(tmp.getRoot(), "d.zip");
		Files.writeString(new File(dir, "a.txt").toPath(), "1");
		assertTrue(new DpZip().zipDir(zip.getPath(), dir.getAbsolutePath()));
		Files.writeString(new File(dir, "a.txt").toPath(), "2");
		// Zipping again onto the existing archive must replace the entry's content with "2". Entry
		// names are prefixed with the zipped directory's name, as in d/a.txt.
		assertTrue(new DpZip().zipDir(zip.getPath(), dir.getAbsolutePath()));
		try (ZipFile z = new ZipFile(zip)) {
			assertEquals("2", new String(z.getInputStream(z.getEntry("d/a.txt")).readAllBytes()));
		}
	}

	@Test
	public void zipDirReportsAFileItCouldNotRead() throws Exception {
		File dir = tmp.newFolder("e");
		Files.writeString(new File(dir, "a.txt").toPath(), "1");
		// A symbolic link to a missing file cannot be read, so zipDir must return false while
		// still writing the readable a.txt into the archive.
		Files.createSymbolicLink(new File(dir, "gone.txt").toPath(), new File(dir, "nosuch").toPath());
		File zip = new File(tmp.getRoot(), "e.zip");
		assertFalse(new DpZip().zipDir(zip.getPath(), dir.getAbsolutePath()));
		try (ZipFile z = new ZipFile(zip)) {
			assertNotNull(z.getEntry("e/a.txt"));
		}
	}
}
