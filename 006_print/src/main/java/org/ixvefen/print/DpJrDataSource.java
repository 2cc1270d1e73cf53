/*
 * JasperReports data source that can also evaluate a script string into an Object.
 */
package org.ixvefen.print;

import net.sf.jasperreports.engine.JRDataSource;

public interface DpJrDataSource extends JRDataSource {

	Object evalScript(String script);

}
