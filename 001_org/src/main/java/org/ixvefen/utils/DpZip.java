/*
 * Packs a file or directory tree into a zip archive, and unpacks or searches existing archives.
 * zipDir writes to a temporary file and then moves it over the target. When the target already
 * exists and rewriting is off, fillInclFiles first records every file under the source in fileMap,
 * and refreshZip copies over only the old entries that have no such file. addDir then adds every
 * file from disk, so entries with a file on disk are refreshed and the others are kept. extractTo
 * sets mainFile to its target directory and checks each entry's directory against it.
 */
package org.ixvefen.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.ixvefen.DebetApp.DebetApp;

public class DpZip
{
	/**
	 * Keyed by absolute path; holds the source files on disk plus the entries refreshZip has
	 * already copied from the old archive.
	 */
	HashMap<String,File> fileMap = null;
	File zipFile = null;
	File mainFile = null;
	long proc = 0;
	/**
	 * Set by addFile when a file cannot be added; zipDir returns its negation, so one unreadable
	 * file gives false even though the archive is still written.
	 */
	boolean bFileMissed = false;

	public boolean zipDir(String sZipName, String sDir)
	{
		return zipDir(sZipName, sDir, false);
	}

	public boolean zipDir(String sZipName, String sDir, boolean bRewrite)
	{
		try
		{
			zipFile = new File(sZipName);
			fileMap = new HashMap<String,File>();
			bFileMissed = false;

			// The new archive goes to a temporary file so the old archive can still be read by
			// refreshZip while it is written; the old one is deleted only after that.
			File tmpFile = File.createTempFile("tmp",".zip");
			FileOutputStream fout = new FileOutputStream(tmpFile);
			ZipOutputStream zout = new ZipOutputStream(fout);
			mainFile = new File(sDir);

			if(zipFile.exists())
			{
				if(!bRewrite)
				{
					fillInclFiles(mainFile);
					refreshZip(mainFile,zout);
				}
				zipFile.delete();
			}

			addDir(mainFile,zout);
			zout.close();
			// renameTo can fail, for example across file systems, so the temporary file is copied
			// to the target instead.
			boolean bRet = tmpFile.renameTo(new File(sZipName));
			if(!bRet)
			{
				DebetApp.getDefault().copyFile(tmpFile.getAbsolutePath(), zipFile.getAbsolutePath());
				tmpFile.delete();
			}

			fileMap.clear();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return !bFileMissed;
	}


	private void fillInclFiles(File newFile)
	{
		if (newFile.isFile())
		{
			fileMap.put(newFile.getAbsolutePath(), newFile);
			return;
		}

		if (newFile.isDirectory())
		{
			final File[] files = newFile.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				final File file = files[i];
				if (newFile.isDirectory())
					fillInclFiles(file);
				else
					fileMap.put(newFile.getAbsolutePath(), file);
			}
			return;
		}
	}

	/**
	 * Rereads the whole old archive once for each file under the source, so a directory with many
	 * files scans the archive many times.
	 */
	private void refreshZip(File newFile, ZipOutputStream zout) throws IOException
	{
		if(!zipFile.exists())
			return;


		if (newFile.isDirectory())
		{
			final File[] files = newFile.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				final File file = files[i];
				if (file.isDirectory())
					refreshZip(file,zout);
				else
					refreshZip(file,zout);
			}
			return;
		}

		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		try{
			ZipEntry entry;
			final byte[] buf = new byte[1024];
			int readed;

			while ((entry = zin.getNextEntry()) != null)
			{
				// Entry names are relative to the parent of the source, matching addFile, so this
				// rebuilds the disk path the entry would have.
				File entryFile = new File(mainFile.getAbsoluteFile().getParentFile(), entry.getName());
				String sEntry = entryFile.getAbsolutePath();
				File inclFile = fileMap.get(sEntry);
				
				if(inclFile != null && inclFile.getAbsoluteFile().equals(entryFile))
					continue;
				else
				{
					zout.putNextEntry(entry);
					while ((readed = zin.read(buf)) > 0)
						zout.write(buf,0,readed);
					// Recording the copied entry means the next pass over the archive, made for
					// the next source file, skips it instead of copying it again.
					fileMap.put(sEntry,entryFile);
					zout.closeEntry();
				}

			}
		}
		catch(Exception e)
		{
			System.err.println("DpZip.refreshZip: " + e.getMessage());
			throw new IOException("DpZip.refreshZip: " + e.getMessage(), e);
		}
		finally
		{
			zin.close();
		}
	}//refreshZip


	private void addDir(File mainFile, ZipOutputStream zout) throws IOException
	{
		addDir(mainFile,zout,mainFile);
	}
	
	private void addDir(File mainFile, ZipOutputStream zout, File mainDir) throws IOException
	{
		if (!mainFile.isDirectory())
		{
			addFile(mainFile,zout,mainDir);
			return;
		}

		final File[] files = mainFile.listFiles();
		for (int i = 0; i < files.length; i++)
		{
			final File file = files[i];
			if (file.isDirectory())
				addDir(file,zout,mainDir);
			else
				addFile(file,zout,mainDir);
		}
	}


	private void addFile(File file, ZipOutputStream zout, File mainDir) throws IOException
	{
		try
		{
			if(file.isDirectory())
			{
				addDir(file, zout, mainDir);
				return;
			}

			final byte[] buf = new byte[1024];
			int readed;

			String sFileName = file.getAbsolutePath();
			
			// The name is cut at the parent of the source, so the source's own name stays in the
			// entry. For /data/docs/a/b.txt under /data/docs the rest is /docs/a/b.txt, which
			// becomes docs/a/b.txt.
			String mainPath = mainDir.getParent();
			String sEntryName = sFileName.substring(mainPath.length());
			
			if(sEntryName.startsWith("\\") || sEntryName.startsWith("\"") || sEntryName.startsWith("/"))
				sEntryName = sEntryName.substring(1);
			
			sEntryName=sEntryName.replace("\\", "/");
			sEntryName=sEntryName.replace("\"", "/");

			final FileInputStream fin = new FileInputStream(file);

			zout.putNextEntry(new ZipEntry(sEntryName));

			while ((readed = fin.read(buf)) > 0)
				zout.write(buf,0,readed);

			zout.closeEntry();
			fin.close();
		} catch (Exception e)
		{
			System.err.println("DpZip.addFile: " + file.getName() + " - " + e.getMessage());
			bFileMissed = true;
		}
	}

	public void extract(String zipName) throws IOException
	{
		extract(zipName,null);
	}

	public void extract(String zipName, String fileName) throws IOException
	{
		extractTo(zipName, null, fileName,true);
	}


	public void extractTo(String zipName, String path) throws IOException
	{
		extractTo(zipName, path, null,true);
	}

	/**
	 * Returns true whenever no exception is thrown; a fileName that matches no entry still gives
	 * true with nothing written.
	 */
	public boolean extractTo(String zipName, String path, String fileName, boolean withSubDir) throws IOException
	{
		File zipFile = new File(zipName);
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		try
		{
			// With no target, entries land in the directory holding the archive.
			if(path == null)
				path = new File(zipName).getAbsoluteFile().getParent();
			
			mainFile = new File(path);

			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null)
			{
				// Directory entries are skipped; directories are created from the parents of file
				// entries instead.
				if(entry.isDirectory())
				{
					continue;
				}

				// The filter compares only the last name component, so every entry with that name,
				// in any folder, is extracted.
				String entryName = new File(entry.getName()).getName();
				if(fileName != null && !entryName.equals(fileName))
				{
					continue;
				}

				if(withSubDir)
				{
					String entryPath = new File(entry.getName()).getParent();
					if(entryPath == null)
						entryPath = path;
					else
						entryPath = path + "/" + entryPath;

					// Canonical resolution catches names with .. that would climb out of the
					// target directory before anything is created or written.
					if(!isWithinDir(mainFile, new File(entryPath)))
						throw new IOException("Zip entry is outside of the target directory: " + entry.getName());

					if(!new File(entryPath).exists())
					{
						new File(entryPath).mkdirs();
					}

					entryName = entryPath + "/" + entryName;
				}
				else
					entryName = path + "/" + entryName;
				

				final BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(entryName));

				try
				{
					byte[] buffer = new byte[8192];
					int readed;
					while ((readed = zin.read(buffer)) > 0)
					{
						fout.write(buffer,0,readed);
					}

					if(entry.getSize() != 0)
						proc += (mainFile.length() / entry.getSize()) * 100;
				}
				finally
				{
					fout.close();
				}
			}
		}
		finally
		{
			zin.close();
		}
		return true;
	}


	private static boolean isWithinDir(File baseDir, File target) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if(targetPath.equals(basePath))
			return true;
		// Appending the separator stops /base2 from counting as inside /base, while /base/x still
		// passes.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}


	/**
	 * Returns the matching ZipEntry objects. A name match is tried first and an extension match
	 * only if that fails, and both are substring tests: extension txt also matches a.txt.bak.
	 */
	public Object[] searchInZip(String zipName, String sName, String sExt)
	{
		Vector<ZipEntry> vecFile = new Vector<ZipEntry>();
		try
		{
			File zipFile = new File(zipName);
			ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null)
			{
				String entryName = new File(entry.getName()).getName();
				if(sName != null && !sName.trim().equals("") && entryName.contains(sName))
					vecFile.add(entry);
					
				else if(sExt != null && !sExt.trim().equals("") && entryName.contains("." + sExt))
					vecFile.add(entry);				
				
			}
		} catch (Exception e)
		{
			// On an error the entries collected so far are still returned.
			System.err.println("DpZip.searchInZip: " + e.toString());
		}

		return vecFile.toArray();
	}
}
