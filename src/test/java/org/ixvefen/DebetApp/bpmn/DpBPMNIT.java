/*
 * Starts the workbench with a script probe and checks three BPMN parts in order. The diagram model
 * is read from bpmn/order.xml and written back, and the two XML files must be equal once the
 * whitespace between elements is stripped. The model is shown in the process-state viewer, and the
 * test reads the edit part, line width and red pixels of each element. Last, an active process for
 * admin is inserted, the manager's check is run and its two boxes answered, and the test polls
 * until the process is inactive.
 */
package org.ixvefen.DebetApp.bpmn;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ixvefen.DebetApp.DpRuntime;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * BPMN in the running workbench: the diagram model of scripts, the process-state viewer and the
 * process manager running the current user's active process through Objects/DpBProcess.js
 */
public class DpBPMNIT {

	// the JDK's DOM classes are closed to scripts (Rhino calls the methods of their own classes):
	// the probe reaches the DOM through its interfaces
	static final String PROBE = "var Dp = Packages.org.ixvefen.DebetApp, Node = java.lang.Class.forName('org.w3c.dom.Node');\n"
			+ "function diagram() {\n"
			+ "	var d = App.createBPMNDiagram(), doc = Dp.DebetApp.openXmlFile(App.getWrkDir() + 'bpmn/order.xml');\n"
			+ "	d.fromXML(java.lang.Class.forName('org.w3c.dom.Document').getMethod('getDocumentElement').invoke(doc));\n"
			+ "	return d;\n"
			+ "}\n"
			+ "function writeDiagram(file) {\n"
			+ "	var doc = App.createXmlDoc();\n"
			+ "	Node.getMethod('appendChild', Node).invoke(doc, diagram().toXML(doc));\n"
			+ "	return Dp.DebetApp.saveXml(doc, App.getWrkDir() + file) ? 1 : 0;\n"
			+ "}\n"
			// the viewer's parts: the part of each node and connection of the model (a passed one red, width 5)
			+ "function showDiagram() {\n"
			+ "	var d = diagram(), res = [], cons = d.getAllSourceConnection();\n"
			+ "	cons.get(2).setPassed(true);\n"
			+ "	org.eclipse.swt.widgets.Display.getDefault().syncExec(function() {\n"
			+ "		App.showBProcessState(d);\n"
			+ "	});\n"
			+ "	org.eclipse.swt.widgets.Display.getDefault().syncExec(function() {\n"
			+ "		var editor = App.getWorkbenchPage().getActiveEditor();\n"
			+ "		var reg = editor.getAdapter(org.eclipse.gef.GraphicalViewer).getEditPartRegistry();\n"
			+ "		var parts = 0;\n"
			+ "		for (var it = reg.keySet().iterator(); it.hasNext();)\n"
			+ "			if (it.next() instanceof Dp.bpmn.model.DpModelElement) parts++;\n"
			+ "		res.push(editor.getClass().getSimpleName() + ' ' + parts);\n"
			+ "		var els = new java.util.ArrayList(d.getPools()[0].getChildren());\n"
			+ "		els.add(0, d.getPools()[0]);\n"
			+ "		els.addAll(cons);\n"
			+ "		for (var i = 0; i < els.size(); i++) {\n"
			+ "			var part = reg.get(els.get(i)), s = els.get(i).getID() + ':' + part.getClass().getSimpleName();\n"
			+ "			if (els.get(i) instanceof Dp.bpmn.model.DpConnection)\n"
			+ "				s += ':' + part.getFigure().getLineWidth() + (redPixels(part.getFigure()) > 0 ? ' red' : '');\n"
			+ "			res.push(s);\n"
			+ "		}\n"
			+ "	});\n"
			+ "	return res.join('|');\n"
			+ "}\n"
			// the red pixels of a figure painted into an image
			+ "function redPixels(fig) {\n"
			+ "	var b = fig.getBounds(), img = new org.eclipse.swt.graphics.Image(null, b.width, b.height);\n"
			+ "	var gc = new org.eclipse.swt.graphics.GC(img), g = new org.eclipse.draw2d.SWTGraphics(gc), n = 0;\n"
			+ "	gc.fillRectangle(0, 0, b.width, b.height);\n"
			+ "	g.translate(-b.x, -b.y);\n"
			+ "	fig.paint(g);\n"
			+ "	g.dispose(); gc.dispose();\n"
			+ "	var data = img.getImageData();\n"
			+ "	img.dispose();\n"
			+ "	for (var x = 0; x < b.width; x++)\n"
			+ "		for (var y = 0; y < b.height; y++) {\n"
			+ "			var c = data.palette.getRGB(data.getPixel(x, y));\n"
			+ "			if (c.red == 255 && c.green == 0 && c.blue == 0) n++;\n"
			+ "		}\n"
			+ "	return n;\n"
			+ "}\n"
			// an active process of the sample user, then the manager's check (its boxes answered by the test)
			+ "function startProcess() {\n"
			+ "	var tk = App.getDBManager().getSqlToolkit();\n"
			+ "	App.ExecuteSQL(\"insert into ^bpm_ekz (fwid, fclass, frem, fis_active) values (7, 'ORDER', 'Order 7', \" + tk.sqlTrue() + \")\");\n"
			+ "	App.ExecuteSQL(\"insert into ^bpm_stages (fid_bpm, fexecutor) values (7, 'admin')\");\n"
			+ "	org.eclipse.swt.widgets.Display.getDefault().asyncExec(function() {\n"
			+ "		App.getBProcessManager().checkProcess();\n"
			+ "	});\n"
			+ "	return 1;\n"
			+ "}\n"
			+ "function processActive() {\n"
			+ "	var snap = App.getSnap('select fis_active from ^bpm_ekz where fwid = 7');\n"
			+ "	return snap == null ? -1 : Number(snap.item(0));\n"
			+ "}\n";

	/**
	 * Parses bytes and strips the layout whitespace, so isEqualNode compares content only and not
	 * indentation.
	 */
	static Document parse(byte[] xml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		strip(doc.getDocumentElement());
		return doc;
	}

	// the layout whitespace between elements
	static void strip(Node node) {
		// next is read before removal, since a removed node no longer links to its next sibling.
		for (Node n = node.getFirstChild(), next; n != null; n = next) {
			next = n.getNextSibling();
			// Only whitespace-only text nodes go; other nodes are kept and searched recursively.
			if (n.getNodeType() == Node.TEXT_NODE && n.getTextContent().trim().isEmpty())
				node.removeChild(n);
			else
				strip(n);
		}
	}

	@Test
	public void diagramViewerAndProcessManager() throws Exception {
		try (DpRuntime rt = new DpRuntime().probe(PROBE)) {
			rt.start(null, "user=admin", "password=admin");
			rt.waitReady();

			// "1.0" means saveXml reported success.
			assertEquals("1.0", rt.call("writeDiagram", "bpmn/written.xml"));
			byte[] written = Files.readAllBytes(new File(rt.work, "bpmn/written.xml").toPath());
			// isEqualNode compares names, attributes and child order of the two stripped trees;
			// the message shows the written XML.
			assertTrue(new String(written, StandardCharsets.UTF_8),
					parse(Files.readAllBytes(new File(rt.work, "bpmn/order.xml").toPath())).isEqualNode(parse(written)));

			// 12 model parts are in the viewer's registry; the third connection was marked passed,
			// so element 10 is drawn with width 5 and red, the others with width 1.
			assertEquals(rt.console(), "DpBProcessViewer 12|2:DpPoolEditPart|3:DpTaskObjectEditPart|4:DpTaskObjectEditPart"
					+ "|5:DpTaskObjectEditPart|6:DpTaskObjectEditPart|7:DpTaskObjectEditPart"
					+ "|8:DpConnectionEditPart:1|9:DpConnectionEditPart:1|10:DpConnectionEditPart:5 red"
					+ "|11:DpConnectionEditPart:1|12:DpConnectionEditPart:1", rt.call("showDiagram"));

			// Inserts process 7 as active with an admin stage and runs the manager's check
			// asynchronously, so its boxes can be answered.
			rt.call("startProcess");
			// The manager's boxes are answered in this order: first yes, then OK.
			rt.answerYes();
			rt.answerOk();
			// Starts at "1.0" so the loop polls until fis_active changes; processActive gives -1
			// if the select returns nothing.
			String active = "1.0";
			for (int i = 0; i < 60 && active.equals("1.0"); i++, Thread.sleep(500))
				active = rt.call("processActive");
			// "0.0": the manager ran the process and marked it inactive within 30 s.
			assertEquals(rt.console(), "0.0", active);
		}
	}
}
