package org.ixvefen.messager;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Фабрика сообщений.
 * Содержимое сообщения всегда элемент <content>: элемент с таким именем берется как есть,
 * любой другой элемент (или разобранная строка XML) вкладывается в новый <content>.
 */
public class DpMessageFactory {

	/**
	 * Сообщение с содержимым-элементом <content>.
	 */
	private static class DpMessage extends DpSendable {
		Element content;

		DpMessage(String type, HashMap<String, String> attrs, Element content) {
			setType(type);
			if (attrs != null)
				for (String sKey : attrs.keySet())
					setAttribute(sKey, attrs.get(sKey));
			this.content = content;
		}

		@Override
		public Element getContent() {
			return content;
		}
	}

	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory.newDocumentBuilder();
	}

	/**
	 * Элемент <content> для содержимого: сам элемент, если он уже <content>, иначе новый <content> с его копией.
	 */
	private static Element toContent(Element el) {
		if (el != null && "content".equals(el.getNodeName()))
			return el;
		try {
			Document doc = newBuilder().newDocument();
			Element content = doc.createElement("content");
			doc.appendChild(content);
			if (el != null)
				content.appendChild(doc.importNode(el, true));
			return content;
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Сообщение из типа, атрибутов и текста XML содержимого.
	 */
	public static IDpSendable getMessage(String type, HashMap<String, String> attrs, String xml) throws Exception {
		Document doc = newBuilder().parse(new InputSource(new StringReader(xml)));
		return getMessage(type, attrs, doc.getDocumentElement());
	}

	/**
	 * Сообщение из типа, атрибутов и элемента содержимого.
	 */
	public static IDpSendable getMessage(String type, HashMap<String, String> attrs, Element content) {
		return new DpMessage(type, attrs, toContent(content));
	}

	/**
	 * Сообщение из полученного документа <Sendable type><attributes>..</attributes><content>..</content></Sendable>.
	 */
	public static IDpSendable getMessage(Document doc) throws Exception {
		Element root = doc.getDocumentElement();
		HashMap<String, String> attrs = new HashMap<String, String>();
		Element content = null;
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element)) continue;
			if ("attributes".equals(node.getNodeName())) {
				for (Node attr = node.getFirstChild(); attr != null; attr = attr.getNextSibling())
					if (attr instanceof Element)
						attrs.put(attr.getNodeName(), attr.getTextContent());
			} else if (content == null)
				content = (Element) node;
		}
		String type = root.getAttribute("type");
		return getMessage(type.isEmpty() ? IDpSendable.TYPE_UNKNOWN : type, attrs, content);
	}

	/**
	 * Документ для отправки сообщения.
	 */
	public static Document getMessageDocument(IDpSendable msg) throws Exception {
		return ((DpSendable) msg).getMessageDocument();
	}

	/**
	 * Сообщение об ошибке: тип ERR, текст в атрибуте ERR.
	 */
	public static IDpSendable getErrorMessage(String text) {
		HashMap<String, String> attrs = new HashMap<String, String>();
		attrs.put(IDpSendable.TYPE_ERR, text);
		return getMessage(IDpSendable.TYPE_ERR, attrs, (Element) null);
	}

	/**
	 * Сообщение об успехе: тип OK.
	 */
	public static IDpSendable getOkMessage() {
		return getMessage(IDpSendable.TYPE_OK, null, (Element) null);
	}
}
