/*
 * Loads sample.jrxml and sets the DejaVu font file and Cp1251 encoding on every text element of
 * its title, first detail band and summary. It then compiles and fills the report from two map
 * rows, checks the filled text element by element, exports to PDF, and checks the figures and font
 * names read back from the file.
 */
package org.ixvefen.DebetApp.DpPrint;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JRDesignTextElement;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/** JasperReports 3.7.6 on Java 17 as DpJRPrint uses it: jrxml compiled by ecj, filled, exported to PDF
 *  with the DejaVu font file and Cp1251 that DpJRPrint.setPdfAttr sets on Linux. */
public class JasperPdfTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void compilesFillsAndExportsACyrillicReportToPdf() throws Exception {
		JasperDesign jd = JRXmlLoader.load(getClass().getResourceAsStream("sample.jrxml"));
		// Each element of these bands is cast to a text element, so a non-text element in them
		// would make the test throw.
		for (JRBand band : new JRBand[] { jd.getTitle(), jd.getDetailSection().getBands()[0], jd.getSummary() }) {
			for (JRElement el : band.getElements()) {
				((JRDesignTextElement) el).setPdfFontName("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
				((JRDesignTextElement) el).setPdfEncoding("Cp1251");
			}
		}
		// The map keys act as field names for the data source, so NAME and SUM must match the
		// report's fields.
		ArrayList<Map<String, ?>> rows = new ArrayList<Map<String, ?>>();
		for (Object[] r : new Object[][] { { "Каса", 10.5 }, { "Банк", 20.0 } }) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("NAME", r[0]);
			row.put("SUM", r[1]);
			rows.add(row);
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("TITLE", "Відомість");
		// US locale gives a period as the decimal separator, so 10.5 prints as "10.50".
		params.put(JRParameter.REPORT_LOCALE, Locale.US);
		JasperPrint jp = JasperFillManager.fillReport(JasperCompileManager.compileReport(jd), params,
				new JRMapCollectionDataSource(rows));
		assertEquals(1, jp.getPages().size());
		StringBuilder filled = new StringBuilder();
		// Every element on the page is read as text in layout order: title, one name and sum per
		// row, then the total label and sum.
		for (Object el : ((JRPrintPage) jp.getPages().get(0)).getElements()) {
			filled.append(((JRPrintText) el).getText()).append('\n');
		}
		// The names come out upper-cased, and the total is 10.50 + 20.00 = 30.50.
		assertEquals("Відомість\nКАСА\n10.50\nБАНК\n20.00\nРазом\n30.50\n", filled.toString());

		File pdf = tmp.newFile("sample.pdf");
		JasperExportManager.exportReportToPdfFile(jp, pdf.getPath());
		PdfReader reader = new PdfReader(pdf.getPath());
		// iText 2.1.7 reads some Cyrillic glyph names back wrong: the figures are read back, the font is checked
		String text = new PdfTextExtractor(reader).getTextFromPage(1);
		assertTrue(text, text.contains("10.50") && text.contains("20.00") && text.contains("30.50"));
		String fonts = "";
		// Each entry is an array whose first element is the font name; contains allows for any
		// prefix added to an embedded font name.
		for (Object font : BaseFont.getDocumentFonts(reader)) {
			fonts += ((Object[]) font)[0] + " ";
		}
		assertTrue(fonts, fonts.contains("DejaVuSans"));
	}
}
