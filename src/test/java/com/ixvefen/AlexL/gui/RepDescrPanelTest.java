/*
 * Writes a report description to a temporary file, parses it, loads it into the editor panel and
 * calls save, which writes back into the same DOM. A deep clone taken before loading is the
 * reference. After the saved DOM is serialised and parsed again, its root must equal the reference
 * node for node, so any attribute or element that the panel drops or rewrites fails the test.
 */
package com.ixvefen.AlexL.gui;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/** The report-form editor opens a description and saves it unchanged (as MainFrm.openFile/onSave do). */
public class RepDescrPanelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The description covers each section the panel must carry through: the form and forms list,
	 * the input mode with a date entry, an expression variable, a saldo variable with all its
	 * attributes including empty ones, and the remark.
	 */
	static final String DESCR = "<DpFrmRep name=\"Баланс\" version=\"1.0.0\"><form file=\"balance.xls\"/>"
			+ "<forms><form file=\"balance.xls\" rem=\"форма 1\"/></forms>"
			+ "<input mode=\"d,dat0,k\"><BDATE value=\"fdat\" rem=\"начало\"/></input>"
			+ "<vars><var name=\"S1\" typeexpr=\"expr\" numrow=\"1\" format=\"\" rem=\"\">Math.round(r1)</var>"
			+ "<var name=\"S2\" typeexpr=\"saldo\" numrow=\"2\" format=\"\" rem=\"\">"
			+ "<saldo act=\"+\" mode=\"DH\" date=\"BDATE\" val=\"\" sc=\"30\" su=\"\" st=\"\" an1=\"\" an2=\"\" an3=\"\"/></var></vars>"
			+ "<rem>Баланс на дату</rem></DpFrmRep>";

	@Test
	public void savesAnOpenedDescriptionUnchanged() throws Exception {
		File f = tmp.newFile("balance.xml");
		Files.write(f.toPath(), DESCR.getBytes(StandardCharsets.UTF_8));
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
		// The clone is taken before loadRepXML because the panel saves into doc itself.
		Document orig = (Document) doc.cloneNode(true);

		RepDescrPanel panel = new RepDescrPanel();
		panel.loadRepXML(doc);
		assertEquals("Баланс", panel.txtName.getText());
		assertEquals("Баланс на дату", panel.remArea.getText());
		panel.save();

		StringWriter out = new StringWriter();
		// The DOM is written out and parsed again so that the comparison sees the document as it
		// would be stored, not only the tree in memory.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		Document saved = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new org.xml.sax.InputSource(new java.io.StringReader(out.toString())));
		assertTrue(out.toString(), orig.getDocumentElement().isEqualNode(saved.getDocumentElement()));
	}
}
