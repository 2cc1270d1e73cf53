/*
 * Streams an XML document to a UTF-8 file. Calls must come in order: parse opens the file,
 * replacing any existing one; startDocument writes the declaration; startElement and endElement
 * pairs nest through a stack of open names; endDocument flushes and closes. Text and attribute
 * values are entity-escaped, while row data goes inside CDATA sections, either raw or as base64.
 */
package org.ixvefen.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Stack;

import java.util.Base64;

public class DpXMLWriter {

	public static final String ENTITY_GT = "&gt;";
	public static final String ENTITY_LT = "&lt;";
	public static final String ENTITY_CDATA_BEGIN = "<![CDATA[";
	public static final String ENTITY_CDATA_END = "]]>";
	public static final String ENTITY_AMP = "&amp;";
	public static final String ENTITY_APOS = "&apos;";
	public static final String ENTITY_QUOT = "&quot;";
	public static final String DELIMITER = "\n";

	private PrintWriter writer = null;
	private Stack<String> elementStack = new Stack<String>();
	/**
	 * The MIME encoder splits base64 output into lines of at most 76 characters joined by '\n', so
	 * byte arrays longer than 57 bytes give CDATA spanning several lines.
	 */
	private Base64.Encoder base64encoder = Base64.getMimeEncoder(76, new byte[]{'\n'});
	private File outFile;

	/**
	 * Must run before any write method, since writer stays null until here.
	 */
	public void parse(File outputFile) throws Exception{
		outFile = outputFile;
		
		if(outFile.exists()){
			outFile.delete();
		}
		outFile.createNewFile();
		FileOutputStream fos = new FileOutputStream(outFile);
		writer = new PrintWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));
	}
	
	public void startDocument(){
		writeLn("<?xml version='1.0' encoding=\"UTF-8\" ?>");		
  }
	
	public void startElement(String element){
		startElement(element, null);
	}
	
	/**
	 * Attributes come out in HashMap iteration order, so their order is not fixed; values are
	 * escaped but names are written as given.
	 */
	public void startElement(String element, HashMap<String, String> attributes ){
		write("<" + element);
		
		elementStack.push(element);

		if(attributes != null){
			for(String attr : attributes.keySet()){
				write(" " + attr + "=\"" + encodeString(attributes.get(attr)) + "\"");
			}
		}
		write(">");
	}
	
	/**
	 * The trailing newline written by writeLn becomes part of the element's text content.
	 */
	public void setText(String text){
		writeLn(encodeString(text));
	}
	
	public void setRowData(byte[] bytes){
		write(ENTITY_CDATA_BEGIN);
		write(encodeRowData(bytes));
		write(ENTITY_CDATA_END);
	}
	
	/**
	 * The string is written unescaped, as CDATA content needs no entities.
	 */
	public void setRowData(String str){
		write(ENTITY_CDATA_BEGIN);
		write(str);
		write(ENTITY_CDATA_END);
	}
	
	/**
	 * Closes the most recently opened element; with none open, Stack.pop throws
	 * EmptyStackException.
	 */
	public void endElement(){
		writeLn("</" + elementStack.pop() + ">");
	}
	
	public void endDocument(){		
		writer.flush();
		writer.close();
  }

	/**
	 * '&' is replaced first so the ampersands in the other entities are not escaped again, e.g.
	 * "a<b" becomes "a&lt;b" and not "a&amp;lt;b"; a null string throws NullPointerException.
	 */
	private String encodeString(String string){
		String encoded = string; 
		encoded = encoded.replaceAll("&", ENTITY_AMP);
		encoded = encoded.replaceAll("'", ENTITY_APOS);
		encoded = encoded.replaceAll("\"", ENTITY_QUOT);
		encoded = encoded.replaceAll("<", ENTITY_LT);
		encoded = encoded.replaceAll(">", ENTITY_GT);
		return encoded;
	}
	
	private String encodeRowData(byte[] data){
		return base64encoder.encodeToString(data);
	}
	
	private void write(String outStr){
		writer.write(outStr);
	}
	
	private void writeLn(String outStr){
		write(outStr);
		write(String.valueOf(DELIMITER));
	}
}
