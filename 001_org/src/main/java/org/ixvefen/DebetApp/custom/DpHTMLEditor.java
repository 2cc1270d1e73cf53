/*
 * Wraps one Swing HTMLEditorKit and one HTMLDocument to load HTML from a file or a string, index
 * elements into a map of DpHTMLTag records, and write the document back to disk. read and readTxt
 * fill the shared document and then call parse, which walks the element tree from the root and
 * records tags by id. parseReferens scans anchor tags separately and adds them to the same map.
 * The map is never cleared, so entries from earlier loads stay until a tag with the same id
 * replaces them.
 */
package org.ixvefen.DebetApp.custom;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.ixvefen.DebetApp.DebetApp;

public class DpHTMLEditor
{
	private String file = "";  
	private HTMLDocument doc = null;
	private HTMLEditorKit kit = null;
	private HashMap <String, DpHTMLTag> tagMap = new HashMap <String, DpHTMLTag> ();

	public DpHTMLEditor()
	{
		kit = new HTMLEditorKit ();
		doc = (HTMLDocument) kit.createDefaultDocument ();
	}

	
	public HTMLDocument read (String sFile) { return read (sFile, "utf-8"); }
	public HTMLDocument read (String sFile, String encoding)
	{
		try
		{
			FileInputStream fis = new FileInputStream (sFile);
			InputStreamReader isr = new InputStreamReader (fis, encoding);
			// With this property set the parser ignores a charset meta tag, so the reader's
			// encoding decides how the text is decoded.
			doc.putProperty ("IgnoreCharsetDirective", Boolean.TRUE);
			kit.read  (isr, doc, 0);
			// The path is stored only after kit.read returns without an exception, so browse opens
			// the last file that loaded.
			file = sFile;
			parse ();
			fis.close ();
		}
		catch (Exception e)
		{
			System.err.println ("DpHTMLEditor.read: " + e.getMessage ());
		}
		return doc;
	}

	
	public HTMLDocument readTxt (String txt, String encoding)
	{
		try
		{
			InputStream is = new ByteArrayInputStream (txt.getBytes (encoding));
			doc.putProperty ("IgnoreCharsetDirective", Boolean.TRUE);
			kit.read (is, doc, 0);
			parse ();
		}
		catch (Exception e)
		{
			System.err.println ("DpHTMLEditor.readTxt: " + e.getMessage ());
		}
		return doc;
	}
	
	
	public void parse (){ parseElement (doc.getDefaultRootElement ()); }
	public void parseElement (Element par)
	{
		try
		{
			for (int i = 0; i <= par.getElementCount (); i++)
			{
				try
				{
					Element el = par.getElement (i);
					if (el == null) continue;
					AttributeSet attrs = el.getAttributes ();
					Object id = attrs.getAttribute (HTML.Attribute.ID);
					Object ref = attrs.getAttribute (HTML.Attribute.HREF);
					int startOffset = el.getStartOffset ();
					int endOffset = el.getEndOffset ();
					int length = endOffset - startOffset;
					// The range covers the element and all its descendants, so cont holds the
					// combined text of the whole subtree, trimmed.
					String cont = doc.getText (startOffset, length).trim ();
					String sName = el.getName ();
					String sID = "";
					if (id != null) sID = id.toString ();
					
					// Определяем ID
					if (sName.equalsIgnoreCase ("HEAD")){ sID = "HEAD"; }
					else if (sName.equalsIgnoreCase ("BODY")){ sID = "BODY"; }
					else if (sName.equalsIgnoreCase ("content") || sName.equalsIgnoreCase ("br")) continue;
					
					// Парсим дальше
					if (!sID.equals (""))
					{
						// Only HEAD, BODY and elements with an id are recorded and descended into.
						// For html > body > div (no id) > p id="x", body is stored and visited,
						// but the div is skipped along with its children, so "x" is never indexed.
						DpHTMLTag tag = new DpHTMLTag (sID, el);
						tag.setContent (cont);
						if (ref != null)
							tag.setRef (ref.toString ());
						putTag (tag);
						parseElement (el);
					}
				}
				catch (Exception e)
				{
					// Catching here means a failure on one child is logged and the loop goes on to
					// its siblings.
					System.err.println ("DpHTMLEditor.parse: " + e.getMessage ());
				}
			}
		}
		catch (Exception e)
		{
			System.err.println ("DpHTMLEditor.parse: " + e.getMessage ());
		}
	}
	
	
	public Object[] parseReferens ()
	{
		HashMap <String, DpHTMLTag> refMap = new HashMap <String, DpHTMLTag> ();
		try
		{
			// Only anchors that have both an id and an href are kept. Each one goes into tagMap
			// without an element. A later anchor with the same id replaces an earlier one, and the
			// returned array follows HashMap order.
			HTMLDocument.Iterator it = doc.getIterator (HTML.Tag.A);
			while (it.isValid ())
			{
				AttributeSet attrs = it.getAttributes ();
				Object id = attrs.getAttribute (HTML.Attribute.ID);
				Object ref = attrs.getAttribute (HTML.Attribute.HREF);
				if (id != null && ref != null)
				{
					int startOffset = it.getStartOffset ();
					int endOffset = it.getEndOffset ();
					String text = doc.getText (startOffset, endOffset - startOffset).trim ();
					DpHTMLTag tag = new DpHTMLTag (id.toString ());
					tag.setRef (ref.toString ());
					tag.setContent (text);
					putTag (tag);
					refMap.put (tag.getID (), tag);
				}
				it.next ();
			}
		}
		catch (Exception e)
		{
			System.err.println ("DpHTMLEditor.parseReferens: " + e.getMessage ());
		}
		return refMap.values ().toArray ();
	}
	
	
	public void browse ()
	{
		// If only readTxt was used, file is still empty and the URL names no file.
		DebetApp.getDefault ().displayURL ("file:////" + file);
	}
	
	
	public boolean write (String sFile) { return write (sFile, "utf-8"); }
	public boolean write (String sFile, String encoding)
	{
		try
		{
			File f = new File (sFile);
			// createNewFile does nothing if the file exists, and the FileOutputStream truncates it
			// anyway. setWritable(true, false) then grants write access to every user.
			f.createNewFile ();
			FileOutputStream fos = new FileOutputStream (f);
			kit.write (fos, doc, 0, doc.getLength ());
			fos.close ();
			f.setWritable (true, false);
			return true;
		}
		catch (Exception e)
		{
			System.err.println ("DpHTMLEditor.write: " + e.getMessage ());
			return false;
		}
	}
	
	
	public HTMLDocument getDoc (){ return doc; }
	
	
	public Element getRoot (){ return doc.getDefaultRootElement (); }
	
	
	public DpHTMLTag getHead (){ return tagMap.get ("HEAD"); }
	
	
	public DpHTMLTag getBody (){ return tagMap.get ("BODY"); }
	
	
	public String getText ()
	{
		try
		{
			return doc.getText (0, doc.getLength ());
		}
		catch (BadLocationException e)
		{
			System.err.println ("DpHTMLEditor.getText: " + e.getMessage ());
			return "";
		}
	}
	
	
	public String getText (String sID)
	{
		// Returns the trimmed text captured during parsing, not live document text. An id that was
		// never indexed gives "".
		if (tagMap.get (sID) != null)
			return tagMap.get (sID).getContent ();
		else return "";
	}
	
	
	public String getRef (String sID)
	{
		if (tagMap.get (sID) != null)
			return tagMap.get (sID).getRef ();
		else return "";
	}
	
	
	public HashMap <String, DpHTMLTag> getTagMap () { return tagMap; }
	
	
	public DpHTMLTag getTag (String id){ return tagMap.get (id); }
	
	
	public void putTag (DpHTMLTag tag){ tagMap.put (tag.getID (), tag); }
	/**
	 * Builds a tag with no element and replaces any entry with the same id.
	 */
	public void putTag (String sID, String sContent)
	{
		// Добавляем 
		DpHTMLTag tag = new DpHTMLTag (sID);
		tag.setContent (sContent);
		tagMap.put (sID, tag);
	}
	
	
	/**
	 * The constructors are private, so tags are created only by the enclosing editor. Because the
	 * class is not static, each tag also keeps a reference to that editor.
	 */
	public class DpHTMLTag 
	{
		private String ID = "";
		private String ref = "";
		private String content = "";
		private Element element = null;
		
		// Создаём тег со значением
		private DpHTMLTag (String sID)
		{
			ID = sID;
		}
		
		// Создаём тег с ссылками родителя
		private DpHTMLTag (String sID, Element el)
		{
			ID = sID;
			element = el;
		}
		
		public String getID (){ return ID; }
		/**
		 * Returns null for tags created by parseReferens or putTag(String, String).
		 */
		public Element getElelement (){ return element; }
		public void setContent (String sContent){ content = sContent; }
		public String getContent (){ return content; } 
		public String getText (){ return content; }
		
		public void setRef (String sRef){ ref = sRef; }
		public String getRef (){ return ref; }
	}
}
