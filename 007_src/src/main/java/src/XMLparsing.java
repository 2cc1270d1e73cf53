package src;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Общий DOM открытого файла структуры БД (dbstru.xml), с которым работают все диалоги редактора.
 * <TABLES><table path pattern sys table>текст</table></TABLES>,
 * <PATTERNS><ШАБЛОН><PARENTS><PARENT pattern/></PARENTS><FIELDS><ПОЛЕ type attr default/></FIELDS>
 * <INDEXES><INDEX name fields/></INDEXES></ШАБЛОН></PATTERNS>
 */
public class XMLparsing {

	/** Редактируемый документ */
	private Document doc;

	/** Состояние на момент последнего открытия или сохранения (для отмены) */
	private Document saved;

	/** Шаблон последнего вызова getPatternINDEXES (для getAllFields) */
	private String indexPattern;

	/** Удаленные индексы: при отмене возвращаются со всеми атрибутами */
	private HashMap<String, Element> removedIndexes = new HashMap<String, Element>();

	/**
	 * Загружает файл MainFrm.getFile().
	 */
	public void setDocument() {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			doc = dbf.newDocumentBuilder().parse(MainFrm.getFile());
			saved = (Document) doc.cloneNode(true);
			removedIndexes.clear();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Ошибка чтения файла " + MainFrm.getFile() + ": " + e.getMessage(),
					"Внимание!", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Сохраняет документ в файл path.
	 */
	public void saveXML(String path) {
		try {
			Transformer tr = TransformerFactory.newInstance().newTransformer();
			String enc = doc.getXmlEncoding();
			tr.setOutputProperty(OutputKeys.ENCODING, enc == null ? "UTF-8" : enc);
			doc.setXmlStandalone(true);
			tr.transform(new DOMSource(doc), new StreamResult(new File(path)));
			saved = (Document) doc.cloneNode(true);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Ошибка сохранения файла " + path + ": " + e.getMessage(),
					"Внимание!", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Отменяет все изменения после последнего открытия или сохранения.
	 */
	public void cancelDocument() {
		doc = (Document) saved.cloneNode(true);
		removedIndexes.clear();
	}

	// ********************* Таблицы *********************

	/**
	 * Заполняет таблицу диалога TablesDialog строками {path, pattern, sys, table, текст}.
	 */
	public void getXML_TABLES() {
		for (Element t : tables()) {
			String rem = t.getAttribute("rem");
			if (rem.equals(""))
				rem = t.getTextContent().trim();
			TablesDialog.addRowMethod(new String[] { t.getAttribute("path"), t.getAttribute("pattern"),
					t.getAttribute("sys"), t.getAttribute("table"), rem });
		}
	}

	/**
	 * Записывает строку s = {path, pattern, sys, table, текст} в таблицу номер row (по порядку в файле);
	 * row за последней таблицей добавляет новую.
	 */
	public void pasteXML_TABLES(int row, String[] s) {
		List<Element> list = tables();
		Element t;
		if (row < list.size())
			t = list.get(row);
		else {
			t = doc.createElement("table");
			append(section("TABLES"), t);
		}
		String[] attrs = { "path", "pattern", "sys", "table" };
		for (int i = 0; i < attrs.length; i++) {
			String v = s[i] == null ? "" : s[i];
			if (!v.equals("") || t.hasAttribute(attrs[i]))
				t.setAttribute(attrs[i], v);
		}
		String rem = s[4] == null ? "" : s[4];
		if (t.hasAttribute("rem"))
			t.setAttribute("rem", rem);
		else
			t.setTextContent(rem);
	}

	/**
	 * Удаляет таблицу номер row.
	 */
	public void removeXML_TABLES(int row) {
		List<Element> list = tables();
		if (row >= 0 && row < list.size())
			remove(list.get(row));
	}

	// ********************* Шаблоны *********************

	/**
	 * Имена шаблонов.
	 */
	public String[] getXML_PATTERNS() {
		List<Element> list = children(section("PATTERNS"), null);
		String[] ret = new String[list.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = list.get(i).getNodeName();
		return ret;
	}

	/**
	 * Добавляет пустой шаблон; недопустимое имя дает DOMException.
	 */
	public void addPattren(String name) throws DOMException {
		append(section("PATTERNS"), doc.createElement(name));
	}

	public void removePattren(String name) {
		Element p = pattern(name);
		if (p != null)
			remove(p);
	}

	/**
	 * Поля шаблона строками {имя, тип, текст}.
	 */
	public String[][] getPatternFIELDS(String pattern) {
		List<Element> list = children(part(pattern, "FIELDS"), null);
		String[][] ret = new String[list.size()][];
		for (int i = 0; i < ret.length; i++) {
			Element f = list.get(i);
			ret[i] = new String[] { f.getNodeName(), f.getAttribute("type"), f.getTextContent().trim() };
		}
		return ret;
	}

	/**
	 * Заменяет поля шаблона строками {имя, тип, текст}; у полей с прежним именем сохраняются attr и default.
	 * Недопустимое имя дает DOMException, и тогда шаблон не меняется.
	 */
	public void changePatternFIELDS(String pattern, String[][] rows) throws DOMException {
		Element fields = part(pattern, "FIELDS");
		if (fields == null) {
			fields = doc.createElement("FIELDS");
			append(pattern(pattern), fields);
		}
		HashMap<String, Element> old = new HashMap<String, Element>();
		for (Element f : children(fields, null))
			old.put(f.getNodeName().toUpperCase(), f);
		Element[] els = new Element[rows.length];
		for (int i = 0; i < rows.length; i++) {
			String name = rows[i][0] == null ? "" : rows[i][0].trim();
			els[i] = old.get(name.toUpperCase());
			if (els[i] == null)
				els[i] = doc.createElement(name);
		}
		for (Element f : children(fields, null))
			remove(f);
		for (int i = 0; i < rows.length; i++) {
			els[i].setAttribute("type", rows[i][1] == null ? "" : rows[i][1]);
			els[i].setTextContent(rows[i][2] == null ? "" : rows[i][2]);
			append(fields, els[i]);
		}
	}

	/**
	 * Родительские шаблоны шаблона.
	 */
	public String[] getPatternPARENTS(String pattern) {
		List<Element> list = children(part(pattern, "PARENTS"), "PARENT");
		String[] ret = new String[list.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = list.get(i).getAttribute("pattern");
		return ret;
	}

	/**
	 * Заменяет список родительских шаблонов.
	 */
	public void changePatternPARENTS(String pattern, String[] parents) {
		Element el = part(pattern, "PARENTS");
		if (el == null) {
			el = doc.createElement("PARENTS");
			append(pattern(pattern), el);
		}
		for (Element p : children(el, "PARENT"))
			remove(p);
		for (String s : parents) {
			Element p = doc.createElement("PARENT");
			p.setAttribute("pattern", s);
			append(el, p);
		}
	}

	// ********************* Индексы *********************

	/**
	 * Индексы шаблона строками {поля ("A,B DESC"), имя}.
	 */
	public String[][] getPatternINDEXES(String pattern) {
		indexPattern = pattern;
		List<Element> list = children(part(pattern, "INDEXES"), "INDEX");
		String[][] ret = new String[list.size()][];
		for (int i = 0; i < ret.length; i++)
			ret[i] = new String[] { list.get(i).getAttribute("fields"), list.get(i).getAttribute("name") };
		return ret;
	}

	/**
	 * Восстанавливает индексы шаблона по строкам data (как их вернул getPatternINDEXES).
	 */
	public void reloadPatternINDEXES(String pattern, String[][] data) {
		if (data.length == 0 && part(pattern, "INDEXES") == null)
			return;
		Element el = indexes(pattern);
		HashMap<String, Element> old = new HashMap<String, Element>(removedIndexes);
		for (Element i : children(el, "INDEX")) {
			old.put(i.getAttribute("name").toUpperCase(), i);
			remove(i);
		}
		for (String[] row : data) {
			Element i = old.get(row[1].toUpperCase());
			if (i == null) {
				i = doc.createElement("INDEX");
				i.setAttribute("name", row[1]);
			}
			i.setAttribute("fields", row[0]);
			append(el, i);
		}
		removedIndexes.clear();
	}

	/**
	 * Меняет поля и имя индекса oldName или (addNew) добавляет новый индекс.
	 */
	public void changePatternINDEX(String pattern, String oldName, String fields, String newName, boolean addNew) {
		Element i = addNew ? null : index(pattern, oldName);
		if (i == null) {
			i = doc.createElement("INDEX");
			append(indexes(pattern), i);
		}
		i.setAttribute("name", newName);
		i.setAttribute("fields", fields);
	}

	public void removePatternINDEX(String pattern, String name) {
		Element i = index(pattern, name);
		if (i != null) {
			removedIndexes.put(name.toUpperCase(), i);
			remove(i);
		}
	}

	/**
	 * Имена всех полей (с полями родителей) шаблона последнего вызова getPatternINDEXES.
	 */
	public Vector<String> getAllFields() {
		Vector<String> ret = new Vector<String>();
		addFields(indexPattern, ret, new ArrayList<String>());
		return ret;
	}

	private void addFields(String pattern, Vector<String> ret, List<String> done) {
		if (pattern == null || done.contains(pattern.toUpperCase()))
			return;
		done.add(pattern.toUpperCase());
		for (String p : getPatternPARENTS(pattern))
			addFields(p, ret, done);
		for (String[] f : getPatternFIELDS(pattern))
			if (!ret.contains(f[0]))
				ret.addElement(f[0]);
	}

	// ********************* Вспомогательные *********************

	/** Раздел TABLES / PATTERNS корня (создается, если его нет) */
	private Element section(String name) {
		Element root = doc.getDocumentElement();
		List<Element> list = children(root, name);
		if (!list.isEmpty())
			return list.get(0);
		Element el = doc.createElement(name);
		append(root, el);
		return el;
	}

	private List<Element> tables() {
		return children(section("TABLES"), "table");
	}

	private Element pattern(String name) {
		for (Element p : children(section("PATTERNS"), null))
			if (p.getNodeName().equalsIgnoreCase(name))
				return p;
		return null;
	}

	/** Раздел шаблона (FIELDS, INDEXES, PARENTS) или null */
	private Element part(String pattern, String name) {
		List<Element> list = children(pattern(pattern), name);
		return list.isEmpty() ? null : list.get(0);
	}

	private Element indexes(String pattern) {
		Element el = part(pattern, "INDEXES");
		if (el == null) {
			el = doc.createElement("INDEXES");
			append(pattern(pattern), el);
		}
		return el;
	}

	private Element index(String pattern, String name) {
		for (Element i : children(part(pattern, "INDEXES"), "INDEX"))
			if (name != null && i.getAttribute("name").trim().equalsIgnoreCase(name.trim()))
				return i;
		return null;
	}

	/** Дочерние элементы (с именем name, если оно задано) */
	private static List<Element> children(Element el, String name) {
		List<Element> ret = new ArrayList<Element>();
		if (el == null)
			return ret;
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || n.getNodeName().equals(name)))
				ret.add((Element) n);
		return ret;
	}

	/** Добавляет элемент в конец, с тем же отступом, что у предыдущего */
	private static void append(Element parent, Element el) {
		Node last = parent.getLastChild();
		if (last != null && last.getNodeType() == Node.TEXT_NODE && last.getNodeValue().trim().equals("")) {
			Node prev = last.getPreviousSibling();
			Node ws = prev == null ? null : prev.getPreviousSibling();
			parent.insertBefore(el, last);
			if (ws != null && ws.getNodeType() == Node.TEXT_NODE && ws.getNodeValue().trim().equals(""))
				parent.insertBefore(ws.cloneNode(false), el);
		} else
			parent.appendChild(el);
	}

	/** Удаляет элемент вместе с отступом перед ним */
	private static void remove(Element el) {
		Node ws = el.getPreviousSibling();
		if (ws != null && ws.getNodeType() == Node.TEXT_NODE && ws.getNodeValue().trim().equals(""))
			el.getParentNode().removeChild(ws);
		el.getParentNode().removeChild(el);
	}
}
