/*
 * Main window panel with two buttons that open the tables dialog and the templates dialog; each
 * click creates a new dialog owned by the main frame.
 */
package src;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Панель главного окна: вызов диалогов таблиц и шаблонов открытого файла.
 */
public class MainPanel extends JPanel {

	static final long serialVersionUID = -1;

	public MainPanel(final JFrame parent) {
		// Centered row with 12-pixel horizontal and 6-pixel vertical gaps.
		super(new FlowLayout(FlowLayout.CENTER, 12, 6));
		JButton tables = new JButton("Таблицы");
		tables.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new TablesDialog(parent).setVisible(true);
			}
		});
		JButton patterns = new JButton("Шаблоны");
		patterns.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ShablonDialog(parent).setVisible(true);
			}
		});
		componentEditing.sameSize(new JButton[] { tables, patterns });
		add(tables);
		add(patterns);
	}
}
