package org.ixvefen.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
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
		assertEquals(List.of("dir/a.txt", "b.txt", "a.xml"), found);
	}
}
