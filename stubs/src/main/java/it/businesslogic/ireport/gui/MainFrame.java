// Stand-in for iReport's it.businesslogic.ireport.gui.MainFrame (the Swing report designer), which no
// registry serves: a plain stand-in that shows the opened .jrxml read-only in JasperReports' design viewer.
package it.businesslogic.ireport.gui;

import java.util.Map;

import javax.swing.JFrame;

import net.sf.jasperreports.view.JRDesignViewer;

public class MainFrame extends JFrame {
	private static MainFrame mainInstance;

	public static MainFrame getMainInstance() {
		return mainInstance;
	}

	public MainFrame(Map<?, ?> args) {
		super("iReport");
		setSize(900, 700);
		mainInstance = this;
	}

	public void setEmbeddedIreport(boolean embedded) {
	}

	public void openFile(String file) throws Exception {
		getContentPane().removeAll();
		getContentPane().add(new JRDesignViewer(file, true));
		setTitle("iReport - " + file);
		validate();
	}
}
