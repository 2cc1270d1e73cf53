/*
 * Opens an Eclipse compare editor on two file paths. runCompare makes a CompareConfiguration with
 * both sides editable and a local CompareEditorInput subclass. That subclass's prepareInput wraps
 * the paths in FileItem elements and returns a conflicting three-way DiffNode that uses the first
 * path as both ancestor and left side. FileItem gives each side a stream from the file, or the
 * path text when the file cannot be opened.
 */
package org.ixvefen.utils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.IModificationDate;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;

public class FileCompare {

	class FileItem implements IStreamContentAccessor, ITypedElement, IModificationDate {

		private String name;	
		private String contents;
		private long time;

		public FileItem(String name) {
			this.name = name;
		}
		
		/**
		 * Any exception from opening is swallowed, and the fallback stream holds the path's bytes
		 * in the platform default charset.
		 */
		public InputStream getContents() throws CoreException {
			try {
				return new FileInputStream(name);
			} catch (Exception e) {
			}
			// file not readable: compare the name itself
			return new ByteArrayInputStream(name.getBytes());
		}

		public Image getImage() {
			return null;
		}

		/**
		 * Returns the current time on each call, not the file's timestamp.
		 */
		public long getModificationDate() {
			return new Date().getTime();
		}

		public String getName() {
			return name;
		}

		public String getString() {
			return "";
		}

		public String getType() {
			return "txt";
		}

		public void setContents(String contents) {
			this.contents = contents;	
		}
	}


	 /**
	 * Compare 2 files
	 * @param file1
	 * @param file2
	 */
	 @SuppressWarnings("restriction")
	public static void runCompare(final String file1, final String file2) {
		    
		 		CompareConfiguration cc = new CompareConfiguration();
			    cc.setLeftEditable(true);
			    cc.setRightEditable(true);	
		 		class CompareInput extends CompareEditorInput {
	
		 		    public CompareInput() {
		 				 super(new CompareConfiguration());
					}

		 			public CompareInput(CompareConfiguration cc2) {
		 				super(cc2);
					}

					protected Object prepareInput(IProgressMonitor pm) {
						FileCompare fc = new FileCompare();
						// FileItem is an inner non-static class, so an enclosing FileCompare
						// instance is needed to create it.
						FileItem ancestor = fc.new FileItem(file1);
						FileItem left = fc.new FileItem(file1);
						FileItem right = fc.new FileItem(file2);
						DiffNode root = new DiffNode(null, Differencer.CONFLICTING, ancestor, left, right);
						return root;
		 		    }

		 		};
		 		
		 		CompareUI.openCompareEditor(new CompareInput(cc));

	 			
	 }

}
