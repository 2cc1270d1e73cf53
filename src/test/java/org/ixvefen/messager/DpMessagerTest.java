/*
 * Tests a DpMessager client and server talking over localhost. Before each test a fresh server
 * starts on a free port. Its consumer records every incoming message in received and answers only
 * PING queries, and a client is pointed at that port. Tests send through the client and check
 * either the returned answer or what the server recorded. The server is stopped after each test,
 * so no state carries over between tests.
 */
package org.ixvefen.messager;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DpMessagerTest {

	DpMessager server;
	DpMessager client;
	List<IDpSendable> received = new ArrayList<IDpSendable>();

	@Before
	public void startServer() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port. The socket is closed before the server
		// binds it, so the port is only assumed to still be free at that point.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new DpMessager(port);
		// answers PING with the first element of the request's content, anything else with nothing
		server.setConsumer(new IDpConsumer() {
			public IDpSendable consumeMessage(IDpSendable msg) {
				received.add(msg);
				if (!"PING".equals(msg.getAttribute("QUERY"))) return null;
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("USER", "tester");
				return DpMessageFactory.getMessage("OK", map, firstElement(msg.getContent()));
			}
		});
		assertTrue(server.startServer());
		client = new DpMessager(0);
		client.setOut("localhost", port);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Walks the children in order, skipping text and other non-element nodes, and returns the
	 * first Element, or null when there is none.
	 */
	static Element firstElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) return (Element) n;
		return null;
	}

	@Test
	public void requestReachesTheServerAndItsAnswerComesBack() throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("QUERY", "PING");
		IDpSendable answer = client.send(DpMessageFactory.getMessage("GET", map, "<PING host=\"h1\"><x>1</x></PING>"));
		assertEquals("OK", answer.getType());
		assertEquals("tester", answer.getAttribute("USER"));
		assertEquals("content", answer.getContent().getNodeName());
		Element ping = firstElement(answer.getContent());
		assertEquals("PING", ping.getNodeName());
		assertEquals("h1", ping.getAttribute("host"));
		assertEquals(1, answer.getContent().getElementsByTagName("x").getLength());

		// a <content> element is sent as it is, on the same connection
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element content = doc.createElement("content");
		content.setTextContent("hello");
		map.put("QUERY", "TXTMSG");
		client.send(DpMessageFactory.getMessage("PUT", map, content));
		// Index 1 because the PING request above was recorded first. The consumer returns null for
		// PUT, so this message is checked on the server side rather than through send's return
		// value.
		IDpSendable txt = received.get(1);
		assertEquals("PUT", txt.getType());
		assertEquals("TXTMSG", txt.getAttribute("QUERY"));
		assertEquals("hello", txt.getContent().getTextContent());
		// Text-only content arrives with no child element, showing that the given content element
		// was not wrapped in another one.
		assertNull(firstElement(txt.getContent()));
	}

	@Test
	public void answerOfARequestNotWaitedForDoesNotReachTheNextOne() throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("QUERY", "PING");
		IDpSendable first = DpMessageFactory.getMessage("GET", map, "<PING host=\"h1\"/>");
		// The first request goes straight through the connector with the last argument false, so
		// the client never reads its answer. The check below expects host h2, meaning the leftover
		// answer for h1 must not be returned for the second request.
		client.getConnector().sendMessageEx("localhost", server.getConnector().getServerSocket().getLocalPort(),
				DpMessageFactory.getMessageDocument(first), false);
		IDpSendable answer = client.send(DpMessageFactory.getMessage("GET", map, "<PING host=\"h2\"/>"));
		assertEquals("h2", firstElement(answer.getContent()).getAttribute("host"));
	}

	@Test
	public void unansweredRequestGetsAnError() throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("QUERY", "NOSUCH");
		IDpSendable answer = client.send(DpMessageFactory.getMessage("GET", map, "<NOSUCH/>"));
		// The consumer returns null for NOSUCH, and the client is expected to turn that into an
		// error-type message with a non-empty ERR attribute.
		assertEquals(IDpSendable.TYPE_ERR, answer.getType());
		assertFalse(answer.getAttribute("ERR").isEmpty());
		assertNotNull(answer.getContent());
	}
}
