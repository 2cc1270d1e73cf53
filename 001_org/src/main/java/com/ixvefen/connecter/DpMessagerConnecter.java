/*
 * A TCP connector that exchanges XML documents framed as the ASCII marker "startmsg", a payload,
 * then "endmsg". The payload is binary Fast Infoset or plain XML text, depending on the static
 * USE_FASTINFOSET flag. run() binds a server socket and starts an accept thread, and each accepted
 * connection gets a DpMCProcessing thread. That thread reassembles each framed request, passes the
 * parsed Document to the message listener, and writes the returned Document back followed by
 * "endmsg". The send methods form the client side: they reuse cached sockets keyed by host and
 * port and optionally read the reply up to the end marker. stop() needs run() to have been called
 * first, since it closes the server socket.
 */
package com.ixvefen.connecter;

import com.sun.xml.fastinfoset.dom.DOMDocumentParser;
import com.sun.xml.fastinfoset.dom.DOMDocumentSerializer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class DpMessagerConnecter {
	/**
	 * Shared by every instance; it selects Fast Infoset for server replies and for sendMessageEx,
	 * while false makes the server parse text and sendMessageEx delegate to the text sendMessage.
	 */
	public static boolean USE_FASTINFOSET = true;
	/**
	 * Size of each read buffer and buffered stream; a single read returns at most this many bytes,
	 * so one message may span several reads.
	 */
	private int BUFFER_SIZE = 128000;
	
	private ServerSocket ss;
	private int lport;
	/**
	 * Zero means no read timeout; it is applied only to outgoing sockets opened in getSocket,
	 * never to accepted ones.
	 */
	private int timeout = 0;
	private String hostAddress;
	private String hostName;
	private String canonicalHostName;
	/**
	 * taskTake counts accepted connections, taskActive those being served, taskReady those whose
	 * stream ended normally.
	 */
	private Integer taskTake = 0;
	private Integer taskActive = 0;
	private Integer taskReady = 0;
	
	private Logger log = Logger.getLogger("Dp.connection");
	private Boolean running = false;
	IDpMessageListener vecMsgListeners = null;
	IDpErrorThreadListener vecErrListeners = null;
	private HashMap<String, Socket> cliSockets = new HashMap<String, Socket>();
	/**
	 * Serving threads, pruned of finished ones on each accept so stop() can close the rest.
	 */
	private ArrayList<DpMCProcessing> runningThreads = new ArrayList<DpMCProcessing>();
	
	/**
	 * Resolves the local host identity once; the port is only stored, and nothing listens until
	 * run().
	 */
	public DpMessagerConnecter(int port) throws Exception{
		
		hostAddress = InetAddress.getLocalHost().getHostAddress();
		hostName = InetAddress.getLocalHost().getHostName();
		canonicalHostName = InetAddress.getLocalHost().getCanonicalHostName();
		
		lport = port;
		
		initLogger();
	}
	
	/**
	 * Any failure here, such as no install location, is swallowed and logging stays console-only;
	 * each log file is capped at 1000KB before rolling.
	 */
	public void startFileLogging(){
		PatternLayout fileLayout = new PatternLayout("%-6r [%t] %-5p %c %x - %m%n");
		String sFileName;
		RollingFileAppender rollingFileAppender = null;
		
		try {
			sFileName = Platform.getInstallLocation().getURL().getPath()+"DP_connection.log";
			rollingFileAppender = new RollingFileAppender(fileLayout, sFileName, true);
			rollingFileAppender.setMaxFileSize("1000KB");
			
			log.addAppender(rollingFileAppender);
			
		}catch (Exception ex) {
		}
	}
	public void setTimeout(int newTimeout){
		this.timeout = newTimeout;
	}
	private void initLogger(){
		// create the formatter that will format the log messages
	    PatternLayout patternLayout = new PatternLayout("%r [%t] %-5p - %m%n");
	    
	    ConsoleAppender consoleAppender = new ConsoleAppender(patternLayout);
	    
		log.setLevel(Level.ALL);
	    
		log.addAppender(consoleAppender);
	}
	
    private void removeSocket(String sHost, int nPort){
    	String key = sHost+":"+String.valueOf(nPort);
		if (cliSockets.containsKey(key))
			cliSockets.remove(key);
    }
    /**
     * Returns the cached socket when it is still connected and open, otherwise connects anew and
     * replaces the cache entry; a failed connect is swallowed and yields null.
     */
    private Socket getSocket(String sHost, int nPort){
		String key = sHost+":"+String.valueOf(nPort);
		
		if ((cliSockets.containsKey(key)) && (cliSockets.get(key).isConnected()) && (!cliSockets.get(key).isClosed()))
			return cliSockets.get(key);
		else{
			Socket s;
			try {
				s = new Socket(sHost, nPort);
				// Disabling Nagle sends the small marker writes at once instead of holding them
				// back to coalesce.
				s.setTcpNoDelay(true);
				s.setSoLinger(false, 1);
				if (timeout >0)
					s.setSoTimeout(timeout);
				cliSockets.put(key, s);
				
				return s;
			} catch (Exception e) {
			}
		}
		return null;
    }
	/**
	 * The server socket is bound on the caller's thread, so a bind failure throws here; accepting
	 * then runs on its own thread while running stays true.
	 */
	public void run() throws Exception{
		ss = new ServerSocket(lport);
		
		running = true;
		
		Thread mainThread = new Thread(new Runnable() {
			public void run() {
				while (running){
					try {
						// Blocks until a client connects; when stop() closes ss this throws, and
						// the exception goes to the error listener.
						Socket s = ss.accept();
						
						s.setTcpNoDelay(true);
						s.setSoLinger(false, 1);
						
						DpMCProcessing dpp = new DpMCProcessing(s);
						
						// Walking backwards keeps indexes valid while finished threads are
						// removed.
						for (int i = runningThreads.size() - 1; i >= 0; i--)
							if (!runningThreads.get(i).isAlive())
								runningThreads.remove(i);
						runningThreads.add(dpp);
						
						dpp.start();
						taskTake++;
					}catch (Exception ex){
						if (vecErrListeners != null)
							vecErrListeners.errorHandler(ex);
					}
				}
			}
		});
		
		mainThread.start();
	}
	
	/**
	 * Closing ss first unblocks accept; closing each thread's socket makes its blocked read throw,
	 * which its isStopped flag keeps out of the error log.
	 */
	public void stop()throws Exception{
		running = false;
		
		ss.close();
		ss = null;
		
		for (Socket s: cliSockets.values())
			if ((s!=null)&&(!s.isClosed()))
				try {
					s.close();
				} catch (Exception e) {
				}
		
		for (DpMCProcessing t: runningThreads){
			t.stopServing();
		}
		runningThreads.clear();
	}

	
	/**
	 * Serves one accepted connection, handling any number of framed requests in turn until the
	 * peer closes the stream or stopServing is called.
	 */
	private class DpMCProcessing extends Thread{
		private Socket client;
		private Boolean isStopped = false;
		
		public DpMCProcessing(Socket s){
			client = s;
		}
		
		/**
		 * Sets the flag before closing the socket so that run(), once its read fails, already sees
		 * it was stopped.
		 */
		public void stopServing(){
			synchronized (isStopped) {
				isStopped = true;
				try {
					client.close();
				}catch (Exception e){}
			}
		}
		public boolean isStopped(){
			synchronized (isStopped) {
				return isStopped;
			}
		}
		
	     public void run(){
	    	 DocumentBuilder parser;
	    	 try {  
	    		 synchronized (taskActive){ taskActive++; };
	    		 
	    			 // External entities and external DTD loading are disabled, so incoming
	    			 // requests cannot pull in outside resources; comments are dropped and CDATA
	    			 // merged into text.
	    			 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();   	    
	    			 factory.setIgnoringComments(true);
	    			 factory.setCoalescing(true);
	    			 factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    			 factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    			 factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    			 parser = factory.newDocumentBuilder();
	    			 
	    			 BufferedInputStream from = new BufferedInputStream(client.getInputStream(), BUFFER_SIZE);
	    			 BufferedOutputStream to = new BufferedOutputStream(client.getOutputStream(), BUFFER_SIZE);
	    			 
	    			 // The xml string serves to detect the end marker and as the text fallback;
	    			 // bab keeps the raw bytes that are actually parsed.
	    			 String xml = "";
	    			 boolean isStart = false;
	    			 boolean doStop = false;
	    			 byte[] buff = new byte[BUFFER_SIZE];
	    			 int nRead = 0;
	    			 ByteArrayOutputStream bab = new ByteArrayOutputStream();
	    			 
	    			 log.info("server started on:"+client);
	    			 
	    			 while (!doStop && !isStopped()){
	    				 nRead = from.read(buff);
	    				 
	    				 String tmp;
	    				 
	    				 // -1 means the peer closed; the loop finishes this pass and then ends.
	    				 if (nRead == -1){
	    					 doStop = true;
	    					 tmp = "";
	    				 }else
	    					 tmp = new String(buff, 0, nRead);
	    				 
	    				 // The start marker counts only at the start of a read when no message is
	    				 // in progress. Example: one read of "startmsg<a/>endmsg" (18 bytes) puts
	    				 // 10 bytes into bab and "<a/>endmsg" into xml.
	    				 if ((isStart == false)&&(tmp.startsWith("startmsg"))){
	    					 isStart = true;
	    					 tmp  = tmp.substring(8);
	    					 xml = "";
	    					 bab = new ByteArrayOutputStream();
	    					 bab.write(buff, 8, nRead - 8);
	    				 }else if (nRead > 0)
	    					 bab.write(buff, 0, nRead);
	    				 
	    				 if (isStart)
	    					 xml = xml.concat(tmp);
	    				 
	    				 // The end marker is seen only when the accumulated text ends with it,
	    				 // i.e. at the end of a read; continuing the example, bab.size()-6 = 4
	    				 // gives "<a/>".
	    				 if (xml.endsWith("endmsg")){
	    					 isStart = false;
	    					 int n = xml.lastIndexOf("endmsg");
	    					 
	    					 xml = new String(bab.toByteArray(), 0, bab.size()-6);
	    					 Document doc = null;
	    					 
	    					 // Binary decoding is tried first; if it throws, the same bytes are
	    					 // parsed as XML text.
	    					 if (USE_FASTINFOSET){
	    						 try{
	    							 doc = parser.newDocument();
	    							 DOMDocumentParser ddp = new DOMDocumentParser();
	    							 // the trailing 6 bytes are the "endmsg" marker
	    							 ddp.parse(doc, new ByteArrayInputStream(bab.toByteArray(), 0, bab.size()-6));
								}catch (Exception ex){
									StringReader sr = new StringReader(xml);
				    				InputSource is = new InputSource(sr);
				    				doc = parser.parse(is);
								}
	    					 }else{
	    						StringReader sr = new StringReader(xml);
			    				InputSource is = new InputSource(sr);
			    				doc = parser.parse(is);
	    					 }
	    					 
	    					 // The listener's returned Document becomes the reply; with null, only
	    					 // "endmsg" is sent, so the client still sees where the response ends.
	    					 if (vecMsgListeners != null){
	    						 doc = vecMsgListeners.messageHandler(doc);
	    					 }
	    					 else{
	    						 xml = "";
	    					 }
	    					 
	    					 if (doc != null){
		    					 if (USE_FASTINFOSET){
			    				     DOMDocumentSerializer ds = new DOMDocumentSerializer();
			    				     ds.setCharacterEncodingScheme("utf8");
			    				     ds.setOutputStream(to);
			    				     ds.serialize(doc.getDocumentElement());
		    					 }else{
									StringWriter sw = new StringWriter();
									StreamResult sresult = new StreamResult(sw);
									TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), sresult); 
									xml = new String(sw.getBuffer());
									to.write(xml.getBytes());
		    					 }
	    					 }
		    				 to.write("endmsg".getBytes());
		    				 to.flush();
		    				 
		    				 log.info("server send responce-Ok");
	    				 }

	    			 }

	    			 // Normal end of stream: the connection moves from active to ready.
	    			 from.close();
	    			 
					 synchronized (taskActive){ taskActive--; };
					 synchronized (taskReady){ taskReady++; };
					 
	    		 
	    	 } 
	         catch (Exception e)
	         {  
	        	 // When stopServing caused the failure the log entry is skipped, but the error
	        	 // listener is still notified.
	        	 if (!isStopped())
	        		 log.error("server error:"+e.getMessage());
	        	 
				 synchronized (taskActive){ taskActive--; };
				 
				 if (vecErrListeners != null)
						vecErrListeners.errorHandler(e);
	         }
	         finally{
	        	 try{
	        		 client.close();
	        	 }catch (Exception e){}
	         }
	     }
	}
	
	/**
	 * In text mode it sends through sendMessage and parses the reply, returning null on any
	 * failure; in Fast Infoset mode it writes marker, binary document and marker, each flushed.
	 */
	public Document sendMessageEx(String toHost, int toPort, Node xmlDocument, boolean wait) throws Exception{
		Document doc;
		
		if (USE_FASTINFOSET == false){
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();   	    
				factory.setIgnoringComments(true);
				factory.setCoalescing(true);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder parser = factory.newDocumentBuilder();
				
				String ret = sendMessage(toHost, toPort, xmlDocument, wait);
				
				StringReader sr = new StringReader(ret);
				InputSource is = new InputSource(sr);
				doc = parser.parse(is);
				
				return doc;
			}catch (Exception ex){
				return null;
			}
		}else{
			Socket s = getSocket(toHost, toPort);
			
			BufferedOutputStream to = new BufferedOutputStream(s.getOutputStream(), BUFFER_SIZE);
			BufferedInputStream from = new BufferedInputStream(s.getInputStream(), BUFFER_SIZE);
			
			try {
				to.write("startmsg".getBytes());
				to.flush();
				
			    DOMDocumentSerializer ds = new DOMDocumentSerializer();
			    ds.setCharacterEncodingScheme("utf8");
			    ds.setOutputStream(to);
			    ds.serialize(xmlDocument);
			    
			    to.flush();

			    to.write("endmsg".getBytes());
			    to.flush();
				
			} catch (IOException ex) {
				// A failed write drops the cached socket so the next send reconnects.
				removeSocket(toHost, toPort);
				throw ex;
			}
			
			log.info("client send msg-Ok");
			
			
			String msg = "";
			String tmp = "";
			int nRead = 0;
			byte[] buff = new byte[BUFFER_SIZE];
			ByteArrayOutputStream bab = new ByteArrayOutputStream();
			boolean bEnd = false;
			
			if (wait){
				log.info("client reading responce");
				
				// Reads until the accumulated text ends with "endmsg" or the stream ends.
				while (!bEnd){
					tmp="";
					try {
						nRead = from.read(buff);
					}catch (IOException ex) {
						removeSocket(toHost, toPort);
						throw ex;
					}
					
					if (nRead == -1){
						bEnd = true;
						tmp = "";
					}else
						tmp = new String(buff,0, nRead);
					
					msg = msg.concat(tmp);
					if (nRead > 0) bab.write(buff, 0, nRead);
					
					if ((!bEnd)&&(msg.endsWith("endmsg"))){
						// Only the text copy loses the marker here; bab still holds it and is
						// trimmed by six bytes when parsed below.
						msg  = msg.substring(0, msg.lastIndexOf("endmsg"));
						bEnd = true;
					}
				}
			}else{
				// the answer stays unread: the connection is not used again
				removeSocket(toHost, toPort);
				// Without waiting, the socket is closed right after sending, so the cache no
				// longer holds it.
				s.close();
			}
			
			log.info("client recieve msg-Ok");
			
			// Any parse failure yields null rather than an exception.
			try{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();   	    
				factory.setIgnoringComments(true);
				factory.setCoalescing(true);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder parser = factory.newDocumentBuilder();
				
				doc = parser.newDocument();
				DOMDocumentParser ddp = new DOMDocumentParser();
				ddp.parse(doc, new ByteArrayInputStream(bab.toByteArray(), 0, bab.size()-6));
				
				return doc;
			}catch (Exception e){
				return null;
			}
		}
	}

	/**
	 * Serializes the node to text with a default Transformer and sends it as a string message.
	 */
	public String sendMessage(String toHost, int toPort, Node xmlDocument, boolean wait) throws Exception{
		StringWriter sw = new StringWriter();
		StreamResult sresult = new StreamResult(sw);
		
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(xmlDocument), sresult); 
		
		String msg = new String(sw.getBuffer());
		
		return sendMessage(toHost, toPort, msg, wait);
	}
	
	/**
	 * Marker, text and marker go out in one flush; text is converted with the platform default
	 * charset, as the server side also does.
	 */
	public String sendMessage(String toHost, int toPort, String msg, boolean wait) throws Exception{
		Socket s = getSocket(toHost, toPort);
		
		BufferedOutputStream to = new BufferedOutputStream(s.getOutputStream(), BUFFER_SIZE);
		BufferedInputStream from = new BufferedInputStream(s.getInputStream(), BUFFER_SIZE);
		
		try {
			to.write("startmsg".getBytes());
			to.write(msg.getBytes());
			to.write("endmsg".getBytes());
			to.flush();
		} catch (IOException ex) {
			removeSocket(toHost, toPort);
			throw ex;
		}
		
		log.info("client send msg-Ok");
		
		msg = "";
		String tmp = "";
		int nRead = 0;
		byte[] buff = new byte[BUFFER_SIZE];
		ByteArrayOutputStream bab = new ByteArrayOutputStream();
		boolean bEnd = false;
		
		if (wait){
			log.info("client reading responce");
			
			while (!bEnd){
				tmp="";
				try {
					nRead = from.read(buff);
				}catch (IOException ex) {
					removeSocket(toHost, toPort);
					throw ex;
				}
				
				if (nRead == -1){
					bEnd = true;
					tmp = "";
				}else{
					tmp = new String(buff,0, nRead);
					bab.write(buff, 0, nRead);
				}
				
				msg = msg.concat(tmp);
				
				if ((!bEnd)&&(msg.endsWith("endmsg"))){
					// Decoding the whole byte buffer rather than the per-read strings keeps a
					// multi-byte character that was split across two reads intact; the six marker
					// bytes are cut off.
					msg  = new String(bab.toByteArray(), 0, bab.size()-6);
					bEnd = true;
				}
			}
		}else{
			// the answer stays unread: the connection is not used again
			removeSocket(toHost, toPort);
			s.close();
		}
		
		log.info("client recieve msg-Ok");
		
		return msg;
	}
	
	/**
	 * Only one listener is held; a new one replaces the previous.
	 */
	public void addMessageListener(IDpMessageListener listener){
		vecMsgListeners = listener;
	}
	
	public void addErrorThreadListener(IDpErrorThreadListener listener){
		vecErrListeners = listener;
	}
	
	public boolean isRun(){
		return running;
	}
	
	public ServerSocket getServerSocket(){
		return ss;
	}
	
	public String getHostName(){
		return hostName;
	}
	public String getHostAddress(){
		return hostAddress;
	}
	public String getCanonicalHostName(){
		return canonicalHostName;
	}
	public int getUsePort(){
		return lport;
	}
	/**
	 * Counters are read under a lock on their current Integer value.
	 */
	public int getTaskTake(){
		synchronized (taskTake) {
			return taskTake;
		}
	}
	public int getTaskActive(){
		synchronized (taskActive) {
			return taskActive;
		}
	}
	public int getTaskReady(){
		synchronized (taskReady) {
			return taskReady;
		}
	}
}
