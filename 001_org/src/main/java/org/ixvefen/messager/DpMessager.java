/*
 * Wraps a connector that listens on an inbound port and sends XML documents to an outbound host
 * and port. Each received document is turned into a message by DpMessageFactory and passed to the
 * registered consumer. The consumer's reply, or an error message when there is none, is turned
 * back into the response document. send works the other way: it converts a message, sends it and
 * converts the reply, and returns an error message on any failure. setIn must be called while the
 * connector is not running, and failures are logged only after setLog has been called.
 */
package org.ixvefen.messager;

import com.ixvefen.connecter.DpMessagerConnecter;
import com.ixvefen.connecter.IDpMessageListener;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class DpMessager {
	public static int DEFAULT_IN_PORT =5555;
	public static String DEFAULT_OUT_HOST="localhost";
	public static int DEFAULT_OUT_PORT =5555;
	private DpMessagerConnecter msgConnector;	
	private int inPort;	
	private int outPort;
	private String outHost;
	
	private IDpConsumer consumer=null;
	
	private Logger log;
	
	public DpMessager(int inPort)
	{
		this.inPort=inPort;
		this.outHost=DEFAULT_OUT_HOST;
		this.outPort=DEFAULT_OUT_PORT;
		// If construction fails, msgConnector stays null; startServer and setIn build it again.
		try {msgConnector= new DpMessagerConnecter(this.inPort);}catch(Exception ex){if (log!=null)log.error("messager(connector construction) :"+ex.getLocalizedMessage());}
		
	}
	
	public DpMessagerConnecter getConnector()
	{
		return msgConnector;
	}
	
	public void setLog(Logger newLogger)
	{
		log=newLogger;
	}
	
	public boolean startServer()
	{
		try {
			if (msgConnector==null) msgConnector= new DpMessagerConnecter(this.inPort);
			// The listener connects incoming documents to whatever consumer is set when a message
			// arrives.
			msgConnector.addMessageListener(new DpDefaultMessageListener());	
			// Returns true only if run returns without throwing; any exception gives false.
			msgConnector.run(); 
			return true;
		}catch(Exception ex){if (log!=null)log.error("messager(start server) :"+ex.getLocalizedMessage());}
		return false;
	}
	
	private class DpDefaultMessageListener implements IDpMessageListener
	{
		@Override
		public Document messageHandler(Document xmlDocument) 
		{			
			IDpSendable responce=null;
			IDpSendable query=null;
			// A document that cannot be parsed yields a null response, and the consumer is not
			// called.
			try{query=DpMessageFactory.getMessage(xmlDocument);}
			catch(Exception ex){if (log!=null)log.error("messager",ex);return null;}
			
			if (consumer!=null)
				try{responce=consumer.consumeMessage(query);}
				catch(Exception ex){responce=null;if (log!=null)log.error("messager(error on responce) :"+ex.getLocalizedMessage());}
			
			// A missing consumer, a null reply and a consumer exception all end up here, so a
			// document is returned unless serialization fails.
			if (responce==null)	
				responce=DpMessageFactory.getErrorMessage("no responce was given");
			
			Document strResp=null;		
			try {
				strResp=DpMessageFactory.getMessageDocument(responce);
			}catch(Exception ex){if (log!=null)log.error("messager",ex);return null;}
			
			return strResp;
		}
	}
	
	public void setOut(String outHost, int outPort)
	{
		this.outHost=outHost;
		this.outPort=outPort;
	}
	
	public void setIn(int inPort)throws Exception
	{
		// The port cannot change while running, because the live connector is bound to the old
		// port; the replacement connector uses the new one.
		if (this.msgConnector!=null && this.msgConnector.isRun())throw new Exception("message server: already running");
		this.inPort=inPort;
		this.msgConnector= new DpMessagerConnecter(this.inPort);
	}
	
	public IDpSendable send(IDpSendable msg)
	{
		try {
			Document doc = DpMessageFactory.getMessageDocument(msg);
			doc=this.msgConnector.sendMessageEx(this.outHost, this.outPort, doc, true);
			System.out.println("endsend");
			return DpMessageFactory.getMessage(doc);
		}catch(Exception ex)
		{
			if (this.log!=null) log.error("messager(error on send) :"+ex.getLocalizedMessage());
		}
		// Conversion and transport failures both come back as an error message, never as null or
		// an exception.
		return DpMessageFactory.getErrorMessage("send error");
		
	}
	
	public void setConsumer(IDpConsumer cons)
	{
		this.consumer=cons;
	}
	
	public void stop()
	{
		try {
			this.msgConnector.stop();
		}catch(Exception ex)
		{
			if (this.log!=null) log.error("messager(error on stop) :"+ex.getLocalizedMessage());
		}
	}
	
	public boolean isRunning()
	{
		return this.msgConnector!=null && this.msgConnector.isRun();
	}
	
	@Override
	public String toString()
	{
		return "MSGR["+this.outHost+":"+this.outPort+"]";
	}
}
