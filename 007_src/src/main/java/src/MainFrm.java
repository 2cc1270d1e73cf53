/*
 * Builds a small fixed-size Swing window whose file menu opens an XML file, saves it to the stored
 * path or a newly chosen one, closes it, or exits. Opening stores the chosen file in a static
 * field shared through setFile and getFile, takes a parser object from ObjectClass.setDefaultXML,
 * calls its setDocument, then shows the main panel and enables the save and close items. Whether
 * closing the window or choosing exit hides it or ends the process depends on
 * DBStruEditor.isEmbeded().
 */
package src;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

public class MainFrm extends JFrame {

	static final long serialVersionUID = -1;

	private JMenuBar menuBar = new JMenuBar();

	private JMenuItem miSave = null;

	private JMenuItem miSaveAs = null;

	private JMenuItem miClose = null;

	private JPanel mainPanel;

	/**
	 * Static, so getFile works without a frame instance and every frame shares one path; the last
	 * setFile call wins.
	 */
	private static File xmlFile;

	/**
	 * Null until openFile runs, and both save handlers dereference it, so those items stay
	 * disabled until then.
	 */
	private XMLparsing pars;

	private JFrame parent = this;

	public MainFrm() {
		mainPanel = new MainPanel(parent);
		setDefaultCloseOperation(DBStruEditor.isEmbeded() ? HIDE_ON_CLOSE
				: EXIT_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());

		getContentPane().add(menuBar, BorderLayout.NORTH);

		JMenu menu = new JMenu("Файл");
		menuBar.add(menu);

		JMenuItem miOpen = new JMenuItem("Открыть");
		miOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onOpen();
			}
		});
		menu.add(miOpen);

		miSave = new JMenuItem("Сохранить");
		miSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Takes the path from the static getFile, so it reflects whichever of openFile or
				// Save As last stored one.
				pars.saveXML(MainFrm.getFile().getAbsolutePath());
			}
		});
		menu.add(miSave);
		miSave.setEnabled(false);

		miSaveAs = new JMenuItem("Сохранить как...");
		miSaveAs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSave(true);
			}
		});
		menu.add(miSaveAs);
		miSaveAs.setEnabled(false);

		miClose = new JMenuItem("Закрыть");
		miClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hides the panel and disables the items but keeps pars and xmlFile; a later open
				// replaces both.
				mainPanel.setVisible(false);
				miSave.setEnabled(false);
				miSaveAs.setEnabled(false);
				miClose.setEnabled(false);
			}
		});
		miClose.setEnabled(false);
		menu.add(miClose);

		JMenuItem miExit = new JMenuItem("Выйти");
		miExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (DBStruEditor.isEmbeded()) {
					setVisible(false);
				} else {
					System.exit(0);
				}
			}
		});
		menu.add(miExit);

		mainPanel.setVisible(false);
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		setResizable(false);
		setSize(240, 100);
		Dimension dim = getToolkit().getScreenSize();
		// Centers the 240x100 window; on a 1920x1080 screen x is 960-120=840 and y is 540-50=490.
		setLocation(dim.width / 2 - getWidth() / 2, dim.height / 2 - getHeight()
				/ 2);
	}

	public void onOpen() {
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				// Directories pass so the user can browse folders; other entries pass only if the
				// name ends in lowercase ".xml".
				if ((!f.getName().endsWith(".xml")) && !f.isDirectory())
					return false;
				return true;
			}

			public String getDescription() {
				return "XML файл";
			}
		});

		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			openFile(fc.getSelectedFile());
		}
	}
	
	public void openFile(File file) {
	    setFile(file);
		// The file argument is not passed here; only the static field set just above holds it.
		pars = ObjectClass.setDefaultXML();
		pars.setDocument();
		
		mainPanel.setVisible(true);
		miSave.setEnabled(true);
		miSaveAs.setEnabled(true);
		miClose.setEnabled(true);
	}

	public static void setFile(File f) {
		xmlFile = f;
	}

	public static File getFile() {
		return xmlFile;
	}

	public void onSave(boolean bSaveAs) {
		File fl = null;

		if (bSaveAs) {
			JFileChooser fc = new JFileChooser();

			fc.setFileFilter(new FileFilter() {
				public boolean accept(File f) {
					if ((!f.getName().endsWith(".xml")) && !f.isDirectory())
						return false;
					return true;
				}

				public String getDescription() {
					return "XML файл";
				}
			});

			// Cancelling leaves the stored file and the document unchanged.
			if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
				return;

			fl = fc.getSelectedFile();
			// Writes first, then stores the new path so later plain saves go to it.
			pars.saveXML(fl.getAbsolutePath());
			setFile(fl);
		}
	}
}
