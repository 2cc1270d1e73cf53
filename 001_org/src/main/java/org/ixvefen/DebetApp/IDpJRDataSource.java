/*
 * JasperReports data source that can also be given a listener for fill progress.
 */
package org.ixvefen.DebetApp;

import net.sf.jasperreports.engine.JRDataSource;

interface IDpJRDataSource extends JRDataSource {

	void setFillListener(IDpFillListener fillListener);
}
