/*
 * Presents XML elements as the rows of a cursor-based table, extending the inherited table class
 * whose `mode`, `fldValMap`, `parMan` and `requaryTie` it uses. Rows come either from a document
 * loaded through `parMan` by file name, selected by an XPath or taken as the root's child
 * elements, or from an element holding `rows` and `fields` children. `nCurrRow` is a zero-based
 * cursor that `getValue`, `Delete` and `Update` read, and each move calls `requaryTie`. Edits are
 * buffered by `setValue` while `mode` is non-zero and applied by `Update`, which then writes the
 * whole document back to a file or, for `dborg:` names, to the database.
 */
package org.ixvefen.AlexL.JDBCManager;

import com.sun.org.apache.xpath.internal.XPathAPI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class DpXMLTable extends DpMTable 
{
	
	 // содержимое таблицы
	 Vector<Element> rows = new Vector<Element>();
	 
	 // для чтения
	 int nCurrRow = 0;
	 
	 /**
	  * Besides a plain file path this may be null or `NOFILE` (no document is loaded) or start
	  * with `dborg:`, which makes `saveXML` store into the database instead of a file.
	  */
	 private String	        xmlFile     = "";    // Имя файла для загрузки в DBManager !!!
	 /**
	  * Selects the row nodes from the document root; `Update` also splits it into the parent path
	  * and element name for new rows.
	  */
	 private String         xPath       = "";
	 /**
	  * Shared with clones, so changes made through one table are visible in the others' document.
	  */
	 private Document 		doc 		= null; 
	 private Element 		root 		= null;
	 private Element 		xmlFieldInfos = null;
	 /**
	  * Set only by `open(Element, boolean)`; when true, `getValue` reads child element text
	  * instead of attributes.
	  */
	 private boolean 		isDebetFormat = false;
	 /**
	  * Filled only from a `fields` element, so a table opened from a file has no field
	  * descriptions and lookups by name return null.
	  */
	 Vector<FieldInfo> 		fieldInfos = new Vector<FieldInfo>(); 
	 
	 /**
	  * When true, each `Delete` and `Update` rewrites the whole document immediately.
	  */
	 private boolean doSave = true;
	 
	 public DpXMLTable( DBManager parent ){
		 
		 super( parent );
	 }
	 
	 /**
	  * Type codes chosen by `obj2XmlStr(Object)` from a value's runtime class to pick its text
	  * format.
	  */
	 public final static int TYPE_TEXT     = 1;
	 public final static int TYPE_NUMBER   = 2;
	 public final static int TYPE_DATE     = 3;
	 public final static int TYPE_DOUBLE   = 4;
	 public final static int TYPE_BOOLEAN  = 5;
	 public final static int TYPE_DATETIME = 6;
	 
	public void setDoSave(boolean newSave) {
		this.doSave = newSave;
	}
	
	public boolean getDoSave(){
		return doSave;
	}


	 /**
	  * Empties the row list but keeps the document and cursor, so `requery` can rebuild the rows.
	  */
	 public void close() {
		   
			closeTie();
			
		   rows.clear();
	 }
	 
	 protected void finalize() throws Throwable 
	 {
		 close();		
	 }
	 
	 // строки - узлы по xPath либо все дочерние узлы корня документа
	 private boolean open()
	 {
		 // Rows are re-selected from the current document with the stored `xPath`; the cursor is
		 // not reset.
		 if (doc == null)
			 return false;
	   
		 requaryTie();
	   
		 try {
	     
			 NodeList nodes = null;
				 // A non-empty `xPath` is evaluated relative to the root element; otherwise the
				 // root's direct children are taken.
				 if (xPath != "")
					 nodes = XPathAPI.selectNodeList(doc.getDocumentElement(), xPath);
				else
					nodes = doc.getDocumentElement().getChildNodes();
			 
			 if (nodes == null)
				 return false;
	     
			 // The rows are cleared only after selection succeeds; if XPath evaluation throws, the
			 // previous rows remain and false is returned.
			 rows.clear();
			 
			 // Text, comment and whitespace nodes are skipped so each row is an element.
			 for (int i = 0; i < nodes.getLength(); i++) 
				 if (nodes.item( i ) instanceof Element)
					 rows.add( (Element)nodes.item( i ) );
	     			 
			 return true;
	   
		 } 
		 catch (Exception e)
		 {
			 return false;
		 }
	 }
	 
	 public boolean open(String sFile, String sInd) 
	 {
		 // Without a file the settings are stored and the rows emptied, but the previous document
		 // remains in `doc`.
		 if( sFile == null || "NOFILE".equalsIgnoreCase( sFile )) 
		 {
			 this.xPath = sInd;
			 this.xmlFile = sFile;
			 
			 rows.clear();
			 
			 requaryTie();
			 
			 return false;
		 }
		 
		 try {
			 
			 this.xmlFile = sFile;
	         this.xPath   = sInd;
	         
			 doc = parMan.openXmlFile( sFile );
			 
			 // True is returned whenever loading does not throw, even if row selection fails and
			 // leaves no rows.
			 open();
			 
			 return true;
		 
		 } catch (Exception ex) {
			 
			 parMan.showError(ex);
			 
			 return false;
		 }
	 }
	 
	 // загрузка таблицы из XML-элемента с узлами rows и fields
	 public boolean open( Element xmlEl, boolean isDebetFormat )
	 {
		// Kept so that `requery` can re-parse the same element when no file name is set.
		this.isDebetFormat = isDebetFormat;
		this.root = xmlEl;
		// ------- 
		// надо распарсить структуру объекта !!!
		Node node;
		
		NodeList nodes = xmlEl.getChildNodes();
		
		for (int i = 0; i < nodes.getLength(); i++) 
		{
			node = nodes.item(i);
			
			// важно: сохранять в XML ТОЛЬКО Element'ы !!!
			if( node instanceof Element ) 
			{
				// Children named `rows` or `fields` are parsed and others ignored; a second `rows`
				// or `fields` child replaces the first because each parse clears its list first.
				if( ((Element)node).getNodeName().equals("rows") )
				{
					parseRows( (Element)node );
				}
				else
				if( ((Element)node).getNodeName().equals("fields") )
				{
					parseFields( (Element)node );
				}
			}
		}
		
		requaryTie();
		
		return true;
	 }
	 
	 protected void parseFields( Element xmlFields )
	 {
		 fieldInfos.clear();
		 
		 Node node = null;
		 NodeList nodes = xmlFields.getChildNodes();
		 
		 for( int i = 0; i < nodes.getLength(); i++ ) { 
			 
			 node = nodes.item(i);
			 
			 if( node instanceof Element && ((Element)node).getNodeName().equals("field") ) 
			 {
				 Element xmlField = (Element)node;
				 
				 // Names are upper-cased, so `getFieldInfo(String)` has to compare
				 // case-insensitively.
				 String name = xmlField.getAttribute("name").toUpperCase();
				 
				 // определим тип (DBTypes !!!) поля		
				 String type = xmlField.getAttribute( "type" );
				 
				 FieldInfo fi = new FieldInfo();
				 fi.setName(name);
				 fi.setDpType(type);
				 // Both the raw type string, later used by `convertStrToObj`, and the database
				 // type from `parMan` are kept.
				 fi.setType( parMan.getDBType(type) );
				 
				 fieldInfos.add(fi);
			 }
		 }		
	 }
	 

	 public FieldInfo getFieldInfo(int i) 
	 {
		 try 
		 {
			 // Positions are one-based; e.g. 1 gives the first field, and 0 or a too-large index
			 // gives null through the caught exception.
			 return fieldInfos.get(i - 1);
		 }
		 catch (Exception e)
		 {
			 return null;
		 }
	 }

	 public FieldInfo getFieldInfo(String fieldName) 
	 {
		 FieldInfo fi;
		 
		 for (Iterator iterator = fieldInfos.iterator(); iterator.hasNext();) 
		 {
			 fi = (FieldInfo) iterator.next();

			 if (fi.getName().equalsIgnoreCase(fieldName))
				 return fi;
		 }
		 
		 return null;
	 }
	 
	 public int fieldCount() {
		 
		 return fieldInfos.size();
	 }
	 
	 public FieldInfo[] getFieldsInfo()
	 {
		 return (FieldInfo[]) fieldInfos.toArray( new FieldInfo[ fieldInfos.size() ] );
	 }
	 
	 protected void parseRows( Element xmlRows ) 
	 {
		 rows.clear();
		 
		 Node node = null;
		 NodeList nodes = xmlRows.getChildNodes();
		 
		 for( int i = 0; i < nodes.getLength(); i++ ) { 
			 
			 node = nodes.item(i);
			 
			 // Only `row` children become rows; other element names inside `rows` are ignored.
			 if( node instanceof Element && ((Element)node).getNodeName().equals("row") ) {
				 
				 rows.add( (Element)node );
			 }
		 }
	 }

	 public void requery() 
	 {
		 requaryTie();
		 
		 // An element-based table without a file name is rebuilt from its element; otherwise the
		 // file and XPath are loaded again through `parMan`.
		 if (root != null && (xmlFile == null || xmlFile.isEmpty()))
			 open(root, isDebetFormat);
		 else
			 open(xmlFile, xPath);
	 }
	 
	 /**
	  * Swaps in a new document and re-selects rows with the current `xPath`, keeping the file name
	  * and cursor.
	  */
	 public boolean requery(Document newDoc)
	 {
		 doc = newDoc;
		 requaryTie();
		 return open();
	 }
	 
	 public boolean MoveNext() {
		 
		 nCurrRow++;
		
		 requaryTie();
		 
		 // The cursor moves first, then the bound is checked, e.g. with 3 rows a move from 2 to 3
		 // returns false and `isEOF` becomes true.
		 if( nCurrRow < rows.size() )
			 return true;
		 else
			 return false;
	 }
	 
	 public boolean MovePrev() {
		 nCurrRow--;
		 requaryTie();
		 // Returns true only if the new position is above 0, e.g. a move from 1 to 0 returns false
		 // and a move from 0 to -1 makes `isBOF` true.
		 if (nCurrRow > 0)
			 return true;
		 else
			 return false;
	 }
	 
	 public boolean MoveFirst() {
		 nCurrRow = 0;
		 requaryTie();
		 
		 return true;
	 }
	 
	 public boolean MoveLast() {
		 // On an empty table this sets the cursor to -1, so `isBOF` is true.
		 nCurrRow = rows.size() - 1;
		 requaryTie();
		 
		 return true;
	 }

	 public boolean isBOF() {
		 
		 {
			 if( nCurrRow < 0 ||
				 rows.size() == 0 )
				 return true;
			 else
				 return false;
		 }
	 }

	 public boolean isEOF() {
		 
		 {
			 if( nCurrRow < rows.size() &&
				 rows.size() != 0 )
				 return false;
			 else
				 return true;
		 }
	 }

	 public int getRowCount() {
		 
		 return rows.size();
	 }
	 
	 public int getRowCountEx() {
		 
		 return rows.size();
	 }
	 
	 public int getRowCountEx2() {
		 
		 return rows.size();
	 }
	 
	 public Object getValue(String sFld) 
	 {	
		 // Names starting with `#` or `=` or containing a dot are left to the inherited lookup;
		 // all others are read from the current row element.
		 if (!sFld.startsWith("#") && !sFld.startsWith("=") && sFld.indexOf(".") == -1)
		 {
			   // текущая строка в виде XML-элемента...
			   Element row = null;
			   try {
				   row = rows.get(nCurrRow);
			   }
			   catch (Exception e) {
				   // A cursor outside the row list yields null instead of an exception.
				   return null;
			   }
					
			   if(isDebetFormat) {
				   
					Element field = getFieldXML(row, sFld);
					
					if(field == null) return null;
				 
					Node txtNode = field.getFirstChild();
					
					if(txtNode == null) return null;
					
					String value = null;
					
					if( txtNode instanceof CDATASection ) 	value = ((CDATASection)txtNode).getData();
					else if( txtNode instanceof Text ) 		value = ((Text)txtNode).getData();
					
					// A value is converted only when a field description declares its type;
					// otherwise the raw text is returned.
					FieldInfo fi = getFieldInfo(sFld);
					if(fi != null){
						
						return convertStrToObj( value, fi.getDpType() );
					}
					else
						return value;

			   }
			   else {  				// Старый XML-формат.
				   
				   // In this format the pseudo-field `text` gives the element's text content and
				   // any other name an attribute, which DOM returns as an empty string when
				   // absent.
				   if( sFld.equalsIgnoreCase("text") ) 
					   return row.getTextContent();
				   else
					   return row.getAttribute( sFld );
			   }
		   }
			   
		   return super.getValue(sFld);
	 }
	 
	 private Element getFieldXML( Element row, String fld )
	 {
		 // ----------------------
		 NodeList nodes = row.getElementsByTagName( fld );
		 
		 if(nodes.getLength() == 0)
			 nodes = row.getElementsByTagName( fld.toLowerCase() );
		 
		 if(nodes.getLength() == 0)
			 nodes = row.getElementsByTagName( fld.toUpperCase() );
		 
		 if(nodes.getLength() == 0) return null;
		 
		 return (Element)nodes.item(0);
	 }
	 

	 
	 /**
	  * Parse failures fall back to 0 for numeric types and to null for `datetime`. The `long`
	  * family is parsed as `Integer`, so e.g. `3000000000` becomes 0. For booleans `1` or a
	  * case-insensitive `true` give true. Unknown types return the string unchanged.
	  */
	 private Object convertStrToObj( String value, String dpType ) 
	 {
		 if( dpType.equals("currency") ||
				 dpType.equals("double") ) 
		 {
			 try {
				 return Double.valueOf(value);
			 }
			 catch (Exception e) {
				 return new Double(0);
			 }
		 }
		 else
		 if( dpType.equals("datetime") ) 
		 {
			 SimpleDateFormat sdf = new SimpleDateFormat();
			 
			 sdf.applyPattern("dd.MM.yyyy HH:mm:ss");
			 
			 try {
				 return sdf.parse(value);
			 }
			 catch (Exception e) {
				 return null;
			 }
		 }
		 else
		 if( dpType.equals("long") ||
				 dpType.equals("short") ||
				 dpType.equals("byte") ||
				 dpType.equals("int") ||
				 dpType.equals("integer") 
		 ) 
		 {
			 try {
				 return Integer.valueOf(value);
			 }
			 catch (Exception e) {
				 return new Integer(0);
			 }
		 }
		 else
		 if( dpType.equals("boolean") ||
			 dpType.equals("bit") ) 
		 {
			 if( value.equals("1") ) 
				 return Boolean.TRUE;
			 
			 try {
				 return Boolean.parseBoolean(value);
			 }
			 catch (Exception e) {
				 return Boolean.FALSE;
			 }
		 }
		 else
			 return value;
	 }
	 
	 public void Delete() 
	 {	    	
		 // The element is removed from its DOM parent as well as from the row list; the cursor
		 // keeps its index and so points at the following row.
		 Element curEl = rows.get(nCurrRow);
		 curEl.getParentNode().removeChild( curEl );
		 
		 rows.remove(nCurrRow);
		 
		 if(getDoSave())
			saveXML();
	 }
	 
	 public boolean setValue(String sFld, Object value ) 
	 {	   
		 // Outside edit mode the value is rejected; otherwise it is only buffered until `Update`
		 // writes it into the element.
		 if (mode == 0) 
			 return false;
		 
		 // --------------
		 fldValMap.put(sFld, value);
		 // --------------
		 
		 return true;
	 }
	 
	 public void Update() 
	 {		 
		 Element editElement = null;
		 
		 // режим 2 - добавление новой строки
		 if(mode == 2) 
		 {
			 // In add mode the last XPath segment names the new element, e.g. `/list/item` gives
			 // `item` under `/list`, and `items` gives `items` under the root element.
			 int nInd = xPath.lastIndexOf("/");
			 
			 String nodeName = xPath;
			 
			 if( nInd != -1 ) 
				 nodeName = xPath.substring(nInd + 1);
			 
			 // An XPath ending in a slash leaves an empty name, so `row` is used instead.
			 if( "".equals(nodeName) )
				 nodeName = "row";
			 
			 editElement = doc.createElement( nodeName );
			 
			 String parPath = "";
			 
			 nInd = xPath.lastIndexOf("/");
			 
			 if( nInd != -1 )
				 parPath = xPath.substring( 0, nInd );
			 
			 Element parEl = null;
			 
			 if("".equals(parPath) == false) 
			 {
				 try {
					 parEl = (Element)XPathAPI.selectSingleNode(doc.getDocumentElement(), parPath);
				 } 
				 catch (Exception e) 
				 {
					 parEl = null;
				 }
			 }
			 
			 // An empty, unmatched or failing parent path falls back to the root element.
			 if( parEl == null )
				 parEl = doc.getDocumentElement();
			 
			 parEl.appendChild( editElement );
			 
			 // The new row goes to the end of the row list; the cursor is not moved to it.
			 rows.add( editElement );
		 }
		 else 
		 // режим 1 - изменение текущей строки
		 if(mode == 1) {
			 
			 editElement = rows.get(nCurrRow);
		 }
		 
		 
		 if(editElement != null) {
			 
			 String flds[] = fldValMap.keySet().toArray( new String[fldValMap.size()] );
			 for( String sFld : flds ) {
				 
				 // As in `getValue`, `text` maps to the element's text content and every other
				 // name to an attribute, formatted by `obj2XmlStr`.
				 if( "text".equalsIgnoreCase(sFld) )
					 editElement.setTextContent( obj2XmlStr( fldValMap.get(sFld) ) );
				 else
					 editElement.setAttribute( sFld,  obj2XmlStr( fldValMap.get(sFld) ) );
			 }
		 }
		 
		 if(getDoSave())
			 saveXML();
		 
		 editElement = null;
	   
		 // Leaving edit mode makes further `setValue` calls fail until the inherited code sets a
		 // mode again.
		 mode = 0;
	 }
	 
	 public int getAbsolute()
	 {
		 // Positions outside this class are one-based: cursor 0 is position 1, and
		 // `setAbsolute(1)` moves to the first row.
		 return nCurrRow + 1;
	 }
	 
	 public void setAbsolute(int nPos)
	 {
		 nCurrRow = nPos - 1;
		 
		 requaryTie();
	 }
	 
	 
	 public void saveXML() {
		 
		 if( xmlFile.startsWith("dborg:") )
		 {
			 String fileName;

			 fileName = xmlFile.substring( 6 );
			 
			 while( fileName.startsWith("/") == true)
				 fileName = fileName.substring(1); 

			 while( fileName.endsWith("/") == true)
				 fileName = fileName.substring(0, fileName.length() - 1); 
			 
			 try {
				 ByteArrayOutputStream out = new ByteArrayOutputStream();
				 
				 Transformer t  = TransformerFactory.newInstance().newTransformer();
				 
				 t.transform( new DOMSource(doc), new StreamResult( out ) );
				 
				 byte[] bytes = out.toByteArray();
				 
				 // The serialized document is passed to `parMan` with table, column and key
				 // arguments, keyed by the trimmed file name.
				 parMan.storeBinaryToDB( "^orgfilesys", "FDATA", "FPATH", fileName, new ByteArrayInputStream( bytes ), bytes.length);
			 }catch (Exception e) {
				 
				 System.err.println( "DpXMLTable: " + e.getLocalizedMessage() ); 
			 }
		 }
		 else {
			 
			 File f = new File( xmlFile );
			 
			 // A failure to create the file is ignored here; any write error is reported on
			 // standard error and never thrown.
			 try { f.createNewFile(); } catch (Exception e) {};
			 
			 try {
				 Transformer t = TransformerFactory.newInstance().newTransformer();
				 
				 FileOutputStream fos = new FileOutputStream(f);
				 
				 t.transform( new DOMSource(doc), new StreamResult( fos ) );
				 
				 fos.close();
			 }catch ( Exception e ) {
				 
				 System.err.println( "DpXMLTable: " + e.getLocalizedMessage() ); 
			 }
		 }
	 }
	 
	 public Document getDocument(){
		 return doc;
	 }
	 
	 public String getTableName(){
		
		 return this.xmlFile;
	 }
	 
	 public DpXMLTable clone() {
		 
		 // The clone shares the same `Document` object and copies the file name, XPath and save
		 // flag; the element root, debet flag and field descriptions are not copied, and its
		 // cursor starts at 0.
		 DpXMLTable retTbl = new DpXMLTable( parMan );
		 
		 retTbl.doc = this.doc;
		 retTbl.xPath = this.xPath;
		 retTbl.xmlFile = this.xmlFile;
		 retTbl.doSave = this.doSave;
		 retTbl.requery(retTbl.doc);
		 return retTbl;
	 }
	 
	 public static String obj2XmlStr( Object obj ) 
	 {
		int type = DpXMLTable.TYPE_TEXT;
		
		// `Timestamp` extends `Date`, so it is formatted as a date without time here; types not
		// listed, such as `Long`, fall through as text.
		if(obj instanceof Date)
			type = DpXMLTable.TYPE_DATE;
		else if(obj instanceof Boolean)
			type = DpXMLTable.TYPE_BOOLEAN;
		else if (obj instanceof Double) 
			type = DpXMLTable.TYPE_DOUBLE;
		else if (obj instanceof Integer) 
			type = DpXMLTable.TYPE_NUMBER;
		
		return obj2XmlStr(obj, type);
	 }
	 
	 public static String obj2XmlStr( Object obj, int nType ) 
	 {	
		 // `TYPE_NUMBER` keeps a value's own text only when it parses as a double, otherwise `0`;
		 // `TYPE_DATE` gives an empty string for a non-date.
		 switch( nType )
		 {
			 case DpXMLTable.TYPE_NUMBER:

				 try {
					 Double.valueOf( obj.toString() );
					 return obj.toString();
				 }
				 catch (Exception e) {
					 return "0";
				 }
				 
			 case DpXMLTable.TYPE_DATE:
				 if( obj instanceof Date ) 
				 {
					 SimpleDateFormat df = new SimpleDateFormat();
					 df.applyPattern("dd.MM.yyyy");
					 
					 return df.format((Date)obj);
				 }
				 return "";
				 
			 case DpXMLTable.TYPE_DATETIME:
				 
				 if( (obj instanceof Date) ||
				     (obj instanceof Timestamp) ) 
				 {
					 SimpleDateFormat df = new SimpleDateFormat();
					 df.applyPattern("dd.MM.yyyy HH:mm:ss");
					 
					 return df.format((Date)obj);
				 }
				 // не дата - обрабатывается как логическое значение
				 
			 case DpXMLTable.TYPE_BOOLEAN:
				 
				 if( obj == null )
					 return "false";
				
				 if( obj instanceof Boolean )
				 {
					 if( ((Boolean)obj).booleanValue() == true ) 
						 return "true";
					 else
						 return "false";
				 }
				 else
				 if( obj instanceof Number )
				 {
					 if( ((Number)obj).intValue() != 0 ) 
						 return "true";
					 else
						 return "false";
				 }
				 else
				 if( obj instanceof String )
				 {
					 String str = (String)obj;
					 
					 // Only `true` in any case, `+`, `-1` and `1` count as true; any other string
					 // is written as `false`.
					 if(str.equalsIgnoreCase("true") || str.equals("+") || str.equals("-1") || str.equals("1"))
						 return "true";
					 else
						 return "false";
				 }
				 
				 return "false";
				 
			 case DpXMLTable.TYPE_TEXT:
			 default:
					 
				 // A null value becomes an empty string, so an attribute is still written for it.
				 if( obj == null )
					 return "";
				 
				 String ret = obj.toString();
				 
				 ret = ret.replace((char)7, (char)65533);
				  
				 return ret;
		 }
	}
}
